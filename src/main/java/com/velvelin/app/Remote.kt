/*
 * Builds JSON request bodies that always carry the device id, posts them through Sender to the
 * device API, and turns each reply into a typed result. Replies are read with the lenient opt
 * getters of org.json, so absent fields fall back to zeros, empty strings or the defaults given in
 * code instead of failing. The payment summary reports any failure as null. Billing, integration
 * and the general call report failures as a readable error string. The only shared state touched
 * is config.removed, which call sets when the device has been removed.
 */
package com.velvelin.app

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Calls the device API for payment summaries, billing and integration settings.
object Remote {

    /**
     * The device id is put first and the pairs after it, so a pair keyed "deviceId" would
     * overwrite it. A null value is stored as JSONObject.NULL so the key is sent as an explicit
     * JSON null; for example, "plan" to null gives {"deviceId":…,"plan":null}.
     */
    fun body(config: Config, vararg pairs: Pair<String, Any?>): String =
        JSONObject().apply {
            put("deviceId", config.deviceId)
            for ((k, v) in pairs) put(k, v ?: JSONObject.NULL)
        }.toString()

    // -- payments ------------------------------------------------------------

    class Payment(val amount: Double, val name: String, val network: String, val at: String, val request: String?)
    /**
     * parseSummary fills every field from the reply, so the defaults here only apply when a
     * Summary is built elsewhere.
     */
    class Summary(
        val todayTotal: Double, val todayCount: Int,
        val weekTotal: Double, val weekCount: Int,
        val monthTotal: Double, val monthCount: Int,
        val credit: Double,
        val recent: List<Payment>,
        val days: List<Double>,
        val tier: String = "free",
        val paymentLimit: Int = 0,
        val paymentsThisMonth: Int = 0,
        val wallet: Double = 0.0,
        val chatUnread: Int = 0,
        val gatewayReady: Boolean = false,
        val gatewayToday: Double = 0.0,
    )

    // Null when the call fails or the reply cannot be read.
    fun summary(config: Config): Summary? {
        // Every non-Ok result gives null here, including a removed device, and config.removed is
        // left unchanged, unlike in call.
        val result = Sender.post(config, "/api/device/summary", body(config))
        return if (result is SendResult.Ok) parseSummary(result.body) else null
    }

    fun parseSummary(text: String): Summary? = try {
        val j = JSONObject(text)
        // A reply whose "ok" is false or missing yields null rather than a summary of zeros.
        if (!j.optBoolean("ok")) null else {
            val today = j.optJSONObject("today")
            val month = j.optJSONObject("month")
            val recent = ArrayList<Payment>()
            val list = j.optJSONArray("recent")
            if (list != null) for (i in 0 until list.length()) {
                // Entries that are not JSON objects are skipped. The request field is null when it
                // is missing or an explicit JSON null.
                val o = list.optJSONObject(i) ?: continue
                recent.add(
                    Payment(
                        o.optDouble("amount"),
                        o.optString("name"),
                        o.optString("network"),
                        o.optString("at"),
                        if (o.isNull("request")) null else o.optString("request"),
                    )
                )
            }
            val raw = ArrayList<Double>()
            val arr = j.optJSONArray("days")
            // Non-numeric entries count as 0.0. For example, [5, 3] becomes seven zeros plus [5,
            // 3], and taking the last seven gives [0,0,0,0,0,5,3]; a nine-entry list keeps only
            // its last seven.
            if (arr != null) for (i in 0 until arr.length()) raw.add(arr.optDouble(i, 0.0))
            // Always exactly seven days, padded with zeros at the front.
            val days = (List(7) { 0.0 } + raw).takeLast(7)
            // A missing today, week or month object gives zero totals and counts. gatewayToday
            // contributes only its "net" value.
            Summary(
                today?.optDouble("total") ?: 0.0, today?.optInt("count") ?: 0,
                j.optJSONObject("week")?.optDouble("total") ?: 0.0, j.optJSONObject("week")?.optInt("count") ?: 0,
                month?.optDouble("total") ?: 0.0, month?.optInt("count") ?: 0,
                j.optDouble("credit", 0.0),
                recent, days, j.optString("tier", "free"), j.optInt("paymentLimit", 0),
                j.optInt("paymentsThisMonth", 0), j.optDouble("wallet", 0.0),
                j.optInt("chatUnread", 0), j.optBoolean("gatewayReady"),
                j.optJSONObject("gatewayToday")?.optDouble("net", 0.0) ?: 0.0,
            )
        }
    } catch (e: Exception) { null }

    // -- billing -------------------------------------------------------------

    class PlanOption(val id: String, val label: String, val price: Double, val days: Int)
    class Billing(
        val plan: String, val daysLeft: Int, val tier: String, val credit: Double,
        val payCode: String, val receiverNumber: String, val accountName: String,
        val autoRenew: Boolean, val autoPlan: String, val plans: List<PlanOption>,
    )
    /**
     * On success, billing is set and error is null. On failure, billing and note are null and
     * error holds the message.
     */
    class BillingReply(val billing: Billing?, val note: String?, val error: String?)

    /**
     * plan and autoRenew are sent only when given, so a plain "get" sends just the action. Any
     * result other than Ok or Rejected, such as Retry, Removed or PlanEnded, is reported as a
     * connection problem.
     */
    fun billing(config: Config, action: String = "get", plan: String? = null, autoRenew: Boolean? = null): BillingReply {
        val pairs = mutableListOf<Pair<String, Any?>>("action" to action)
        if (plan != null) pairs.add("plan" to plan)
        if (autoRenew != null) pairs.add("autoRenew" to autoRenew)
        return when (val r = Sender.post(config, "/api/device/billing", body(config, *pairs.toTypedArray()))) {
            is SendResult.Ok -> parseBilling(r.body)
            is SendResult.Rejected -> BillingReply(null, null, r.why.replaceFirstChar { it.uppercase() })
            else -> BillingReply(null, null, "Could not reach VelveLin. Check your internet and try again.")
        }
    }

    /**
     * Malformed JSON or any other exception while reading gives the generic error instead of
     * throwing.
     */
    fun parseBilling(text: String): BillingReply = try {
        val j = JSONObject(text)
        // The server's error text is used when present and not blank, otherwise a fallback
        // message.
        if (!j.optBoolean("ok")) BillingReply(null, null, j.optString("error").ifBlank { "That did not work." })
        else {
            val plans = ArrayList<PlanOption>()
            val arr = j.optJSONArray("plans")
            if (arr != null) for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                plans.add(PlanOption(o.optString("id"), o.optString("label"), o.optDouble("price"), o.optInt("days")))
            }
            // The note is null when it is missing, an explicit JSON null or blank. autoPlan falls
            // back to "monthly" and tier to "free".
            BillingReply(
                Billing(
                    j.optString("plan"), j.optInt("daysLeft"), j.optString("tier", "free"),
                    j.optDouble("credit", 0.0), j.optString("payCode"), j.optString("receiverNumber"),
                    j.optString("accountName"), j.optBoolean("autoRenew"), j.optString("autoPlan", "monthly"), plans,
                ),
                if (j.isNull("note")) null else j.optString("note").ifBlank { null },
                null,
            )
        }
    } catch (e: Exception) { BillingReply(null, null, "That did not work.") }

    // -- developer integration ------------------------------------------------

    class Integration(
        val webhookUrl: String,
        val secret: String,
        // Null when the reply carries no full key.
        val apiKey: String? = null,
        val apiKeyPrefix: String = "",
        val siteKey: String = "",
        val apiPayouts: Boolean = false,
        // Whether the account is in live mode.
        val live: Boolean = false,
        val testKeyPrefix: String = "",
        val testBalance: Double = 1000.0,
        // Empty when the reply carries no mode.
        val apiMode: String = "",
    )
    /**
     * Exactly one of integration and error is set by the functions below.
     */
    class IntegrationReply(val integration: Integration?, val error: String?)

    /**
     * mode, webhookUrl and on are each added to the body only when not null, so the action alone
     * selects a read.
     */
    fun integration(config: Config, action: String = "get", webhookUrl: String? = null,
                    on: Boolean? = null, mode: String? = null): IntegrationReply {
        val params = mutableListOf<Pair<String, Any?>>("action" to action)
        if (mode != null) params.add("mode" to mode)
        if (webhookUrl != null) params.add("webhookUrl" to webhookUrl)
        if (on != null) params.add("on" to on)
        return when (val r = Sender.post(config, "/api/device/integration", body(config, *params.toTypedArray()))) {
            is SendResult.Ok -> parseIntegration(r.body)
            is SendResult.Rejected -> IntegrationReply(null, r.why.replaceFirstChar { it.uppercase() })
            else -> IntegrationReply(null, "Could not reach VelveLin. Check your internet and try again.")
        }
    }

    /**
     * apiKey is null when it is missing, JSON null or blank. apiKeyPrefix, testKeyPrefix and
     * apiMode become an empty string when JSON null, and testBalance falls back to 1000.0.
     */
    fun parseIntegration(text: String): IntegrationReply = try {
        val j = JSONObject(text)
        if (!j.optBoolean("ok")) IntegrationReply(null, j.optString("error").ifBlank { "That did not work." })
        else IntegrationReply(
            Integration(
                j.optString("webhookUrl"), j.optString("secret"),
                if (j.isNull("apiKey")) null else j.optString("apiKey").ifBlank { null },
                if (j.isNull("apiKeyPrefix")) "" else j.optString("apiKeyPrefix"),
                j.optString("siteKey"), j.optBoolean("apiPayouts"),
                j.optBoolean("live"), if (j.isNull("testKeyPrefix")) "" else j.optString("testKeyPrefix"),
                j.optDouble("testBalance", 1000.0), if (j.isNull("apiMode")) "" else j.optString("apiMode"),
            ),
            null,
        )
    } catch (e: Exception) { IntegrationReply(null, "That did not work.") }

    // -- shared --------------------------------------------------------------

    class Reply(val json: JSONObject?, val error: String?)

    // Posts to the given path and turns each failure into a readable error.
    fun call(
        config: Config,
        path: String,
        pairs: Array<out Pair<String, Any?>>,
        timeoutMs: Int = 20000,
    ): Reply {
        /**
         * The timeout goes straight to Sender.post and defaults to 20 seconds. Each SendResult
         * case is mapped to its own message. Removed also sets config.removed to true, and this is
         * the only place in this object that does so.
         */
        return when (val r = Sender.post(config, path, body(config, *pairs), timeoutMs)) {
            is SendResult.Ok -> parseReply(r.body)
            is SendResult.Rejected -> Reply(null, r.why.replaceFirstChar { it.uppercase() })
            is SendResult.Removed -> { config.removed = true; Reply(null, "This phone was removed from the account.") }
            is SendResult.PlanEnded -> Reply(null, "Your plan has ended.")
            is SendResult.Retry -> Reply(null, "Could not reach VelveLin. Check your internet and try again.")
        }
    }

    /**
     * On success, the whole reply object is returned so callers can read any fields themselves.
     */
    fun parseReply(text: String): Reply = try {
        val j = JSONObject(text)
        if (j.optBoolean("ok")) Reply(j, null) else Reply(null, j.optString("error").ifBlank { "That did not work." })
    } catch (e: Exception) { Reply(null, "That did not work.") }

    /**
     * Locale.US fixes comma grouping and a dot decimal regardless of the device locale. For
     * example, 1234.5 gives "GH₵1,234.50" and -5.0 gives "GH₵-5.00".
     */
    fun money(amount: Double): String = "GH₵" + "%,.2f".format(Locale.US, amount)
}
