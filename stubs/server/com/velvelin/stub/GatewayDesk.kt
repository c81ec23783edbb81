package com.velvelin.stub

import com.velvelin.stub.DeviceServer.Companion.failed
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the Mobile Money gateway behind /api/device/gateway: one wallet with its fees,
 * limits, PIN and withdrawal number, the payments and payment links it made, and a small directory
 * of registered Mobile Money names. Payments start pending and settle after [settleAfter] status
 * polls; one to a number with no Mobile Money account fails.
 */
class GatewayDesk(private val server: DeviceServer) {

    class Payment(
        val id: String, val type: String, val amount: Double, val fee: Double, val phone: String,
        val name: String, val description: String, val at: Instant,
    ) {
        var status = "pending"
        var failure: String? = null
        var polls = 0
        val incoming get() = type == "collect"
    }

    class Link(val id: String, val url: String, val amount: Double?, val description: String) {
        var paid = 0
    }

    var ready = true
    var wallet = 0.0
    var collectPercent = 3.0
    var payoutPercent = 1.0
    var payoutFlat = 0.5
    var dailyPayout = 5000.0
    var minWithdraw = 5.0
    var settleAfter = 2
    var pin: String? = null
    var withdrawPhone: String? = null

    /** Registered Mobile Money names by number; any other number has no account. */
    val directory = mutableMapOf(
        "0244123456" to "Ama Mensah",
        "0201234567" to "Kofi Boateng",
        "0261234567" to "Yaw Owusu",
        "0551234567" to "Efua Asante",
    )
    val payments = ArrayList<Payment>()
    val links = ArrayList<Link>()
    private val keys = HashMap<String, Payment>()

    init {
        server.route("/api/device/gateway") { _, body -> answer(body) }
    }

    private fun answer(body: JSONObject): JSONObject {
        val phone = body.optString("phone")
        return when (val action = body.optString("action")) {
            "get" -> state()
            "lookup" -> state().put("name", directory[phone]).put("lookupNetwork", networkOf(phone))
            "status" -> payments.firstOrNull { it.id == body.optString("id") }
                ?.let { poll(it); state().put("item", item(it)) } ?: failed("No such payment.")
            "collect" -> pay(body, "collect")
            "transfer" -> pay(body, "transfer")
            "withdraw_stored" -> pay(body, "withdraw")
            "link" -> makeLink(body)
            "set_pin" -> if (pin != null) failed("A PIN is already set.") else {
                pin = body.optString("pin"); state()
            }
            "change_pin" -> if (pin != body.optString("old")) failed("Wrong PIN") else {
                pin = body.optString("new"); state()
            }
            "set_withdraw_number" -> when {
                pin == null -> failed("Create your PIN first.")
                pin != body.optString("pin") -> failed("Wrong PIN")
                networkOf(phone) == null -> failed("That is not a Ghana Mobile Money number.")
                else -> { withdrawPhone = phone; state() }
            }
            else -> failed("Unknown action $action.")
        }
    }

    private fun pay(body: JSONObject, type: String): JSONObject {
        val key = body.optString("key")
        keys[key]?.let { return state().put("item", item(it)) }
        val amount = body.optDouble("amount")
        val phone = if (type == "withdraw") withdrawPhone.orEmpty() else body.optString("phone")
        val fee = if (type == "collect") fee(amount, collectPercent, 0.0) else fee(amount, payoutPercent, payoutFlat)
        val problem = when {
            !ready -> "Payments are unavailable at the moment."
            amount.isNaN() || amount <= 0 -> "Enter the amount."
            type == "withdraw" && withdrawPhone == null -> "Add the number withdrawals go to first."
            networkOf(phone) == null -> "That is not a Ghana Mobile Money number."
            type == "collect" -> null
            pin == null -> "Create your PIN first."
            pin != body.optString("pin") -> "Wrong PIN"
            type == "withdraw" && amount < minWithdraw -> "The smallest withdrawal is ${money(minWithdraw)}."
            amount + fee > wallet + 0.004 -> "Your wallet has ${money(wallet)}."
            paidToday() + amount > dailyPayout -> "That is over today's payout limit."
            else -> null
        }
        if (problem != null) return failed(problem)
        val name = body.optString("name").ifBlank { directory[phone].orEmpty() }
        val payment = Payment("p${payments.size + 1}", type, amount, fee, phone, name, body.optString("description"), Instant.now())
        // Money leaving the wallet is held at once and given back if the payment fails.
        if (!payment.incoming) wallet = round(wallet - amount - fee)
        payments.add(0, payment)
        keys[key] = payment
        return state().put("item", item(payment))
    }

    private fun poll(p: Payment) {
        if (p.status != "pending" || ++p.polls < settleAfter) return
        if (p.phone in directory) {
            p.status = "succeeded"
            if (p.incoming) {
                wallet = round(wallet + p.amount - p.fee)
                server.events.add("payment", "Payment received", "${money(p.amount)} from ${p.name.ifBlank { p.phone }}", p.id)
            }
        } else {
            p.status = "failed"
            p.failure = "${p.phone} has no Mobile Money account."
            if (!p.incoming) wallet = round(wallet + p.amount + p.fee)
        }
    }

    private fun makeLink(body: JSONObject): JSONObject {
        if (!ready) return failed("Payments are unavailable at the moment.")
        val amount = if (body.isNull("amount")) null else body.optDouble("amount")
        if (amount != null && (amount.isNaN() || amount <= 0)) return failed("That amount does not look right.")
        val id = "l${links.size + 1}"
        val link = Link(id, "${server.url}/pay/$id", amount, body.optString("description"))
        links.add(0, link)
        return state().put("link", linkJson(link))
    }

    private fun item(p: Payment) = JSONObject().put("type", p.type).put("id", p.id).put("status", p.status)
        .put("amount", p.amount).put("fee", p.fee).put("phone", p.phone).put("failure", p.failure)

    private fun linkJson(l: Link) = JSONObject().put("id", l.id).put("url", l.url)
        .put("amount", l.amount ?: JSONObject.NULL).put("description", l.description).put("active", true).put("paid", l.paid)

    private fun paidToday() = payments.filter { !it.incoming && it.status != "failed" && isToday(it.at) }.sumOf { it.amount }

    private fun received(since: LocalDate) = payments.filter {
        it.incoming && it.status == "succeeded" && !it.at.atZone(ZoneId.systemDefault()).toLocalDate().isBefore(since)
    }

    /** The wallet as every ok answer carries it. */
    fun state(): JSONObject {
        val today = received(LocalDate.now())
        val month = received(LocalDate.now().withDayOfMonth(1))
        val wd = withdrawPhone
        return DeviceServer.ok()
            .put("ready", ready).put("wallet", wallet).put("pinSet", pin != null)
            .put("withdraw", if (wd == null) JSONObject.NULL else
                JSONObject().put("phone", wd).put("network", networkOf(wd)).put("name", directory[wd]))
            .put("fees", JSONObject().put("collectPercent", collectPercent).put("payoutPercent", payoutPercent).put("payoutFlat", payoutFlat))
            .put("limits", JSONObject().put("dailyPayout", dailyPayout).put("paidToday", paidToday()).put("minWithdraw", minWithdraw))
            .put("today", JSONObject().put("net", round(today.sumOf { it.amount - it.fee })).put("count", today.size))
            .put("month", JSONObject().put("net", round(month.sumOf { it.amount - it.fee })))
            .put("transactions", JSONArray(payments.map {
                JSONObject().put("id", it.id).put("direction", if (it.incoming) "in" else "out")
                    .put("title", if (it.type == "withdraw") "Withdrawal" else it.name.ifBlank { it.phone })
                    .put("subtitle", it.description.ifBlank { it.phone }).put("amount", it.amount).put("fee", it.fee)
                    .put("status", it.status).put("at", it.at.toString())
            }))
            .put("links", JSONArray(links.map(::linkJson)))
    }

    companion object {
        fun networkOf(phone: String): String? = when (phone.takeIf { it.length == 10 }?.take(3)) {
            "024", "025", "053", "054", "055", "059" -> "mtn"
            "020", "050" -> "telecel"
            "026", "027", "056", "057" -> "airteltigo"
            else -> null
        }

        fun fee(amount: Double, percent: Double, flat: Double) = Math.round(amount * percent + flat * 100) / 100.0
        fun round(v: Double) = Math.round(v * 100) / 100.0
        fun money(v: Double) = "GH₵" + "%,.2f".format(java.util.Locale.US, v)
        fun isToday(at: Instant) = at.atZone(ZoneId.systemDefault()).toLocalDate() == LocalDate.now()
    }
}
