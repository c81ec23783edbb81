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

    /** The id of LiveService's lasting notification. */
    const val LIVE_ID = 1

    /** A failed automation or a missed reminder; a newer failure of the same one replaces it. */
    fun automationFailed(context: Context, name: String, message: String) =
        show(context, "automations", "Automations", name.hashCode(), name, message, R.drawable.lu_circle_x)

    /** An alert from the account, such as money in or a visitor writing; Home lists it from NoteStore. */
    fun note(context: Context, config: Config, note: Models.Note) {
        show(context, "alerts", "Alerts", note.id.toInt(), note.title, note.body,
            if (note.kind == "payment") R.drawable.lu_arrow_down_left else R.drawable.lu_send)
        NoteStore.add(context, NoteStore.Item("n${note.id}", note.kind, note.title, note.body, System.currentTimeMillis()))
    }

    /** What LiveService shows while it runs. */
    fun live(context: Context): Notification = build(context, "live", "Alerts service", "Alerts are on",
        "You hear of each payment and message as it comes.", R.drawable.lu_check, NotificationManager.IMPORTANCE_LOW)

    private fun show(context: Context, channel: String, channelName: String, id: Int, title: String, body: String, icon: Int) {
        val manager = context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is the tag, so ids of different kinds never replace each other.
        manager.notify(channel, id, build(context, channel, channelName, title, body, icon, NotificationManager.IMPORTANCE_HIGH))
    }

    private fun build(context: Context, channel: String, channelName: String, title: String, body: String, icon: Int, importance: Int): Notification {
        val app = context.applicationContext
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            // A channel is made once per run of the app; making it again would only repeat the call.
            synchronized(made) {
                if (made.add(channel)) {
                    manager.createNotificationChannel(NotificationChannel(channel, channelName, importance))
                }
            }
            Notification.Builder(app, channel)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(app)
        }
        val open = PendingIntent.getActivity(app, 0, Intent(app, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        return builder.setSmallIcon(icon).setContentTitle(title).setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body)).setContentIntent(open).setAutoCancel(true).build()
    }
}
