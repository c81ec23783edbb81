package com.velvelin.app

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Registers the Firebase push token with the server for a paired device.
 */
object Push {
    fun start(context: Context) {
        val app = context.applicationContext
        // Unpaired devices never request a token.
        if (!Config(app).paired) return
        try {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { tok ->
                Thread { register(app, tok) }.start()
            }
        } catch (_: Exception) {
            // Firebase unavailable: push is simply not used.
        }
    }

    fun register(context: Context, token: String) {
        val cfg = Config(context)
        if (!cfg.paired) return
        val r = Remote.call(cfg, "/api/device/push", arrayOf("token" to token))
        // Only an explicit live=true switches modes; anything else leaves the service running.
        if (r.json?.optBoolean("live") == true) {
            // Push is now the fetch mechanism; the foreground-service catcher
            // is no longer needed.
            cfg.pushActive = true
            LiveService.stop(context)
        }
    }

    /** Fetches up to three pages of missed events and stores the non-chat notes. */
    fun catchUp(context: Context) {
        val cfg = Config(context)
        if (!cfg.paired || !cfg.pushActive) return
        Thread {
            repeat(3) {
                val r = Remote.call(cfg, "/api/device/events",
                    arrayOf("after" to cfg.noteCursor, "wait" to 0))
                // A missing response ends the loop and keeps the stored cursor.
                val j = r.json ?: return@Thread   // no response: stop
                val f = Models.feed(j)
                // A negative cursor means no start position yet: adopt the
                // server's without storing the notes.
                if (cfg.noteCursor >= 0) {
                    // Chat notes are skipped; ids get an "n" prefix.
                    f.notes.filter { it.kind != "chat" }.forEach {
                        NoteStore.add(context,
                            NoteStore.Item("n${it.id}", it.kind, it.title, it.body, System.currentTimeMillis()))
                    }
                }
                cfg.noteCursor = f.cursor
                // A page under 30 notes is taken as the end, so one catch-up makes at most three
                // calls.
                if (f.notes.size < 30) return@Thread
            }
        }.start()
    }
}
