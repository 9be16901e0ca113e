// Stand-in for the Getui push SDK, which no registry serves: only the members that this app calls,
// working on the device alone. There is no push server behind it; see PushService.
package com.igexin.sdk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

class PushManager private constructor() {
    private var preInitialized = false
    private var started = false
    internal var smallIcon = 0
        private set
    internal var largeIcon = 0
        private set

    fun preInit(context: Context) {
        preInitialized = true
    }

    /** Starts the app's own PushService, the one that its manifest declares. */
    fun initialize(context: Context) {
        check(preInitialized) { "preInit must run before initialize" }
        val service = declaredService(context, PushService::class.java)
            ?: error("The manifest declares no PushService")
        started = context.startService(Intent().setComponent(service)) != null
    }

    /** Takes the names of the drawables that push notifications show. */
    fun setNotificationIcon(context: Context, smallIcon: String, largeIcon: String) {
        this.smallIcon = context.resources.getIdentifier(smallIcon, "drawable", context.packageName)
        this.largeIcon = context.resources.getIdentifier(largeIcon, "drawable", context.packageName)
    }

    /** Reports the feedback for a received message; false while the push service is not started. */
    fun sendFeedbackMessage(context: Context, taskId: String, messageId: String, actionId: Int): Boolean {
        if (!started) return false
        Log.i(TAG, "Feedback sent: taskId=$taskId messageId=$messageId actionId=$actionId")
        return true
    }

    companion object {
        private const val TAG = "GetuiSdk"
        private val instance = PushManager()

        @JvmStatic
        fun getInstance(): PushManager = instance
    }
}

/** The app's service, declared in its manifest, that extends [type]. */
internal fun declaredService(context: Context, type: Class<*>): ComponentName? =
    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SERVICES).services
        ?.firstOrNull { type.isAssignableFrom(Class.forName(it.name)) }
        ?.let { ComponentName(context.packageName, it.name) }
