package com.velvelin.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives push messages and shows the note they carry. */
class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // Registration runs on its own thread, off the messaging callback.
        Thread { Push.register(applicationContext, token) }.start()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val ctx = applicationContext
        val cfg = Config(ctx)
        // Messages arriving while unpaired are dropped.
        if (!cfg.paired) return
        val d = message.data
        // Data fields first, then the notification's own title and body.
        val note = Models.Note(
            id = d["id"]?.toLongOrNull() ?: System.currentTimeMillis(),
            kind = d["kind"] ?: "system",
            title = d["title"] ?: message.notification?.title ?: "VelveLin",
            body = d["body"] ?: message.notification?.body ?: "",
            ref = d["ref"] ?: ""
        )
        Notifier.note(ctx, cfg, note)
    }
}
