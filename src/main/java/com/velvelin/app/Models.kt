/*
 * Turns JSON replies from the server into the app's model objects using org.json. Each parser
 * reads fields through two helpers, str and nz. With them a missing or JSON-null value becomes an
 * empty string or null, and an absent number or flag falls back to a fixed default. parseGateway
 * is the entry point for gateway replies: it checks the ok flag, then passes the same object to
 * gateway, item and link, and wraps the results with any note, name or error. The list parsers
 * return an empty list when their array is absent and skip entries that are not objects.
 */
package com.velvelin.app

import org.json.JSONArray
import org.json.JSONObject

object Models {

    /**
     * isNull is true both for a missing key and for JSON null, so either case yields an empty
     * string.
     */
    private fun str(o: JSONObject, key: String): String = if (o.isNull(key)) "" else o.optString(key)
    /**
     * Null when the key is missing, JSON null, or only whitespace; for example "  " becomes null,
     * while "x" stays "x".
     */
    private fun nz(o: JSONObject, key: String): String? = if (o.isNull(key)) null else str(o, key).ifBlank { null }

    // Builds one value per object in the array, skipping entries that are not objects.
    private fun <T> JSONArray?.mapObjects(build: (JSONObject) -> T): List<T> {
        val list = ArrayList<T>()
        if (this != null) for (i in 0 until length()) optJSONObject(i)?.let { list.add(build(it)) }
        return list
    }

    /**
     * Returns null only when json is null. A missing amount or fee reads as NaN, because optDouble
     * without a default gives NaN, and failure is null when absent or blank.
     */
    fun item(json: JSONObject?): Item? = json?.let {
        Item(str(it, "type"), str(it, "id"), str(it, "status"),
            it.optDouble("amount"), it.optDouble("fee"),
            str(it, "phone"), nz(it, "failure"))
    }

    fun link(json: JSONObject?): LinkInfo? = json?.let {
        // amount is null rather than NaN when missing or JSON null, so an absent amount stays
        // distinct from 0.0; active defaults to true and paid to 0.
        LinkInfo(str(it, "id"), str(it, "url"),
            if (it.isNull("amount")) null else it.optDouble("amount"),
            str(it, "description"), it.optBoolean("active", true), it.optInt("paid"))
    }

    /**
     * Reads wallet state from the top level of the reply. Each nested section (withdraw, fees,
     * limits, today, month) may be absent, and every field then takes the fallback written beside
     * it; for example, no limits object gives dailyLimit 5000.0, todayOut 0.0 and minWithdraw 5.0.
     */
    fun gateway(json: JSONObject): Gateway {
        val wd = json.optJSONObject("withdraw")
        val fees = json.optJSONObject("fees")
        val lim = json.optJSONObject("limits")
        val today = json.optJSONObject("today")
        val month = json.optJSONObject("month")
        val txs = json.optJSONArray("transactions")
        val txList = mutableListOf<Tx>()
        if (txs != null) for (i in 0 until txs.length()) txs.optJSONObject(i)?.let {
            // Only the exact direction "in" marks a transaction as incoming; any other or missing
            // value counts as outgoing.
            txList.add(Tx(str(it, "id"), str(it, "direction") == "in", str(it, "title"),
                str(it, "subtitle"), it.optDouble("amount"), it.optDouble("fee"),
                str(it, "status"), str(it, "at")))
        }
        val links = json.optJSONArray("links")
        val linkList = mutableListOf<LinkInfo>()
        // link returns null only for a null argument, and this block runs only for a non-null
        // object, so the !! assertion holds.
        if (links != null) for (i in 0 until links.length()) links.optJSONObject(i)?.let { linkList.add(link(it)!!) }
        return Gateway(
            ready = json.optBoolean("ready"),
            wallet = json.optDouble("wallet", 0.0),
            pinSet = json.optBoolean("pinSet"),
            withdrawPhone = if (wd != null) nz(wd, "phone") else null,
            withdrawNetwork = if (wd != null) nz(wd, "network") else null,
            withdrawName = if (wd != null) nz(wd, "name") else null,
            collectPercent = if (fees != null) fees.optDouble("collectPercent", 3.0) else 3.0,
            payoutPercent = if (fees != null) fees.optDouble("payoutPercent", 0.0) else 0.0,
            payoutFlat = if (fees != null) fees.optDouble("payoutFlat", 0.0) else 0.0,
            dailyLimit = if (lim != null) lim.optDouble("dailyPayout", 5000.0) else 5000.0,
            todayOut = if (lim != null) lim.optDouble("paidToday", 0.0) else 0.0,
            minWithdraw = if (lim != null) lim.optDouble("minWithdraw", 5.0) else 5.0,
            todayNet = if (today != null) today.optDouble("net", 0.0) else 0.0,
            todayCount = if (today != null) today.optInt("count", 0) else 0,
            monthNet = if (month != null) month.optDouble("net", 0.0) else 0.0,
            transactions = txList,
            links = linkList,
        )
    }

    /** Parse a gateway reply into state plus message; anything unreadable becomes a generic error. */
    fun parseGateway(text: String): GatewayReply = try {
        val json = JSONObject(text)
        // A missing or false ok flag takes the error branch.
        if (json.optBoolean("ok")) {
            // The whole reply is parsed as gateway state; item, link, note, name and lookupNetwork
            // come back null when absent, and the error slot is null on success.
            GatewayReply(gateway(json), nz(json, "note"), item(json.optJSONObject("item")),
                link(json.optJSONObject("link")), nz(json, "name"), null,
                lookupNetwork = nz(json, "lookupNetwork"))
        } else {
            // State is null here, and the server's error text is used, falling back to a generic
            // message when it is empty or missing.
            GatewayReply(null, null, null, null, null,
                json.optString("error").ifBlank { "That did not work." })
        }
    } catch (e: Exception) {
        // Text that is not a JSON object, or any exception thrown while parsing, yields the same
        // generic error with no state.
        GatewayReply(null, null, null, null, null, "That did not work.")
    }

    /**
     * seenByVisitor is read from the key visitorSeenId; missing ints default to 0 and missing
     * flags to false.
     */
    fun convo(o: JSONObject) = Convo(
        id = str(o, "id"), name = str(o, "name"), email = str(o, "email"),
        page = str(o, "page"), preview = str(o, "preview"),
        unread = o.optInt("unread"), status = str(o, "status"),
        assignedTo = nz(o, "assignedTo"), assignedName = nz(o, "assignedName"),
        at = str(o, "at"), mine = o.optBoolean("mine"), avatar = str(o, "avatar"),
        assignedAvatar = nz(o, "assignedAvatar"), assignedActive = o.optBoolean("assignedActive"),
        seenByVisitor = o.optInt("visitorSeenId"), visitorTyping = o.optBoolean("visitorTyping"),
    )

    fun convos(json: JSONObject): List<Convo> {
        val list = json.optJSONArray("conversations") ?: return emptyList()
        return (0 until list.length()).mapNotNull { list.optJSONObject(it)?.let(::convo) }
    }

    fun messages(json: JSONObject): List<Msg> {
        val list = json.optJSONArray("messages") ?: return emptyList()
        return (0 until list.length()).mapNotNull { list.optJSONObject(it)?.let {
            // A missing or blank kind becomes "text", the same as the Msg default.
            Msg(it.optInt("id"), str(it, "from"), str(it, "agent"), str(it, "body"),
                str(it, "at"), str(it, "kind").ifBlank { "text" }, nz(it, "file"),
                it.optInt("duration"), nz(it, "avatar"), it.optBoolean("ai"))
        } }
    }

    fun agents(json: JSONObject): List<Agent> {
        val list = json.optJSONArray("agents") ?: return emptyList()
        return (0 until list.length()).mapNotNull { list.optJSONObject(it)?.let {
            // available defaults to true when the key is missing, while online defaults to false.
            Agent(str(it, "deviceId"), str(it, "name"), str(it, "role"),
                it.optBoolean("available", true), it.optBoolean("online"),
                it.optInt("open"), nz(it, "avatar"))
        } }
    }

    /**
     * Blank color and aiName fall back to fixed defaults; enabled defaults to true and aiEnabled
     * to false.
     */
    fun chatSettings(json: JSONObject?): ChatSettings? = json?.let {
        ChatSettings(
            enabled = it.optBoolean("enabled", true),
            title = str(it, "title"),
            greeting = str(it, "greeting"),
            color = str(it, "color").ifBlank { "#0B1F3A" },
            offlineMessage = str(it, "offlineMessage"),
            origins = str(it, "origins"),
            aiEnabled = it.optBoolean("aiEnabled"),
            aiPrompt = str(it, "aiPrompt"),
            aiName = str(it, "aiName").ifBlank { "Assistant" },
        )
    }

    fun feed(json: JSONObject): Feed {
        // A missing cursor reads as 0.
        val cursor = json.optLong("cursor")
        val notes = json.optJSONArray("notes")
        val noteList = mutableListOf<Note>()
        if (notes != null) for (i in 0 until notes.length()) notes.optJSONObject(i)?.let {
            noteList.add(Note(it.optLong("id"), str(it, "kind"), str(it, "title"),
                str(it, "body"), str(it, "ref")))
        }
        return Feed(cursor, noteList, json.optInt("chatUnread"))
    }

    /** One row in the notification feed. */
    class Note(val id: Long, val kind: String, val title: String, val body: String, val ref: String)

    /** A feed reply: the cursor to resume from, the new notes, and the unread chat count. */
    class Feed(val cursor: Long, val notes: List<Note>, val chatUnread: Int)

    /**
     * Unknown statuses pass through unchanged; for example, "refunded" is shown as "refunded".
     */
    fun statusLabel(status: String): String = when (status) {
        "succeeded" -> "Done"
        "pending" -> "Waiting"
        "processing" -> "Sending"
        "failed" -> "Failed"
        "expired" -> "Expired"
        else -> status
    }
}
