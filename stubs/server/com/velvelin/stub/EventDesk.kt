package com.velvelin.stub

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the alert paths: /api/device/push registers a phone's push token (any token the
 * stand-in messaging hands out is accepted, and push is then live for it); /api/device/events
 * answers the notes after a cursor, holding the answer open up to `wait` seconds while there is
 * nothing new. A note's id is its place in the feed, so the cursor is the last id read.
 */
class EventDesk(private val server: DeviceServer) {

    class Note(val id: Long, val kind: String, val title: String, val body: String, val ref: String)

    val notes = ArrayList<Note>()
    val pushTokens = HashMap<String, String>()

    init {
        server.route("/api/device/push") { deviceId, body ->
            val token = body.optString("token")
            if (token.isNotBlank()) pushTokens[deviceId] = token
            DeviceServer.ok().put("live", token.isNotBlank())
        }
        server.route("/api/device/events") { _, body -> events(body.optLong("after"), body.optLong("wait")) }
    }

    /** Adds a note and wakes the phones waiting for one. Called with the server held. */
    fun add(kind: String, title: String, body: String, ref: String) {
        notes.add(Note(notes.size + 1L, kind, title, body, ref))
        (server as Object).notifyAll()
    }

    private fun events(after: Long, wait: Long): JSONObject {
        val end = System.currentTimeMillis() + wait * 1000
        while (after >= 0 && notes.size <= after && System.currentTimeMillis() < end) {
            (server as Object).wait((end - System.currentTimeMillis()).coerceAtLeast(1))
        }
        // A phone with no cursor yet starts after the last note.
        val page = if (after < 0) emptyList() else notes.drop(after.toInt()).take(30)
        return DeviceServer.ok()
            .put("cursor", page.lastOrNull()?.id ?: if (after < 0) notes.size.toLong() else after)
            .put("notes", JSONArray(page.map {
                JSONObject().put("id", it.id).put("kind", it.kind).put("title", it.title).put("body", it.body).put("ref", it.ref)
            }))
            .put("chatUnread", server.chat.conversations.sumOf { it.unread })
    }
}
