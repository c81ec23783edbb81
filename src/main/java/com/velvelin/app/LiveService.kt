package com.velvelin.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Brings alerts while push is not live: a foreground service that long-polls the device API's
 * events and shows each note.
 */
class LiveService : Service() {
    @Volatile private var running = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(Notifier.LIVE_ID, Notifier.live(this))
        if (!running) {
            running = true
            Thread({ poll() }, "alerts").start()
        }
        return START_STICKY
    }

    private fun poll() {
        val config = Config(this)
        while (running && config.paired && !config.removed && !config.pushActive) {
            val reply = Remote.call(config, "/api/device/events", arrayOf("after" to config.noteCursor, "wait" to 25), 35_000)
            val json = reply.json
            if (json == null) {
                Thread.sleep(5_000)
                continue
            }
            val feed = Models.feed(json)
            // A negative cursor means no start yet: the server's is adopted without showing old notes.
            if (config.noteCursor >= 0) feed.notes.forEach { Notifier.note(this, config, it) }
            config.noteCursor = feed.cursor
        }
        stopSelf()
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context) {
            context.startForegroundService(Intent(context, LiveService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LiveService::class.java))
        }
    }
}
