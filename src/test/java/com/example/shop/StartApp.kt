package com.example.shop

import android.app.Activity
import android.app.Service
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app under Robolectric as Android does (README: `mvn -B test -Dtest=StartApp`): Robolectric
 * creates ShopApplication, then this opens the manifest's launcher entry, runs the services that the
 * app starts and prints what the screen shows and what the app logs.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(
            Class.forName(launch.component!!.className).asSubclass(Activity::class.java),
            launch,
        ).setup().get()
        println("Activity: ${activity.javaClass.name}")
        println("Permissions asked: ${shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList()}")
        runStartedServices()
        println("Screen: a WebView loading ${shadowOf(activity.window.decorView.webView()).lastLoadedUrl}")
    }
}

/** Runs each service that the app started, as Android would: Robolectric only records them. */
internal fun runStartedServices() {
    var startId = 0
    while (true) {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Service>
        Robolectric.buildService(type, intent).create().startCommand(0, ++startId)
    }
}

internal fun View.webView(): WebView? =
    this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }
