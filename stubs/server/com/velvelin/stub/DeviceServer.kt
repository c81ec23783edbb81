package com.velvelin.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Stand-in for the account's device API server, for the tests and the start command: the JDK's
 * built-in HTTP server bound to 127.0.0.1, with all state in memory. Every call is a JSON POST
 * carrying the phone's deviceId; a phone that is not linked is answered 401. Each concern adds its
 * paths from its own file.
 */
class DeviceServer(port: Int = 0) {

    class Device(val id: String, val name: String, val role: String)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val routes = HashMap<String, Pair<Boolean, (String, JSONObject) -> JSONObject>>()

    /** Linked phones by deviceId, in the order they linked. */
    val devices = LinkedHashMap<String, Device>()
    /** Link codes: who the phone is for, and until when the code works. */
    private val codes = HashMap<String, Pair<String, Long>>()

    /** The website's code for the owner's phone; it works once. */
    val pairingCode = newCode("Owner", Long.MAX_VALUE)

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    val events = EventDesk(this)
    val gateway = GatewayDesk(this)
    val account = AccountDesk(this, gateway)
    val chat = ChatDesk(this, http)

    init {
        route("/api/device/pair", linked = false) { deviceId, body -> pair(deviceId, body.optString("code")) }
        http.createContext("/") { handle(it) }
        http.executor = Executors.newCachedThreadPool()
    }

    /** Answers [path] with [handler]; unless [linked] is false, only for linked phones. */
    fun route(path: String, linked: Boolean = true, handler: (String, JSONObject) -> JSONObject) {
        routes[path] = linked to handler
    }

    fun start(): DeviceServer {
        http.start()
        println("Device API stand-in on $url, link code $pairingCode")
        return this
    }

    fun stop() = http.stop(0)

    /** A new eight-digit code that links a phone for [name] until [until]. */
    @Synchronized
    fun newCode(name: String, until: Long): String {
        var code: String
        do code = (10_000_000 + (Math.random() * 90_000_000).toInt()).toString() while (code in codes)
        codes[code] = name to until
        return code
    }

    private fun pair(deviceId: String, code: String): JSONObject {
        val (name, until) = codes[code] ?: return failed("That code is not right. Check it and try again.")
        codes.remove(code)
        if (System.currentTimeMillis() > until) return failed("That code has expired. Ask for a new one.")
        devices[deviceId] = Device(deviceId, name, if (devices.isEmpty()) "owner" else "agent")
        return ok()
    }

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            val body = JSONObject(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
            val deviceId = body.optString("deviceId")
            val route = routes[exchange.requestURI.path]
            synchronized(this) {
                when {
                    // A remove names the teammate's phone in deviceId: one already gone is a failed reply.
                    body.optString("action") == "remove" && deviceId !in devices -> 200 to failed("That phone is no longer on the team.")
                    route?.first != false && deviceId !in devices -> 401 to failed("this phone is not linked")
                    route == null -> 404 to failed("no such path")
                    else -> 200 to route.second(deviceId, body)
                }
            }
        } catch (e: Exception) {
            400 to failed(e.message ?: "bad request")
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        fun ok(): JSONObject = JSONObject().put("ok", true)
        fun failed(error: String): JSONObject = JSONObject().put("ok", false).put("error", error)
    }
}
