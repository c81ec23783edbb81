package com.velvelin.app

import android.content.Context
import java.util.UUID

/** This phone's settings and link state, kept in SharedPreferences. */
class Config(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("velvelin", Context.MODE_PRIVATE)

    /** Made once, the first time it is read. */
    val deviceId: String
        get() = prefs.getString("deviceId", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).apply() }

    /** The server the device API is called on. */
    var server: String
        get() = prefs.getString("server", SITE) ?: SITE
        set(value) = prefs.edit().putString("server", value).apply()

    var paired: Boolean
        get() = prefs.getBoolean("paired", false)
        set(value) = prefs.edit().putBoolean("paired", value).apply()

    /** Set when the account removed this phone; Link phone shows until it links again. */
    var removed: Boolean
        get() = prefs.getBoolean("removed", false)
        set(value) = prefs.edit().putBoolean("removed", value).apply()

    /** True once the server delivers alerts by push. */
    var pushActive: Boolean
        get() = prefs.getBoolean("pushActive", false)
        set(value) = prefs.edit().putBoolean("pushActive", value).apply()

    /** The last alert read; negative until the server gives a start. */
    var noteCursor: Long
        get() = prefs.getLong("noteCursor", -1)
        set(value) = prefs.edit().putLong("noteCursor", value).apply()

    var hideBalance: Boolean
        get() = prefs.getBoolean("hideBalance", false)
        set(value) = prefs.edit().putBoolean("hideBalance", value).apply()
}
