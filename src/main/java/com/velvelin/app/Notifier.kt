package com.velvelin.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/** The app's notifications, each kind on its own channel. */
object Notifier {
    private val made = HashSet<String>()

    /** A failed automation or a missed reminder; a newer failure of the same one replaces it. */
    fun automationFailed(context: Context, name: String, message: String) =
        show(context, "automations", "Automations", name.hashCode(), name, message)

    private fun show(context: Context, channel: String, channelName: String, id: Int, title: String, body: String) {
        val app = context.applicationContext
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            // A channel is made once per run of the app; making it again would only repeat the call.
            synchronized(made) {
                if (made.add(channel)) {
                    manager.createNotificationChannel(NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_HIGH))
                }
            }
            Notification.Builder(app, channel)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(app)
        }
        val open = PendingIntent.getActivity(app, 0, Intent(app, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        manager.notify(id, builder.setSmallIcon(R.drawable.lu_circle_x).setContentTitle(title).setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body)).setContentIntent(open).setAutoCancel(true).build())
    }
}
