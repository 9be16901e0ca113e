// Stand-in for the Getui push SDK's callback service: PushService starts it with each event, and it
// calls the matching callback of the app's subclass.
package com.igexin.sdk

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.igexin.sdk.PushService.Companion.ACTION_NOTIFICATION
import com.igexin.sdk.PushService.Companion.ACTION_NOTIFICATION_CLICKED
import com.igexin.sdk.PushService.Companion.ACTION_STARTED
import com.igexin.sdk.PushService.Companion.ACTION_TRANSMIT
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage

abstract class GTIntentService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STARTED -> {
                onReceiveServicePid(this, intent.getIntExtra(PushService.EXTRA_PID, 0))
                onReceiveClientId(this, intent.getStringExtra(PushService.EXTRA_CLIENT_ID).orEmpty())
                // This stub reports the client online as soon as the service starts, with no
                // connection behind it, unlike the SDK, which reports online state from its link
                // to the push server.
                onReceiveOnlineState(this, true)
            }
            ACTION_TRANSMIT -> onReceiveMessageData(
                this,
                GTTransmitMessage(
                    intent.getStringExtra(PushService.EXTRA_TASK_ID).orEmpty(),
                    intent.getStringExtra(PushService.EXTRA_MESSAGE_ID).orEmpty(),
                    intent.getByteArrayExtra(PushService.EXTRA_PAYLOAD),
                ),
            )
            ACTION_NOTIFICATION -> onNotificationMessageArrived(this, notification(intent))
            ACTION_NOTIFICATION_CLICKED -> onNotificationMessageClicked(this, notification(intent))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    private fun notification(intent: Intent) = GTNotificationMessage(
        intent.getStringExtra(PushService.EXTRA_TITLE).orEmpty(),
        intent.getStringExtra(PushService.EXTRA_CONTENT).orEmpty(),
    )

    abstract fun onReceiveServicePid(context: Context, pid: Int)

    abstract fun onReceiveClientId(context: Context, clientId: String)

    abstract fun onReceiveMessageData(context: Context, message: GTTransmitMessage)

    abstract fun onReceiveOnlineState(context: Context, online: Boolean)

    abstract fun onNotificationMessageArrived(context: Context, message: GTNotificationMessage)

    abstract fun onNotificationMessageClicked(context: Context, message: GTNotificationMessage)
}
