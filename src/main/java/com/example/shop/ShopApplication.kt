/*
 * Initializes the Getui push SDK once, as the application process starts before any activity runs,
 * and passes it two notification icon names.
 */
package com.example.shop

import android.app.Application
import com.igexin.sdk.PushManager

class ShopApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        PushManager.getInstance().apply {
            preInit(this@ShopApplication)
            initialize(this@ShopApplication)
            setNotificationIcon(this@ShopApplication, "push_small", "push")
        }
    }

    companion object {
        private const val TAG = "Getui"
    }
}
