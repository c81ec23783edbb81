package com.velvelin.stub

import com.sun.net.httpserver.HttpServer
import com.velvelin.stub.DeviceServer.Companion.failed
import com.velvelin.stub.DeviceServer.Companion.ok
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the website chat behind /api/device/chat: the visitors' conversations (messages,
 * unread counts, assignment to a team member's phone, closing), the team (the linked phones, who
 * is away, who was heard from lately), invites that link a new phone for ten minutes, the chat
 * widget's settings and the AI assistant's switch, ready once its settings are saved. Voice notes
 * a phone sends are kept and served back under /files/.
 */
class ChatDesk(private val server: DeviceServer, http: HttpServer) {

    class Message(
        val id: Int, val from: String, val agent: String, val body: String,
        val kind: String = "text", val file: String? = null, val duration: Int = 0,
    ) {
        val at: Instant = Instant.now()
    }

    class Conversation(val id: String, val name: String) {
        val messages = ArrayList<Message>()
        var status = "open"
        var assignedTo: String? = null
        var unread = 0
        var visitorTyping = false
    }

    val conversations = ArrayList<Conversation>()
    /** Phones that switched themselves away. */
    val away = HashSet<String>()
    /** Voice notes by file name. */
    val files = HashMap<String, ByteArray>()
    val settings: JSONObject = JSONObject().put("enabled", true).put("title", "Chat with us")
        .put("greeting", "Hi! How can we help?").put("color", "#0B1F3A").put("offlineMessage", "")
        .put("origins", "").put("aiName", "Assistant").put("aiPrompt", "")
    var aiEnabled = false
    var aiReady = false
    private val heard = HashMap<String, Long>()
    private var lastId = 0

    init {
        server.route("/api/device/chat") { deviceId, body ->
            heard[deviceId] = System.currentTimeMillis()
            answer(deviceId, body)
        }
        http.createContext("/files/") { exchange ->
            val bytes = synchronized(server) { files[exchange.requestURI.path.substringAfterLast('/')] }
            exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (bytes != null) it.write(bytes) }
        }
    }

    /** A visitor writes on the website, as the chat widget posts it; their open conversation takes it. */
    fun visitorSays(name: String, text: String, picture: String? = null): Conversation = synchronized(server) {
        val c = conversations.firstOrNull { it.name == name && it.status == "open" }
            ?: Conversation("c${conversations.size + 1}", name).also { conversations.add(it) }
        c.messages.add(Message(++lastId, "visitor", "", text, if (picture == null) "text" else "image", picture))
        c.unread += 1
        c.visitorTyping = false
        server.events.add("chat", "Message from $name", text, c.id)
        c
    }

    private fun answer(me: String, body: JSONObject): JSONObject {
        val c = conversations.firstOrNull { it.id == body.optString("id") }
        return when (val action = body.optString("action")) {
            "list" -> ok().put("conversations", JSONArray(conversations.sortedByDescending { it.messages.lastOrNull()?.id ?: 0 }
                .map { convo(it, me) })).put("available", me !in away).put("aiEnabled", aiEnabled)
                .put("aiReady", aiReady).put("aiName", settings.optString("aiName"))
            "available" -> { if (body.optBoolean("on")) away.remove(me) else away.add(me); ok() }
            "ai" -> { aiEnabled = body.optBoolean("on"); ok().put("aiEnabled", aiEnabled).put("aiReady", aiReady) }
            "team" -> ok().put("agents", JSONArray(server.devices.values.map { d ->
                JSONObject().put("deviceId", d.id).put("name", d.name).put("role", d.role)
                    .put("available", d.id !in away).put("online", online(d.id))
                    .put("open", conversations.count { it.status == "open" && it.assignedTo == d.id })
            }))
            "invite" -> if (body.optString("name").isBlank()) failed("Type their name.") else
                ok().put("code", JSONObject().put("code", server.newCode(body.optString("name").trim(), System.currentTimeMillis() + 10 * 60_000)))
            // The app names the phone to remove in deviceId itself.
            "remove" -> {
                server.devices.remove(me)
                away.remove(me)
                conversations.filter { it.assignedTo == me }.forEach { it.assignedTo = null }
                ok()
            }
            "settings" -> ok().put("settings", settingsJson()).put("aiReady", aiReady)
            "save_settings" -> if (!Regex("#[0-9A-Fa-f]{6}").matches(body.optString("color"))) failed("Use a colour like #0B1F3A.") else {
                for (key in listOf("title", "greeting", "color", "offlineMessage", "origins", "aiName", "aiPrompt")) {
                    settings.put(key, body.optString(key).trim())
                }
                aiReady = true
                ok().put("settings", settingsJson()).put("aiReady", aiReady)
            }
            else -> when {
                c == null -> failed("That conversation is gone.")
                action == "messages" -> {
                    c.unread = 0
                    ok().put("messages", JSONArray(c.messages.filter { it.id > body.optInt("after") }.map(::message)))
                        .put("conversation", convo(c, me))
                }
                action == "assign" -> if (body.optString("to") !in server.devices) failed("That teammate is no longer on the team.")
                    else { c.assignedTo = body.optString("to"); ok() }
                action == "unassign" -> { c.assignedTo = null; ok() }
                action == "close" -> { c.status = "closed"; ok() }
                c.status == "closed" -> failed("This conversation is closed.")
                action == "send" && body.optString("body").isBlank() -> failed("Write something first.")
                action == "send" -> reply(c, me, Message(++lastId, "team", name(me).orEmpty(), body.optString("body").trim()))
                action == "voice" -> {
                    val file = UUID.randomUUID().toString() + ".m4a"
                    files[file] = Base64.getDecoder().decode(body.optString("audio"))
                    reply(c, me, Message(++lastId, "team", name(me).orEmpty(), "", "audio", "${server.url}/files/$file", body.optInt("duration")))
                }
                else -> failed("Unknown action $action.")
            }
        }
    }

    /** A phone's answer; an unassigned conversation becomes the answering phone's. */
    private fun reply(c: Conversation, me: String, m: Message): JSONObject {
        if (c.assignedTo == null) c.assignedTo = me
        c.messages.add(m)
        return ok().put("messages", JSONArray().put(message(m)))
    }

    private fun name(deviceId: String?) = server.devices[deviceId]?.name

    private fun online(deviceId: String) = System.currentTimeMillis() - (heard[deviceId] ?: 0) < 60_000

    private fun convo(c: Conversation, me: String): JSONObject {
        val last = c.messages.lastOrNull()
        return JSONObject().put("id", c.id).put("name", c.name).put("status", c.status).put("unread", c.unread)
            .put("preview", when (last?.kind) { "audio" -> "Voice note"; "image" -> "Picture"; else -> last?.body.orEmpty() })
            .put("at", last?.at?.toString()).put("assignedTo", c.assignedTo).put("assignedName", name(c.assignedTo))
            .put("mine", c.assignedTo == me).put("visitorTyping", c.visitorTyping)
            .put("assignedActive", c.assignedTo?.let { it !in away && online(it) } ?: false)
    }

    private fun message(m: Message) = JSONObject().put("id", m.id).put("from", m.from).put("agent", m.agent)
        .put("body", m.body).put("at", m.at.toString()).put("kind", m.kind).put("file", m.file).put("duration", m.duration)

    private fun settingsJson() = JSONObject(settings.toString()).put("aiEnabled", aiEnabled)
}
