package com.velvelin.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** The automations, kept as one JSON list in SharedPreferences. Runs record from their own threads. */
object AutomationStore {
    private const val PREFS = "velvelin_automations"
    private const val KEY = "all"

    @Synchronized
    fun all(context: Context): List<Automation> {
        val list = JSONArray(prefs(context).getString(KEY, "[]"))
        return (0 until list.length()).map { read(list.getJSONObject(it)) }
    }

    /** Adds [item], or puts it in the place of the stored one with its id. */
    @Synchronized
    fun save(context: Context, item: Automation) {
        val items = all(context).toMutableList()
        val at = items.indexOfFirst { it.id == item.id }
        // A pass may end while the editor is open: its result stays, and the later run time wins.
        items.getOrNull(at)?.let {
            item.lastRun = maxOf(item.lastRun, it.lastRun)
            item.lastHash = it.lastHash
            item.lastOk = it.lastOk
            item.lastMessage = it.lastMessage
        }
        if (at < 0) items.add(item) else items[at] = item
        write(context, items)
    }

    @Synchronized
    fun remove(context: Context, id: String) = write(context, all(context).filter { it.id != id })

    /**
     * Keeps the result of a pass. Every call is a pass starting, ending or missed, so each one
     * moves lastRun: a pass still waiting on WhatsApp is not started again, and a missed reminder
     * is not reported again. Only a pass that posted gives a [hash].
     */
    @Synchronized
    fun record(context: Context, id: String, ok: Boolean, message: String, hash: String? = null) {
        val items = all(context)
        val item = items.firstOrNull { it.id == id } ?: return
        item.lastOk = ok
        item.lastMessage = message
        item.lastRun = System.currentTimeMillis()
        if (hash != null) item.lastHash = hash
        write(context, items)
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun write(context: Context, items: List<Automation>) {
        val list = JSONArray()
        items.forEach { a ->
            list.put(JSONObject().put("id", a.id).put("name", a.name).put("url", a.url).put("header", a.header)
                .put("messagePath", a.messagePath).put("template", a.template).put("imagePath", a.imagePath)
                .put("overlay", a.overlay).put("overlayPos", a.overlayPos).put("target", a.target)
                .put("kind", a.kind).put("app", a.app).put("everyMin", a.everyMin).put("isReminder", a.isReminder)
                .put("atMin", a.atMin).put("days", a.days).put("enabled", a.enabled).put("lastRun", a.lastRun)
                .put("lastHash", a.lastHash ?: JSONObject.NULL).put("lastOk", a.lastOk).put("lastMessage", a.lastMessage))
        }
        prefs(context).edit().putString(KEY, list.toString()).apply()
    }

    private fun read(o: JSONObject) = Automation(
        id = o.getString("id"), name = o.optString("name"), url = o.optString("url"), header = o.optString("header"),
        messagePath = o.optString("messagePath"), template = o.optString("template"),
        imagePath = o.optString("imagePath"), overlay = o.optString("overlay"), overlayPos = o.optInt("overlayPos", 2),
        target = o.optString("target"), kind = o.optString("kind"), app = o.optString("app"),
        everyMin = o.optInt("everyMin", 60), isReminder = o.optBoolean("isReminder"), atMin = o.optInt("atMin", 540),
        days = o.optInt("days"), enabled = o.optBoolean("enabled", true), lastRun = o.optLong("lastRun"),
        lastHash = if (o.isNull("lastHash")) null else o.getString("lastHash"), lastOk = o.optBoolean("lastOk", true),
        lastMessage = o.optString("lastMessage"),
    )
}
