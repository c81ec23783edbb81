package com.velvelin.stub

import com.velvelin.stub.DeviceServer.Companion.failed
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the account paths: /api/device/summary, figured from the payments the stand-in
 * gateway holds; /api/device/billing, a billing stand-in that always answers an unpaid plan;
 * /api/device/integration, the developer settings of the account.
 */
class AccountDesk(private val server: DeviceServer, private val gateway: GatewayDesk) {

    val paymentLimit = 50
    var autoRenew = false
    var autoPlan = "monthly"
    val plans = listOf(Triple("monthly", "Monthly", 50.0 to 30), Triple("yearly", "Yearly", 500.0 to 365))

    var webhookUrl = ""
    val secret = "whsec_" + UUID.randomUUID().toString().replace("-", "")
    private val apiKey = "live_" + UUID.randomUUID().toString().replace("-", "")
    private var apiKeyShown = false
    val siteKey = "site_" + UUID.randomUUID().toString().take(8)
    var apiPayouts = false
    var live = false

    init {
        server.route("/api/device/summary") { _, _ -> summary() }
        server.route("/api/device/billing") { _, body -> billing(body) }
        server.route("/api/device/integration") { _, body -> integration(body) }
    }

    private fun summary(): JSONObject {
        val today = LocalDate.now()
        val paid = gateway.payments.filter { it.incoming && it.status == "succeeded" }
        fun since(day: LocalDate) = paid.filter { !it.at.atZone(ZoneId.systemDefault()).toLocalDate().isBefore(day) }
        fun totals(list: List<GatewayDesk.Payment>) =
            JSONObject().put("total", GatewayDesk.round(list.sumOf { it.amount })).put("count", list.size)
        val days = (6 downTo 0).map { back ->
            paid.filter { it.at.atZone(ZoneId.systemDefault()).toLocalDate() == today.minusDays(back.toLong()) }.sumOf { it.amount }
        }
        val month = since(today.withDayOfMonth(1))
        return DeviceServer.ok()
            .put("today", totals(since(today)))
            .put("week", totals(since(today.minusDays(6))))
            .put("month", totals(month))
            .put("days", JSONArray(days))
            .put("recent", JSONArray(paid.take(10).map {
                JSONObject().put("amount", it.amount).put("name", it.name).put("network", GatewayDesk.networkOf(it.phone))
                    .put("at", it.at.toString()).put("request", it.description.ifBlank { null })
            }))
            .put("credit", 0.0).put("tier", "free").put("paymentLimit", paymentLimit).put("paymentsThisMonth", month.size)
            .put("wallet", gateway.wallet).put("gatewayReady", gateway.ready)
            .put("chatUnread", server.chat.conversations.sumOf { it.unread })
            .put("gatewayToday", JSONObject().put("net", gateway.state().getJSONObject("today").getDouble("net")))
    }

    private fun billing(body: JSONObject): JSONObject {
        when (body.optString("action")) {
            "get" -> {}
            "set" -> {
                if (body.has("plan")) {
                    autoPlan = plans.firstOrNull { it.first == body.optString("plan") }?.first ?: return failed("No such plan.")
                }
                if (body.has("autoRenew")) autoRenew = body.optBoolean("autoRenew")
            }
            else -> return failed("Unknown action.")
        }
        return DeviceServer.ok().put("plan", "free").put("daysLeft", 0).put("tier", "free").put("credit", 0.0)
            .put("payCode", "VL-" + siteKey.takeLast(6).uppercase()).put("receiverNumber", "0244000111")
            .put("accountName", "Billing account").put("autoRenew", autoRenew).put("autoPlan", autoPlan)
            .put("plans", JSONArray(plans.map { (id, label, terms) ->
                JSONObject().put("id", id).put("label", label).put("price", terms.first).put("days", terms.second)
            }))
            .put("note", "Your plan is not paid. Send the price with the pay code as reference to start it.")
    }

    private fun integration(body: JSONObject): JSONObject {
        when (body.optString("action")) {
            "get" -> {}
            "webhook" -> {
                val address = body.optString("webhookUrl").trim()
                if (address.isNotEmpty() && !address.startsWith("https://")) return failed("The webhook address must start with https://")
                webhookUrl = address
            }
            "payouts" -> apiPayouts = body.optBoolean("on")
            "mode" -> live = when (body.optString("mode")) {
                "live" -> true
                "test" -> false
                else -> return failed("Unknown mode.")
            }
            else -> return failed("Unknown action.")
        }
        val showKey = !apiKeyShown
        apiKeyShown = true
        return DeviceServer.ok().put("webhookUrl", webhookUrl).put("secret", secret)
            .put("apiKey", if (showKey) apiKey else JSONObject.NULL).put("apiKeyPrefix", apiKey.take(9))
            .put("siteKey", siteKey).put("apiPayouts", apiPayouts).put("live", live)
            .put("testKeyPrefix", "test_" + apiKey.drop(5).take(4)).put("testBalance", 1000.0)
            .put("apiMode", if (live) "live" else "test")
    }
}
