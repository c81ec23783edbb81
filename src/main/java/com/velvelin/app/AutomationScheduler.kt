package com.velvelin.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/** One alarm, at the soonest moment an automation is owed; its receiver sweeps. */
object AutomationScheduler {

    fun schedule(context: Context) {
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        // Due at the end of time means it is on and has what a pass needs.
        val soonest = AutomationStore.all(app).filter { AutomationEngine.due(it, Long.MAX_VALUE) }.minOfOrNull {
            if (it.isReminder) AutomationEngine.nextAt(it, it.lastRun) else it.lastRun + it.everyMin * 60_000L
        }
        val alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pending = PendingIntent.getBroadcast(app, 0, Intent(app, Alarm::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        if (soonest == null) return alarms.cancel(pending)
        val at = maxOf(soonest, now)
        // Reminders are owed at a time of day, so the alarm is exact where the phone allows it.
        if (Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms()) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        }
    }

    /** The alarm sweeps; after a restart the alarm is only set again (alarms do not survive it). */
    class Alarm : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val app = context.applicationContext
            if (intent.action == Intent.ACTION_BOOT_COMPLETED) return schedule(app)
            // A sweep reads addresses inline, so it runs on a thread the broadcast waits for.
            val result = goAsync()
            Thread {
                try {
                    AutomationEngine.sweep(app)
                } finally {
                    result.finish()
                }
            }.start()
        }
    }
}
