package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Stand-in for Firebase's messaging service: the messaging event (an intent with the action
 * [ACTION], its extras the message's data, "title" and "body" its notification) reaches
 * [onMessageReceived]; a token extra alone reaches [onNewToken].
 */
abstract class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (intent?.action == ACTION && extras != null) {
            val token = extras.getString("token")
            if (token != null) onNewToken(token) else {
                // Keeps every extra but title and body, whereas Firebase's data drops its own
                // google. and gcm. keys.
                val data = extras.keySet().filter { it != "title" && it != "body" }
                    .associateWith { extras.get(it).toString() }
                val title = extras.getString("title")
                val body = extras.getString("body")
                onMessageReceived(RemoteMessage(data, if (title != null || body != null) RemoteMessage.Notification(title, body) else null))
            }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION = "com.google.firebase.MESSAGING_EVENT"
    }
}
