/*
 * Receives callbacks from the Getui push SDK and logs each one: service start, the assigned client
 * id, online state changes, and notification arrival and clicks. Transmission messages are the
 * only case that does more than log. Their payload is decoded as UTF-8, and feedback is sent to
 * the SDK for that message's task and message ids.
 */
package com.example.shop

import android.content.Context
import android.util.Log
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.PushManager
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage

class GetuiIntentService : GTIntentService() {

    override fun onReceiveServicePid(context: Context, pid: Int) {
        Log.d(TAG, "Getui service started, pid=$pid")
    }

    override fun onReceiveClientId(context: Context, clientId: String) {
        Log.i(TAG, "Getui clientId=$clientId")
    }

    override fun onReceiveMessageData(context: Context, message: GTTransmitMessage) {
        // A missing payload is logged as an empty string rather than as null.
        val payload = message.payload?.toString(Charsets.UTF_8).orEmpty()
        Log.i(TAG, "Getui transmission received: $payload")
        PushManager.getInstance().sendFeedbackMessage(
            context,
            message.taskId,
            message.messageId,
            90001,
        )
    }

    override fun onReceiveOnlineState(context: Context, online: Boolean) {
        Log.i(TAG, "Getui online=$online")
    }

    override fun onNotificationMessageArrived(context: Context, message: GTNotificationMessage) {
        Log.i(TAG, "Getui notification arrived: ${message.title} - ${message.content}")
    }

    override fun onNotificationMessageClicked(context: Context, message: GTNotificationMessage) {
        Log.i(TAG, "Getui notification clicked: ${message.title} - ${message.content}")
    }

    companion object {
        private const val TAG = "Getui"
    }
}
