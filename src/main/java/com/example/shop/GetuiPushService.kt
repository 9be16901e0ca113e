/*
 * Subclasses the Getui SDK PushService and adds no behavior of its own.
 */
package com.example.shop

import com.igexin.sdk.PushService

class GetuiPushService : PushService()
