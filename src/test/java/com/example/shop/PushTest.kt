/*
 * Checks the app's Getui push handling under Robolectric. Starting the application queues
 * GetuiPushService, and push() starts it with intents as the push server's message would.
 * runStartedServices then runs that service and the callback service it forwards each event to.
 * Assertions read the app's "Getui" log tag, the SDK's "GetuiSdk" tag and the notifications that
 * were posted.
 */
package com.example.shop

import android.app.NotificationManager
import android.content.Intent
import com.igexin.sdk.PushService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun appStartRunsPushInTheAppsOwnServiceWhichReportsItsClientAndOnline() {
        // peek leaves the start queued, so runStartedServices still runs it.
        assertEquals(GetuiPushService::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)
        runStartedServices()
        val logs = appLogs()
        // The three lines must come in this order: pid, clientId of at least eight word
        // characters, then online.
        assertTrue(logs.toString(), logs[0].startsWith("Getui service started, pid="))
        assertTrue(logs[1].matches(Regex("Getui clientId=\\w{8,}")))
        assertEquals("Getui online=true", logs[2])
    }

    @Test
    fun transmissionIsLoggedAsUtf8AndAnsweredWithFeedback() {
        // The payload is sent as UTF-8 bytes and must come back as é, not as mangled bytes.
        push(PushService.ACTION_TRANSMIT) {
            putExtra(PushService.EXTRA_TASK_ID, "task-1").putExtra(PushService.EXTRA_MESSAGE_ID, "msg-1")
                .putExtra(PushService.EXTRA_PAYLOAD, "héllo".toByteArray(Charsets.UTF_8))
        }
        assertEquals("Getui transmission received: héllo", appLogs().last())
        assertEquals(
            "Feedback sent: taskId=task-1 messageId=msg-1 actionId=90001",
            ShadowLog.getLogsForTag("GetuiSdk").last().msg,
        )
        // A transmission without a payload is still logged, with empty text after the colon.
        push(PushService.ACTION_TRANSMIT) { putExtra(PushService.EXTRA_TASK_ID, "task-2") }
        assertEquals("Getui transmission received: ", appLogs().last())
    }

    @Test
    fun notificationIsPostedWithThePushIconAndItsArrivalAndTapAreLogged() {
        push(PushService.ACTION_NOTIFICATION) {
            putExtra(PushService.EXTRA_TITLE, "Sale").putExtra(PushService.EXTRA_CONTENT, "Half price")
        }
        assertEquals("Getui notification arrived: Sale - Half price", appLogs().last())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(R.drawable.push_small, notification.smallIcon.resId)
        assertNotNull(notification.getLargeIcon())
        // The tap starts a service rather than running code directly, so it only shows up in the
        // log after runStartedServices.
        notification.contentIntent.send()
        runStartedServices()
        assertEquals("Getui notification clicked: Sale - Half price", appLogs().last())
    }

    /** Starts the push service as the push server's message would. */
    private fun push(action: String, extras: Intent.() -> Intent) {
        // The lambda adds the extras and returns the same intent, which is then started.
        app.startService(Intent(app, GetuiPushService::class.java).setAction(action).extras())
        runStartedServices()
    }

    private fun appLogs() = ShadowLog.getLogsForTag("Getui").map { it.msg }
}
