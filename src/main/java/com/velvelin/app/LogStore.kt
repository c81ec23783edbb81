/*
 * Keeps a short rolling text log in private shared preferences as one newline-joined string, with
 * the newest entry first. add rewrites the whole string, text returns it raw, and clear empties
 * the whole preferences file.
 */
package com.velvelin.app

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AutoLog {
    private const val PREFS = "velvelin_log"
    private const val KEY = "log"
    private const val MAX_LINES = 40  // keep the store small

    // Append one entry, keeping only the latest MAX_LINES and silently dropping older ones.
    @Synchronized
    fun add(context: Context, line: String) {
        // The lock on AutoLog stops two adds in this process from reading the same old string,
        // which would lose one entry.
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stamp = SimpleDateFormat("d MMM HH:mm:ss", Locale.getDefault()).format(Date())
        // Splitting an empty store yields one blank piece, which the filter drops, so the first
        // entry is written alone.
        val existing = prefs.getString(KEY, "").orEmpty()
            .split('\n').filter { it.isNotBlank() }
        // The new line goes in front, then take trims the list: with 40 stored, the 41st (oldest)
        // is dropped.
        val kept = buildList {
            add("$stamp  $line")
            addAll(existing)
        }.take(MAX_LINES)
        prefs.edit().putString(KEY, kept.joinToString("\n")).apply()
    }

    fun text(context: Context): String =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "") ?: ""

    fun clear(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
