package com.velvelin.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** The latest alerts, newest first, kept in SharedPreferences. */
object NoteStore {
    private const val PREFS = "velvelin_notes"
    private const val KEY = "notes"
    private const val MAX_NOTES = 50

    class Item(val id: String, val kind: String, val title: String, val body: String, val at: Long)

    /** Adds [item] first; one with the same id is replaced, so a note heard twice is kept once. */
    @Synchronized
    fun add(context: Context, item: Item) {
        val kept = listOf(item) + all(context).filter { it.id != item.id }
        val json = JSONArray(kept.take(MAX_NOTES).map {
            JSONObject().put("id", it.id).put("kind", it.kind).put("title", it.title).put("body", it.body).put("at", it.at)
        })
        prefs(context).edit().putString(KEY, json.toString()).apply()
    }

    fun all(context: Context): List<Item> {
        val json = JSONArray(prefs(context).getString(KEY, "[]"))
        return (0 until json.length()).map { i ->
            json.getJSONObject(i).let { Item(it.getString("id"), it.getString("kind"), it.getString("title"), it.getString("body"), it.getLong("at")) }
        }
    }

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
