package com.velvelin.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** How a call to the device API ended. */
sealed class SendResult {
    class Ok(val body: String) : SendResult()
    class Rejected(val why: String) : SendResult()
    object Removed : SendResult()
    object PlanEnded : SendResult()
    object Retry : SendResult()
}

object Sender {

    /**
     * Posts the JSON [body] to the server's [path]. A 401 or 410 means the account no longer
     * knows this phone, so Link phone shows again; 402 means the plan ended; another 4xx is
     * refused with the server's error; anything else may work later.
     */
    fun post(config: Config, path: String, body: String, timeoutMs: Int = 20000): SendResult = try {
        val conn = (URL(config.server + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = minOf(timeoutMs, 15000)
            readTimeout = timeoutMs
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            when (code) {
                in 200..299 -> SendResult.Ok(text)
                401, 410 -> { config.removed = true; SendResult.Removed }
                402 -> SendResult.PlanEnded
                in 400..499 -> SendResult.Rejected(
                    runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty()
                        .ifBlank { "the server refused that ($code)" },
                )
                else -> SendResult.Retry
            }
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        SendResult.Retry
    }
}
