// Stand-in for the Getui push SDK's service. What the push server would send reaches it as an intent
// with ACTION_TRANSMIT or ACTION_NOTIFICATION; it hands each event on to the app's GTIntentService.
package com.igexin.sdk

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.IBinder
import android.os.Process
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.UUID

open class PushService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val target = declaredService(this, GTIntentService::class.java) ?: return START_STICKY
        val event = Intent(intent ?: Intent()).setComponent(target)
        when (intent?.action) {
            ACTION_TRANSMIT -> Unit
            ACTION_NOTIFICATION -> post(event, Intent(event).setAction(ACTION_NOTIFICATION_CLICKED))
            else -> event.setAction(ACTION_STARTED)
                .putExtra(EXTRA_PID, Process.myPid())
                .putExtra(EXTRA_CLIENT_ID, clientId())
        }
        startService(event)
        return START_STICKY
    }

    /** Made once for this installation and kept. */
    private fun clientId(): String = getSharedPreferences(TAG, MODE_PRIVATE).run {
        // This stub makes the client ID on the device as a random UUID and keeps it in
        // preferences, unlike the SDK, whose client ID comes from registering with its push
        // server.
        getString(EXTRA_CLIENT_ID, null)
            ?: UUID.randomUUID().toString().replace("-", "").also { edit().putString(EXTRA_CLIENT_ID, it).apply() }
    }

    private fun post(message: Intent, click: Intent) {
        val manager = NotificationManagerCompat.from(this)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(TAG, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Push").build()
        )
        val id = nextNotificationId++
        val icons = PushManager.getInstance()
        val notification = NotificationCompat.Builder(this, TAG)
            .setSmallIcon(icons.smallIcon)
            .setLargeIcon(BitmapFactory.decodeResource(resources, icons.largeIcon))
            .setContentTitle(message.getStringExtra(EXTRA_TITLE))
            .setContentText(message.getStringExtra(EXTRA_CONTENT))
            .setContentIntent(
                PendingIntent.getService(this, id, click, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            )
            .setAutoCancel(true)
            .build()
        manager.notify(id, notification)
    }

    companion object {
        private const val TAG = "getui"
        const val ACTION_TRANSMIT = "getui.stand-in.TRANSMIT"
        const val ACTION_NOTIFICATION = "getui.stand-in.NOTIFICATION"
        internal const val ACTION_STARTED = "getui.stand-in.STARTED"
        internal const val ACTION_NOTIFICATION_CLICKED = "getui.stand-in.NOTIFICATION_CLICKED"
        const val EXTRA_TASK_ID = "task_id"
        const val EXTRA_MESSAGE_ID = "message_id"
        const val EXTRA_PAYLOAD = "payload"
        const val EXTRA_TITLE = "title"
        const val EXTRA_CONTENT = "content"
        internal const val EXTRA_PID = "pid"
        internal const val EXTRA_CLIENT_ID = "client_id"
        private var nextNotificationId = 1
    }
}
