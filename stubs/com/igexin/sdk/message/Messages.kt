// Stand-in for the Getui push SDK's messages: the fields that this app reads.
package com.igexin.sdk.message

class GTTransmitMessage(val taskId: String, val messageId: String, val payload: ByteArray?)

class GTNotificationMessage(val title: String, val content: String)
