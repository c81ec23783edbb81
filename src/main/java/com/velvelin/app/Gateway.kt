/*
 * Builds the wallet part of the app: an overview screen, a request screen, a send screen and a
 * withdraw screen, together with the PIN sheets and Ghana phone and amount helpers they use. Every
 * screen reads the cached `ui.gateway` and writes its form fields and errors into `ui`, then calls
 * `render()` to rebuild itself from that state. Each server action goes through `gatewayCall`,
 * which posts on a worker thread and comes back on the main thread to store the reply and call the
 * caller's callback. A payment that is still pending is polled by `follow` until it settles.
 * `ui.watchToken` is shared so that a newer poll, or leaving a result screen, stops the older
 * loop.
 */
package com.velvelin.app

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

// ─────────────────────────────────────────────────────────────── helpers ──

/** Screens that belong to the Gateway flow. */
val GATEWAY_SCREENS = setOf(10, 11, 12, 13, 2)

/**
 * Maps the network codes that `networkOfPhone` returns to display names. Null or any other code
 * gives an empty string, so callers can test it with `ifBlank`.
 */
fun networkLabel(code: String?) = when (code) {
    "telecel" -> "Telecel"
    "mtn" -> "MTN"
    "airteltigo" -> "AirtelTigo"
    else -> ""
}

/** Normalise a Ghana Mobile Money number to the local 0XXXXXXXXX form, or null if it is not one. */
fun cleanGhPhone(raw: String): String? {
    // Dropping everything that is not a digit lets spaces, dashes and a leading "+" through. For
    // example, "+233 24 412 3456" becomes "233244123456".
    val digits = raw.filter { it.isDigit() }
    val local = when {
        // Only the 12-digit international form is rewritten. "233244123456" becomes "0244123456";
        // a 10-digit local number passes through unchanged.
        digits.length == 12 && digits.startsWith("233") -> "0" + digits.substring(3)
        else -> digits
    }
    // The pattern demands exactly ten digits: a 0, then 2, 3 or 5, then eight more. "0244123456"
    // passes, while "0144123456" or a 9-digit number gives null.
    return if (Regex("^0[235]\\d{8}$").matches(local)) local else null
}

/** First three digits identify the network in Ghana. */
fun networkOfPhone(local: String): String? = when (local.take(3)) {
    "024", "025", "053", "054", "055", "059" -> "mtn"
    "020", "050" -> "telecel"
    "026", "027", "056", "057" -> "airteltigo"
    else -> null
}

/**
 * Returns null for empty text, text that is not a number, zero, negatives, NaN and infinity.
 * Callers read null as "nothing valid entered".
 */
fun parseAmount(raw: String): Double? {
    // Commas are removed first, so a grouped entry like "1,250.456" parses as 1250.456.
    val v = raw.replace(",", "").trim().toDoubleOrNull() ?: return null
    if (v <= 0 || v.isInfinite() || v.isNaN()) return null
    // Rounds to two decimals: 1250.456 × 100 = 125045.6, which rounds to 125046 and gives 1250.46.
    return Math.round(v * 100) / 100.0
}

/**
 * `percent` is a whole percentage such as 3.0, and `flat` is added in cedis. Multiplying `flat` by
 * 100 puts both terms in hundredths before rounding. For example, amount 50, percent 3 and flat
 * 0.5 give round(150 + 50) / 100 = 2.00.
 */
fun feeOf(amount: Double, percent: Double, flat: Double = 0.0): Double =
    Math.round(amount * percent + flat * 100) / 100.0

// ───────────────────────────────────────────────────────────── components ──

/** An input that reports each edit to [onChange]. */
fun MainActivity.boundField(hint: String, value: String, numeric: Boolean = false, phone: Boolean = false, onChange: (String) -> Unit): EditText {
    // The hint becomes the placeholder. The watcher is attached after `setText`, so seeding the
    // saved value does not fire `onChange` on each rebuild.
    val box = field(hint)
    box.inputType = when {
        numeric -> android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        phone -> android.text.InputType.TYPE_CLASS_PHONE
        else -> android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    }
    box.isSingleLine = true
    box.setText(value)
    box.addTextChangedListener(ChangeWatcher(onChange))
    return box
}

/**
 * Wraps an input with a small muted caption above it. `top` is in dp and spaces the pair from the
 * view before it.
 */
fun MainActivity.labeled(label: String, input: View, top: Int = 18): LinearLayout {
    val c = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = params(topMargin = dp(top))
    }
    // The input's own top margin is set to 6dp only when it already carries `LinearLayout` params;
    // any other params are left as they are.
    c.addView(text(label, 13f, muted, true))
    (input.layoutParams as? LinearLayout.LayoutParams)?.topMargin = dp(6)
    c.addView(input)
    return c
}

/**
 * The sheet's only button closes it and does nothing else, so an error never continues a flow.
 */
fun MainActivity.showError(message: String) {
    showSheet(R.drawable.lu_circle_x, "That did not work", message, "OK", {}, danger = true)
}

/** Open the system share sheet, or copy the text if that fails. */
fun MainActivity.shareText(value: String) {
    // `startActivity` throws when no app can take the chooser intent. In that case the text is
    // copied under the "Link" label instead.
    try {
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, value),
                "Share",
            )
        )
    } catch (e: Exception) {
        copy("Link", value)
    }
}

// ───────────────────────────────────────────────────────────────── calls ──

/**
 * Post [action] and [pairs] to the gateway endpoint off the main thread, then
 * update [ui] and hand the reply to [done] on the main thread.
 */
fun MainActivity.gatewayCall(
    action: String,
    vararg pairs: Pair<String, Any?>,
    loader: String? = null,
    redraw: Boolean = true,
    done: (GatewayReply) -> Unit = {},
) {
    // Only "get" is guarded. A second refresh while one is in flight returns at once, and its
    // `done` callback is never called. All other actions may overlap freely.
    if (action == "get") {
        if (ui.gatewayBusy) return
        ui.gatewayBusy = true
    }

    // The loader dialog is optional and is dismissed on the main thread once the reply has been
    // handled.
    val progress = loader?.let { showLoader(it) }
    Thread {
        // The "action" pair is placed before the caller's pairs. The network work runs on a plain
        // thread because it must not block the UI thread.
        val body = Remote.body(config, "action" to action, *pairs)
        val result = Sender.post(config, "/api/device/gateway", body)
        // Every outcome becomes a `GatewayReply`, so `done` always receives one. A rejection
        // carries the server's reason with its first letter capitalised, and any other failure
        // gets a generic connection message.
        val reply = when (result) {
            is SendResult.Ok -> Models.parseGateway(result.body)
            is SendResult.Rejected -> GatewayReply(null, null, null, null, null, result.why.replaceFirstChar { it.uppercase() })
            else -> GatewayReply(null, null, null, null, null, "Could not reach VelveLin. Check your internet and try again.")
        }
        // State in `ui` and the views may only be touched on the UI thread, so everything after
        // the request is posted back there.
        runOnUiThread {
            progress?.dismiss()
            // Clearing the busy flag here, before `done` runs, lets a callback start a fresh "get"
            // itself.
            if (action == "get") ui.gatewayBusy = false
            when {
                // Any action whose reply includes a gateway refreshes the cached copy and clears
                // an earlier failure. This is how `set_withdraw_number` updates the withdraw
                // screen.
                reply.gateway != null -> {
                    ui.gateway = reply.gateway
                    ui.gatewayFailed = false
                    ui.gatewayError = null
                }
                // A failed refresh keeps the gateway already shown.
                ui.gateway == null && action == "get" -> {
                    // Only an initial load with nothing cached is flagged as failed. The overview
                    // then shows the error and a retry button instead of skeletons.
                    ui.gatewayFailed = true
                    ui.gatewayError = reply.error
                }
            }
            // `done` runs before the repaint, so state it sets (such as `reqItem`) is already in
            // place when the screen rebuilds.
            done(reply)
            // Repaint only while a gateway screen is showing.
            if (redraw && tab in GATEWAY_SCREENS && !drawerOpen) render()
        }
    }.start()
}

/**
 * Starts a background refresh with no loader. The current screen repaints when it arrives, if it
 * is a gateway screen.
 */
fun MainActivity.enterGateway() {
    gatewayCall("get")
}

// ───────────────────────────────────────────────────── name lookups ──

/** Show the registered name for [value] in [label], looking each number up only once. */
fun MainActivity.watchNumber(label: TextView, value: String, current: () -> String) {
    // A field that does not hold a valid Ghana number clears the label and starts no lookup.
    val phone = cleanGhPhone(value)
    if (phone == null) {
        label.text = ""
        return
    }
    // `ui.names` caches results, including the empty string stored after a failed lookup, so a
    // number that found no name is not asked again.
    ui.names[phone]?.let {
        label.text = it
        return
    }
    // A re-render while the lookup runs brings a new label; the reply writes into the newest one.
    ui.nameLabels[phone] = label
    // `ui.asked` records numbers already sent to the server. A repeat while that lookup is still
    // running only re-points the label above.
    if (!ui.asked.add(phone)) return
    label.text = "Looking up…"
    // `redraw = false` keeps a lookup from rebuilding the form while the user is typing.
    gatewayCall("lookup", "phone" to phone, redraw = false) { reply ->
        val name = reply.name ?: ""
        // The result is cached even if the user has since typed another number. It is then ready
        // if they come back to this one.
        ui.names[phone] = name
        // The label is written only if the field still holds the looked-up number, checked through
        // `current`. If the number changed, the stale label stays registered and the cached name
        // is used on the next `watchNumber` call.
        if (cleanGhPhone(current()) == phone) ui.nameLabels.remove(phone)?.text = name
    }
}

fun MainActivity.nameLabel() =
    text("", 13f, green, true, topMargin = dp(6))

// ───────────────────────────────────────────────────────── follow-up ──

/** Check the status of [first] every three seconds while it is pending and pass each result to [update]. */
fun MainActivity.follow(first: Item, update: (Item) -> Unit) {
    // Only a pending or processing item is polled. A result that is already final is left to the
    // caller's own render.
    if (first.status != "pending" && first.status != "processing") return
    // Each new poll increments the token, which makes every older loop stop at its next check.
    ui.watchToken += 1
    val token = ui.watchToken
    var tries = 0
    fun step() {
        // Each step waits 3 seconds and then makes one status call. The next step is scheduled
        // only from inside the reply, so two calls from the same loop never overlap.
        handler.postDelayed({
            // Polling also stops once the user has left the gateway screens. It does not resume if
            // they return.
            if (token != ui.watchToken || tab !in GATEWAY_SCREENS) return@postDelayed
            tries += 1
            gatewayCall("status", "id" to first.id, redraw = false) { reply ->
                if (token != ui.watchToken) return@gatewayCall
                // A reply without an item, such as a network error, is treated as the unchanged
                // first item. The loop keeps trying until the limit.
                val now = reply.item ?: first
                update(now)
                // Stops after 40 attempts, which is at least 120 seconds of 3-second waits plus
                // the time taken by each call.
                if (now.status == "pending" || now.status == "processing") {
                    if (tries < 40) step()
                }
            }
        }, 3_000)
    }
    step()
}

// ───────────────────────────────────────────────── PIN ──

/** Ask for a 4 to 6 digit PIN in a sheet and pass it to [onPin]. */
fun MainActivity.showPinSheet(title: String, message: String, confirmLabel: String, onPin: (String) -> Unit) {
    // Builds a title, a message, a six-digit masked field, a confirm button and a cancel link
    // inside the sheet returned by `sheetFrame`.
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    root.addView(text(title, 24f, ink, true))
    root.addView(text(message, 15f, muted, topMargin = dp(8)))

    val box = field("PIN")
    // The number-password variation shows a digit keypad and masks what is typed.
    box.inputType = android.text.InputType.TYPE_CLASS_NUMBER or
        android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
    // The length filter caps input at six characters; the four-digit minimum is checked only when
    // the button is pressed.
    box.filters = arrayOf(InputFilter.LengthFilter(6))
    box.textSize = 26f
    box.gravity = android.view.Gravity.CENTER
    box.letterSpacing = 0.3f

    (box.layoutParams as LinearLayout.LayoutParams).topMargin = dp(18)
    root.addView(box)

    // The button and cancel handlers refer to `dialog` before it is assigned below. They only run
    // after `show()`, by which time it is set.
    lateinit var dialog: Dialog
    root.addView(
        primaryButton(confirmLabel, topMargin = dp(18)) {
            // The field may hold fewer than four digits here, and the length filter keeps it at
            // six or fewer.
            val pin = box.text.toString()
            // A short PIN only shows a toast, and the sheet stays open for another try.
            if (pin.length < 4) {
                Toast.makeText(this, "Use 4 to 6 digits.", Toast.LENGTH_SHORT).show()
            } else {
                dialog.dismiss()
                onPin(pin)
            }
        }
    )
    root.addView(
        TextView(this).apply {
            text = "Cancel"
            textSize = 15f
            gravity = android.view.Gravity.CENTER
            typeface = MEDIUM
            setTextColor(muted)
            setPadding(dp(16), dp(14), dp(16), dp(4))
            layoutParams = params(topMargin = dp(6))
            isClickable = true
            setOnClickListener { dialog.dismiss() }
        }
    )
    // The dialog must be assigned before `show()`, or the handlers above would hit an
    // uninitialised `lateinit`.
    dialog = sheetFrame(true, root)
    // Opens the keyboard and resizes the sheet around it, so the field and button stay visible.
    dialog.window?.setSoftInputMode(
        android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    )
    dialog.show()
    // Focus is requested after `show()` so that the visible soft-input mode brings the keyboard up
    // on the PIN field.
    box.requestFocus()
}

/**
 * Asks for the PIN twice and saves it with "set_pin". `then` receives the new PIN only after the
 * server reports success.
 */
fun MainActivity.createPinFlow(then: (String) -> Unit) {
    // The second sheet is opened from the first one's callback, which runs after the first sheet
    // has dismissed itself.
    showPinSheet(
        "Create a PIN",
        "Choose 4 to 6 digits. You will enter it each time money leaves your wallet.",
        "Next",
    ) { first ->
        showPinSheet("Confirm your PIN", "Type the same PIN once more.", "Save PIN") { second ->
            if (first != second) {
                // A mismatch ends the flow with an error sheet; neither PIN sheet is reopened.
                showError("The two PINs did not match. Try again.")
            } else {
                // The confirmed PIN is the one sent, and `then` gets that same value. A caller
                // such as `withPin` can therefore continue its own action straight after setup.
                gatewayCall("set_pin", "pin" to second, loader = "Saving your PIN…") { reply ->
                    if (reply.ok) then(second) else showError(reply.error ?: "Could not save the PIN.")
                }
            }
        }
    }
}

/**
 * Choosing "change" on an account without a PIN falls through to creating one.
 */
fun MainActivity.changePinFlow() {
    val gate = ui.gateway
    // Unlike creation, the new PIN is entered once with no confirming sheet, and the server checks
    // the old one.
    if (gate?.pinSet == true) {
        showPinSheet("Current PIN", "Enter the PIN you use now.", "Next") { old ->
            showPinSheet("New PIN", "Choose 4 to 6 digits.", "Next") { new ->
                gatewayCall("change_pin", "old" to old, "new" to new, loader = "Saving…") { reply ->
                    if (reply.ok) {
                        toast("PIN changed")
                    } else {
                        showError(reply.error ?: "Could not change the PIN.")
                    }
                }
            }
        }
    } else {
        // After a new PIN is saved, the screen is redrawn to reflect the new PIN state.
        createPinFlow { render() }
    }
}

/** Run [then] with the wallet PIN, creating one first if none is set. */
fun MainActivity.withPin(reason: String, then: (String) -> Unit) {
    // Does nothing until the gateway has loaded, because `pinSet` is unknown before then.
    val gate = ui.gateway ?: return
    // The `reason` text becomes the PIN sheet's message, so the user sees which action they are
    // approving.
    if (gate.pinSet) {
        showPinSheet("Enter your PIN", reason, "Confirm") { then(it) }
    } else {
        // A user without a PIN creates one, and the pending action then runs with that new PIN,
        // with no extra prompt.
        createPinFlow(then)
    }
}

// ───────────────────────────────────────────────────────────── rows ──

private fun MainActivity.txRow(tx: Tx): LinearLayout {
    // "failed" and "expired" share the cross badge and muted amount. "pending" and "processing"
    // share the clock. Any other status uses the direction arrow.
    val failed = tx.status == "failed" || tx.status == "expired"
    val pending = tx.status == "pending" || tx.status == "processing"
    val row = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = android.view.Gravity.CENTER_VERTICAL
        setPadding(0, dp(12), 0, dp(12))
        layoutParams = params()
    }
    row.addView(
        when {
            failed -> badge(R.drawable.lu_x, danger, softDanger, 42, 20, 15)
            pending -> badge(R.drawable.lu_clock, amber, softAmber, 42, 20, 15)
            tx.incoming -> badge(R.drawable.lu_arrow_down_left, green, softGreen, 42, 20, 15)
            else -> badge(R.drawable.lu_arrow_up_right, strong, softNavy, 42, 20, 15)
        }
    )
    val side = growing(12, 8)
    // A blank title falls back to "Unknown", and each text line is capped at one line.
    side.addView(text(tx.title.ifBlank { "Unknown" }, 15f, ink, true).apply { maxLines = 1 })
    // Builds the subtitle, status and time, joined by " · ". Blank parts are dropped, and the
    // status label is left out for "succeeded", so a settled row shows only subtitle and time.
    side.addView(
        text(
            listOfNotNull(
                tx.subtitle.ifBlank { null },
                if (tx.status != "succeeded") Models.statusLabel(tx.status) else null,
                timeText(tx.at).ifBlank { null },
            ).joinToString(" · "),
            12f,
            muted,
            topMargin = dp(2),
        ).apply { maxLines = 1 }
    )
    row.addView(side)
    // Shows the wallet effect rather than the gross amount. An incoming 100.00 with a 3.00 fee
    // shows "+97.00"; an outgoing 50.00 with a 1.00 fee shows "-51.00".
    val amount = if (tx.incoming) tx.amount - tx.fee else tx.amount + tx.fee
    row.addView(
        fixedText(
            ((if (tx.incoming) "+" else "-") + Remote.money(amount)),
            15f,
            if (failed) muted else if (tx.incoming) green else ink,
            true,
        )
    )
    return row
}

// ───────────────────────────────────────────────── overview ──

fun MainActivity.gatewayScreen() {
    // Called on each `render()` while this tab is active, appending fresh views to `content` from
    // `ui.gateway`.
    content.addView(pageTitle("Gateway", "Request, send and withdraw money."))
    val gate = ui.gateway
    // With no gateway cached there are two states: the error with a retry button after a failed
    // load, or placeholder skeletons while the first load runs.
    if (gate == null) {
        if (ui.gatewayFailed) {
            content.addView(text(ui.gatewayError ?: "Could not load the gateway.", 14f, danger, true, topMargin = dp(24)))
            content.addView(smallButton("Try again") { enterGateway() }.apply {
                (layoutParams as LinearLayout.LayoutParams).topMargin = dp(12)
            })
        } else {
            content.addView(skeleton(0, 150, 24, dp(20)))
            content.addView(skeleton(0, 72, 22, dp(20)))
            content.addView(skeleton(0, 72, 22, dp(12)))
        }
        return
    }
    // A gateway that is not ready still shows balance and history. The shortcuts below refuse to
    // open the money screens in that state.
    if (!gate.ready) {
        content.addView(banner("Payments are unavailable at the moment. Please try again shortly.", amber, topMargin = dp(16)))
    }

    // One nudge while setup is outstanding.
    if (!gate.pinSet || gate.withdrawPhone == null) {
        // When both the PIN and the withdrawal number are missing, the PIN step comes first, in
        // both the subtitle and the click target.
        val nudge = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            background = rounded(softNavy, 22)
            setPadding(dp(14), dp(14), dp(14), dp(14))
            layoutParams = params(topMargin = dp(16))
            isClickable = true
            setOnClickListener {
                // Tapping switches to the setup steps at the matching step by setting `setup` to
                // its index in `steps()`, clearing `reviewing` and repainting.
                setup = steps().indexOf(if (!gate.pinSet) MainActivity.Step.PIN else MainActivity.Step.WITHDRAW)
                reviewing = false
                render()
            }
        }
        nudge.addView(badge(R.drawable.lu_shield_check, yellow, navy, 44, 22, 15))
        val label = growing(12, 8)
        label.addView(text("Finish setting up your money", 15f, strong, true))
        label.addView(text(if (!gate.pinSet) "Create your PIN to send and withdraw." else "Add the number withdrawals go to.", 12f, muted, topMargin = dp(2)))
        nudge.addView(label)
        nudge.addView(icon(R.drawable.lu_chevron_right, strong, 20))
        content.addView(nudge)
    }

    // Wallet hero.
    val onDark = Color.parseColor("#C9D6E8")
    // The hide flag lives in `config`, unlike the per-session `ui` state, and the eye button flips
    // it and repaints.
    val hidden = config.hideBalance
    val card = FrameLayout(this)
    card.background = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(Color.parseColor("#1D4376"), navy, Color.parseColor("#061427")),
    ).apply { cornerRadius = dp(24).toFloat() }
    card.layoutParams = params(topMargin = dp(18))
    // The decoration fills the whole card behind the text, drawn first in the `FrameLayout` so the
    // body sits on top.
    card.addView(HeroDecor(this).apply { layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT) })

    val heroBody = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(16), dp(18), dp(18))
    }
    val heroHead = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL }
    heroHead.addView(icon(R.drawable.lu_wallet, yellow, 16))
    heroHead.addView(text("Wallet balance", 13f, onDark, true).apply {
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(8) }
    })
    heroHead.addView(ImageView(this).apply {
        setImageResource(if (hidden) R.drawable.lu_eye_off else R.drawable.lu_eye)
        setColorFilter(onDark)
        setPadding(dp(8), dp(8), dp(8), dp(8))
        layoutParams = LinearLayout.LayoutParams(dp(36), dp(36)).apply { rightMargin = -dp(8); topMargin = -dp(6); bottomMargin = -dp(6) }
        contentDescription = if (hidden) "Show balance" else "Hide balance"
        isClickable = true
        // Stores the inverse of the value this render was built with. A quick double tap before
        // the repaint therefore sets the same value twice.
        setOnClickListener { config.hideBalance = !hidden; render() }
    })
    heroBody.addView(heroHead)

    // When hidden, a fixed mask replaces the amount and today's figures, so no number is shown.
    heroBody.addView(text(if (hidden) "GH₵ ••••••" else styledMoney(gate.wallet, onDark), 34f, Color.WHITE, true, topMargin = dp(10)))

    val pulse = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = android.view.Gravity.CENTER_VERTICAL
        background = rounded(Color.argb(36, 255, 255, 255), 14)
        setPadding(dp(10), dp(5), dp(12), dp(5))
        layoutParams = params(WRAP_CONTENT, topMargin = dp(10))
    }
    pulse.addView(icon(R.drawable.lu_trending_up, Color.parseColor("#7EE0A8"), 14))
    // The payment count is pluralised by hand: "1 payment", but "0 payments" and "2 payments".
    pulse.addView(
        text(
            if (hidden) "Today ••••" else "Today ${Remote.money(gate.todayNet)} · ${gate.todayCount} payment${if (gate.todayCount == 1) "" else "s"}",
            12f,
            Color.parseColor("#7EE0A8"),
            true,
        ).apply { layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = dp(6) } }
    )
    heroBody.addView(pulse)
    card.addView(heroBody)
    content.addView(card)

    // The guard is checked on tap against the gateway that this render captured. Screen numbers
    // 11, 12 and 13 are the request, send and withdraw screens further down.
    fun openScreen(screen: Int) {
        if (!gate.ready) {
            showSheet(R.drawable.lu_wallet, "Unavailable", "Payments are unavailable at the moment. Please try again shortly.", "OK", {})
        } else {
            go(screen)
        }
    }

    val actions = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = params(topMargin = dp(22))
    }
    actions.addView(shortcut(R.drawable.lu_arrow_down_left, "Request", green, softGreen) { openScreen(11) })
    actions.addView(shortcut(R.drawable.lu_send, "Send", strong, softNavy) { openScreen(12) })
    actions.addView(shortcut(R.drawable.lu_banknote, "Withdraw", amber, softAmber) { openScreen(13) })
    content.addView(actions)

    // Only the first three links are listed, each with a copy button. Inactive links get a muted
    // badge and an "off" suffix.
    if (gate.links.isNotEmpty()) {
        content.addView(sectionLabel("Payment links"))
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = params(topMargin = dp(4))
        }
        // A divider goes before every row but the first, so lines appear only between rows.
        gate.links.take(3).forEachIndexed { i, link ->
            if (i > 0) list.addView(rowLine())
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL; setPadding(0, dp(12), 0, dp(12)); layoutParams = params() }
            row.addView(badge(R.drawable.lu_link, if (link.active) strong else muted, softNavy, 42, 20, 15))
            val side = growing(12, 8)
            side.addView(text(link.description.ifBlank { "Payment link" }, 15f, ink, true).apply { maxLines = 1 })
            side.addView(
                text(((link.amount?.let { Remote.money(it) } ?: "Any amount") + " · ${link.paid} paid" + if (!link.active) " · off" else ""), 12f, muted, topMargin = dp(2)).apply {
                    maxLines = 1
                }
            )
            row.addView(side)
            row.addView(smallButton("Copy") { copy("Link", link.url) })
            list.addView(row)
        }
        content.addView(list)
    }

    content.addView(sectionLabel("Activity"))
    // With no transactions, a hint row replaces the list; otherwise every transaction is listed,
    // with dividers between rows.
    if (gate.transactions.isEmpty()) {
        val empty = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL; layoutParams = params(topMargin = dp(10)) }
        empty.addView(badge(R.drawable.lu_wallet, strong, softNavy, 46, 22, 16))
        val v = growing(14)
        v.addView(text("Nothing yet", 15f, ink, true))
        v.addView(text("Request your first payment and it shows up here.", 12f, muted, topMargin = dp(2)))
        empty.addView(v)
        content.addView(empty)
    } else {
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = params(topMargin = dp(4))
        }
        gate.transactions.forEachIndexed { i, tx ->
            if (i > 0) list.addView(rowLine())
            list.addView(txRow(tx))
        }
        content.addView(list)
    }
}

// ───────────────────────────────────────────────── progress (after money moves) ──

private fun trimZero(v: Double) = if (v == kotlin.math.floor(v)) v.toInt().toString() else v.toString()

/**
 * Show where a payment stands, with a button to finish and, after a failure,
 * one to try again.
 */
private fun MainActivity.progressView(
    item: Item,
    waitingTitle: String,
    waitingText: String,
    doneTitle: String,
    doneText: String,
    onFinish: () -> Unit,
    onRetry: () -> Unit,
) {
    // The view has three states: a spinner while "pending" or "processing", a check for
    // "succeeded", and a cross for any other status. The cross comes with the item's failure text
    // or a default sentence.
    content.addView(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = android.view.Gravity.CENTER_HORIZONTAL
        setPadding(0, dp(36), 0, dp(8))
        layoutParams = params()

        val pending = item.status == "pending" || item.status == "processing"
        val settled = item.status == "succeeded"
        if (pending) {
            addView(SpinnerView(this@progressView, surface, yellow).apply {
                layoutParams = LinearLayout.LayoutParams(dp(64), dp(64))
            })
        } else {
            addView(badge(
                if (settled) R.drawable.lu_check else R.drawable.lu_x,
                if (settled) green else danger,
                if (settled) softGreen else softDanger,
                72, 34, 36,
            ))
        }
        addView(text(Remote.money(item.amount), 32f, ink, true, topMargin = dp(20)).apply { gravity = android.view.Gravity.CENTER })
        addView(text(if (pending) waitingTitle else if (settled) doneTitle else "Not completed", 18f, ink, true, topMargin = dp(8)).apply { gravity = android.view.Gravity.CENTER })
        addView(text(if (pending) waitingText else if (settled) doneText else (item.failure ?: "It did not go through."), 14f, muted, topMargin = dp(6)).apply { gravity = android.view.Gravity.CENTER })
    })

    // While the payment is still pending, the button reads "Done for now", because leaving does
    // not cancel it.
    content.addView(
        primaryButton(if (item.status == "pending" || item.status == "processing") "Done for now" else "Done", topMargin = dp(28)) { onFinish() }
    )
    // Retry is offered only for "failed" and "expired". Another unsettled status shows just the
    // finish button.
    if (item.status == "failed" || item.status == "expired") {
        content.addView(
            secondaryButton("Try again", topMargin = dp(10)) { onRetry() }
        )
    }
}

// ─────────────────────────────────────────────────────────── request ──

fun MainActivity.requestScreen() {
    // The screen renders the first matching state: a request in progress or finished, then a
    // created link (in link mode only), then the entry form for the current mode.
    innerPage("Request money", "Ask a customer to pay you.")
    val gate = ui.gateway

    ui.reqItem?.let { item ->
        progressView(
            item,
            "Waiting for approval",
            "${item.phone} has a prompt on their phone. Ask them to approve it with their PIN.",
            "Payment received",
            "${Remote.money(item.amount - item.fee)} is in your wallet after the fee.",
            {
                // Finishing clears the form and takes a new key. It also increments the watch
                // token to stop any running poll, refreshes the overview data and returns.
                ui.reqItem = null
                ui.reqAmount = ""
                ui.reqPhone = ""
                ui.reqNote = ""
                // A fresh key means the next "collect" does not carry the key of the request just
                // finished.
                ui.reqKey = UiState.newKey()
                ui.watchToken += 1
                enterGateway()
                goBack()
            },
            {
                // Retrying keeps the amount, phone and note typed before. It only clears the
                // result and changes the key.
                ui.reqItem = null
                ui.reqKey = UiState.newKey()
                render()
            },
        )
        return
    }

    // A created link is shown only in link mode. Switching back to prompt mode shows the form,
    // while `reqLink` stays set for when the user returns.
    ui.reqLink?.let { link ->
        if (ui.reqMode == 1) {
            // The URL text is selectable, and Share sends the description (or "Pay") followed by
            // the URL.
            content.addView(card().apply {
                (layoutParams as LinearLayout.LayoutParams).topMargin = dp(24)
                addView(text("Your payment link", 13f, muted, true))
                addView(text(link.url, 15f, ink, true, topMargin = dp(8)).apply { setTextIsSelectable(true) })
                addView(
                    text(
                        link.amount?.let { "${Remote.money(it)} · ${link.description.ifBlank { "Payment" }}" }
                            ?: "The customer chooses the amount",
                        13f, muted, topMargin = dp(6),
                    )
                )
                addView(LinearLayout(this@requestScreen).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = params(topMargin = dp(16))
                    addView(smallButton("Copy") { copy("Link", link.url) })
                    addView(smallButton("Share") {
                        shareText("${link.description.ifBlank { "Pay" }}: ${link.url}")
                    }.apply { (layoutParams as LinearLayout.LayoutParams).leftMargin = dp(8) })
                })
            })
            // Clears amount and note but not the mode, so the link form shows again.
            content.addView(primaryButton("Make another link", topMargin = dp(20)) {
                ui.reqLink = null
                ui.reqAmount = ""
                ui.reqNote = ""
                render()
            })
            return
        }
    }

    // Switching mode clears any error and rebuilds, while the amount and note carry across both
    // forms.
    content.addView(segmented(listOf("Prompt to phone", "Payment link"), ui.reqMode) {
        ui.reqMode = it
        ui.reqError = null
        render()
    }.apply { (layoutParams as LinearLayout.LayoutParams).topMargin = dp(20) })

    // Uses 3.0 percent only when the gateway has not loaded, so the fee hint still has a rate.
    val rate = gate?.collectPercent ?: 3.0
    val fee = text("", 13f, muted, topMargin = dp(8))

    // Mode 0 sends a payment prompt to a customer's number. Any other value builds the link form.
    if (ui.reqMode == 0) {
        // The listener updates just the fee text instead of calling `render()`, so the form is not
        // rebuilt on each key.
        content.addView(labeled("Amount (GH₵)", boundField("0.00", ui.reqAmount, numeric = true) { ui.reqAmount = it; refreshRequestFee(fee, rate) }))
        content.addView(fee)
        val who = nameLabel()
        // Each edit to the number starts a name lookup through `watchNumber`, which shows the
        // result in `who`.
        content.addView(labeled("Customer's Mobile Money number", boundField("024 412 3456", ui.reqPhone, phone = true) {
            ui.reqPhone = it
            watchNumber(who, it) { ui.reqPhone }
        }))
        content.addView(who)
        content.addView(labeled("What is it for? (optional)", boundField("Order 1042", ui.reqNote) { ui.reqNote = it }))

        // Both helpers run once after building, so the saved amount and number show their fee and
        // name at once.
        refreshRequestFee(fee, rate)
        watchNumber(who, ui.reqPhone) { ui.reqPhone }

        ui.reqError?.let { content.addView(text(it, 13f, danger, true, topMargin = dp(14))) }
        // Validation fails early with one message at a time: amount first, then phone. Each error
        // is stored in `ui.reqError` and shown after the rebuild.
        content.addView(primaryButton("Send prompt", topMargin = dp(24)) {
            val amount = parseAmount(ui.reqAmount)
            val phone = cleanGhPhone(ui.reqPhone)
            when {
                amount == null -> { ui.reqError = "Enter the amount."; render() }
                phone == null -> { ui.reqError = "Enter a Ghana Mobile Money number, like 0244123456."; render() }
                else -> {
                    ui.reqError = null
                    // The "key" stays the same across taps until finish or retry replaces it.
                    gatewayCall(
                        "collect",
                        "amount" to amount, "phone" to phone, "description" to ui.reqNote, "key" to ui.reqKey,
                        loader = "Sending the prompt…",
                    ) { reply ->
                        when {
                            reply.item != null -> {
                                ui.reqItem = reply.item
                                render()
                                // The result view is drawn first, and then polling begins. Each
                                // status reply replaces `reqItem` and repaints.
                                follow(reply.item) { settled ->
                                    ui.reqItem = settled
                                    render()
                                }
                            }
                            else -> { ui.reqError = reply.error ?: "Could not send the prompt."; render() }
                        }
                    }
                }
            }
        })
    } else {
        // In link mode the amount may be left empty, in which case the customer chooses it.
        content.addView(labeled("Amount (GH₵, optional)", boundField("Leave empty to let the customer choose", ui.reqAmount, numeric = true) {
            ui.reqAmount = it
            refreshRequestFee(fee, rate)
        }))
        content.addView(fee)
        content.addView(labeled("What is it for? (optional)", boundField("Order 1042", ui.reqNote) { ui.reqNote = it }))
        refreshRequestFee(fee, rate)
        ui.reqError?.let { content.addView(text(it, 13f, danger, true, topMargin = dp(14))) }
        content.addView(primaryButton("Create link", topMargin = dp(24)) {
            val raw = ui.reqAmount.trim()
            // An empty amount is sent as null. Text that does not parse is rejected, and the
            // request is never made with a null amount in that case.
            val amount = if (raw.isEmpty()) null else parseAmount(raw)
            when {
                raw.isNotEmpty() && amount == null -> { ui.reqError = "That amount does not look right."; render() }
                else -> {
                    ui.reqError = null
                    gatewayCall(
                        "link",
                        "amount" to amount, "description" to ui.reqNote,
                        loader = "Making your link…",
                    ) { reply ->
                        if (reply.link != null) {
                            ui.reqLink = reply.link
                            render()
                        } else { ui.reqError = reply.error ?: "Could not create the link."; render() }
                    }
                }
            }
        })
    }
}

/**
 * Rewrites only the fee line, showing the rate while no valid amount is entered.
 */
private fun MainActivity.refreshRequestFee(fee: TextView, percent: Double) {
    val amount = parseAmount(ui.reqAmount)
    // For amount 200 at 3 percent, `feeOf` gives 6.00, so the line reads fee 6.00 and you receive
    // 194.00. A whole rate like 3.0 shows as "3%" through `trimZero`.
    fee.text = if (amount == null) "Fee ${trimZero(percent)}% of each payment."
    else "Fee ${Remote.money(feeOf(amount, percent))} · you receive ${Remote.money(amount - feeOf(amount, percent))}"
}

// ───────────────────────────────────────────────────────────── send ──

fun MainActivity.sendScreen() {
    // The header is drawn before the gateway check, so an unloaded gateway leaves just the header
    // on screen.
    innerPage("Send money", "Pay anyone with a Mobile Money number.")
    val gate = ui.gateway ?: return

    // A send in progress or finished takes the whole screen until finish or retry.
    ui.sendItem?.let { item ->
        progressView(
            item,
            "Sending",
            "${Remote.money(item.amount)} is on its way to ${item.phone}. This usually takes a few seconds.",
            "Money sent",
            "${item.phone} has received it.",
            {
                // Finishing also clears the typed name and the lookup marker, so the next send
                // starts empty.
                ui.sendItem = null
                ui.sendAmount = ""
                ui.sendPhone = ""
                ui.sendName = ""
                ui.sendLookedUp = ""
                ui.sendKey = UiState.newKey()
                // Incrementing the token stops the poll of this send before leaving.
                ui.watchToken += 1
                enterGateway()
                goBack()
            },
            {
                ui.sendItem = null
                ui.sendKey = UiState.newKey()
                render()
            },
        )
        return
    }

    content.addView(card().apply {
        (layoutParams as LinearLayout.LayoutParams).topMargin = dp(20)
        addView(text("Available in your wallet", 12f, muted, true))
        addView(text(Remote.money(gate.wallet), 24f, ink, true, topMargin = dp(2)))
    })

    val fee = text("", 13f, muted, topMargin = dp(8))
    // The fee line is updated in place, just like on the request screen.
    content.addView(labeled("Amount (GH₵)", boundField("0.00", ui.sendAmount, numeric = true) { ui.sendAmount = it; refreshSendFee(gate, fee) }))
    content.addView(fee)

    val who = nameLabel()
    content.addView(labeled("Mobile Money number", boundField("024 412 3456", ui.sendPhone, phone = true) {
        ui.sendPhone = it
        watchNumber(who, it) { ui.sendPhone }
    }))
    content.addView(who)
    content.addView(labeled("Name (optional)", boundField("Who is it for?", ui.sendName) { ui.sendName = it }))

    refreshSendFee(gate, fee)
    watchNumber(who, ui.sendPhone) { ui.sendPhone }

    ui.sendError?.let { content.addView(text(it, 13f, danger, true, topMargin = dp(14))) }
    // Checks amount, phone and then the balance before showing a confirmation sheet. Money moves
    // only after that sheet and the PIN.
    content.addView(primaryButton("Continue", topMargin = dp(24)) {
        val amount = parseAmount(ui.sendAmount)
        val phone = cleanGhPhone(ui.sendPhone)
        when {
            amount == null -> { ui.sendError = "Enter the amount."; render() }
            phone == null -> { ui.sendError = "Enter a Ghana Mobile Money number, like 0244123456."; render() }
            else -> {
                // Sending adds the flat fee as well as the percentage. At 1 percent with 0.50
                // flat, sending 100 costs 1.50 and takes 101.50 from the wallet.
                val f = feeOf(amount, gate.payoutPercent, gate.payoutFlat)
                // The 0.004 margin lets a total match the balance despite floating-point error,
                // since it is less than half of the smallest unit shown.
                if (amount + f > gate.wallet + 0.004) {
                    ui.sendError = "Your wallet has ${Remote.money(gate.wallet)}. You need ${Remote.money(amount + f)}."
                    render()
                } else {
                    ui.sendError = null
                    // The confirmation names the recipient by typed name, then a cached lookup,
                    // then the number itself.
                    val who = ui.sendName.ifBlank { ui.names[phone] ?: "" }.ifBlank { phone }
                    // "Continue" opens the PIN step. The "transfer" call then runs with the PIN
                    // and the current send key.
                    showSheet(
                        R.drawable.lu_send,
                        "Send ${Remote.money(amount)}?",
                        "To $who · $phone (${networkLabel(networkOfPhone(phone))}). " +
                            (if (f > 0) "Fee ${Remote.money(f)}. " else "") +
                            "${Remote.money(amount + f)} leaves your wallet.",
                        "Continue",
                        { withPin("Confirm sending ${Remote.money(amount)} to $phone.") { pin ->
                            gatewayCall(
                                "transfer", "amount" to amount, "phone" to phone,
                                "name" to (ui.sendName.ifBlank { ui.names[phone] ?: "" }),
                                "pin" to pin, "key" to ui.sendKey,
                                loader = "Sending…",
                                redraw = false,
                            ) { reply ->
                                when {
                                    reply.item != null -> {
                                        ui.sendItem = reply.item
                                        render()
                                        follow(reply.item) { now -> ui.sendItem = now; render() }
                                    }
                                    else -> { ui.sendError = reply.error ?: "Could not send."; render() }
                                }
                            }
                        } },
                        secondary = "Cancel",
                    )
                }
            }
        }
    })
}

/**
 * With no valid amount, shows the daily limit; with one, shows the fee and the total debit.
 */
private fun MainActivity.refreshSendFee(gate: Gateway, fee: TextView) {
    val amount = parseAmount(ui.sendAmount)
    // The charge is 0.0 only when no amount is entered, or when percent and flat round to nothing.
    val charge = if (amount == null) 0.0 else feeOf(amount, gate.payoutPercent, gate.payoutFlat)
    fee.text = when {
        amount == null -> "Up to ${Remote.money(gate.dailyLimit)} a day."
        charge > 0 -> "Fee ${Remote.money(charge)} · ${Remote.money(amount + charge)} leaves your wallet"
        else -> "No fee · ${Remote.money(amount)} leaves your wallet"
    }
}

// ───────────────────────────────────────────────────────── withdraw ──

fun MainActivity.withdrawScreen() {
    // Shows the stored-number form unless no number is saved or the user chose to change it; in
    // those cases it shows the number editor.
    innerPage("Withdraw", "Move money from your wallet to your own number.")
    // Like the send screen, this draws only the header until the gateway has loaded.
    val gate = ui.gateway ?: return

    // A withdrawal in progress or finished replaces the form, just as on the other two screens.
    ui.wdItem?.let { item ->
        progressView(
            item,
            "On its way",
            "${Remote.money(item.amount)} is being sent to ${item.phone}.",
            "Withdrawal sent",
            "${item.phone} has received it.",
            {
                ui.wdItem = null
                ui.wdAmount = ""
                ui.wdKey = UiState.newKey()
                ui.watchToken += 1
                enterGateway()
                goBack()
            },
            {
                ui.wdItem = null
                ui.wdKey = UiState.newKey()
                render()
            },
        )
        return
    }

    content.addView(card().apply {
        (layoutParams as LinearLayout.LayoutParams).topMargin = dp(20)
        addView(text("Available in your wallet", 12f, muted, true))
        addView(text(Remote.money(gate.wallet), 24f, ink, true, topMargin = dp(2)))
    })

    val home = gate.withdrawPhone
    // Amount entry needs a saved withdrawal number. `wdEditing` lets the user replace one that
    // exists.
    if (home != null && !ui.wdEditing) {
        content.addView(sectionLabel("Sending to"))
        content.addView(card().apply {
            addView(text(home, 20f, ink, true).apply { typeface = Typeface.MONOSPACE })
            addView(text(listOfNotNull(networkLabel(gate.withdrawNetwork).ifBlank { null }, gate.withdrawName).joinToString(" · "), 13f, muted, topMargin = dp(4)))
            addView(smallButton("Change number") { ui.wdEditing = true; render() }.apply {
                (layoutParams as LinearLayout.LayoutParams).topMargin = dp(12)
            })
        })

        val fee = text("", 13f, muted, topMargin = dp(8))
        // The field is kept in a variable so "Withdraw everything" can write into it directly.
        val amount = boundField("0.00", ui.wdAmount, numeric = true) {
            ui.wdAmount = it
            refreshWithdrawFee(gate, fee)
        }
        content.addView(labeled("Amount (GH₵)", amount))
        content.addView(smallButton("Withdraw everything") {
            // Removes the percentage from the balance. With wallet 103 at 3 percent, 103 / 1.03 =
            // 100, so f = 3.
            val f = if (gate.payoutPercent > 0) gate.wallet - gate.wallet / (1 + gate.payoutPercent / 100) else 0.0
            // Subtracts the flat fee and rounds down to whole pesewas. With wallet 103, f = 3 and
            // no flat fee, the amount is 100.00, whose fee of 3.00 uses the whole balance.
            val all = kotlin.math.floor((gate.wallet - f - gate.payoutFlat) * 100) / 100
            // A balance too small to cover fees gives zero or less, and the field is left as it
            // is.
            if (all > 0) {
                ui.wdAmount = all.toString()
                amount.setText(ui.wdAmount)
                refreshWithdrawFee(gate, fee)
            }
        }.apply { (layoutParams as LinearLayout.LayoutParams).topMargin = dp(10) })
        content.addView(fee)

        refreshWithdrawFee(gate, fee)
        ui.wdError?.let { content.addView(text(it, 13f, danger, true, topMargin = dp(14))) }
        // Checks, in order: the amount is valid, it meets `minWithdraw`, and amount plus fee fits
        // the wallet with the same 0.004 margin as sending.
        content.addView(primaryButton("Withdraw", topMargin = dp(24)) {
            val value = parseAmount(ui.wdAmount)
            when {
                value == null -> { ui.wdError = "Enter the amount."; render() }
                value < gate.minWithdraw -> { ui.wdError = "The smallest withdrawal is ${Remote.money(gate.minWithdraw)}."; render() }
                else -> {
                    val f = feeOf(value, gate.payoutPercent, gate.payoutFlat)
                    if (value + f > gate.wallet + 0.004) {
                        ui.wdError = "Your wallet has ${Remote.money(gate.wallet)}. You need ${Remote.money(value + f)}."
                        render()
                    } else {
                        ui.wdError = null
                        // The confirmation names the saved number and network. Its "Continue" asks
                        // for the PIN before calling "withdraw_stored" with the current key.
                        showSheet(
                            R.drawable.lu_banknote,
                            "Withdraw ${Remote.money(value)}?",
                            "To $home (${networkLabel(gate.withdrawNetwork)}). " +
                                (if (f > 0) "Fee ${Remote.money(f)}. " else "") +
                                "${Remote.money(value + f)} leaves your wallet.",
                            "Continue",
                            { withPin("Confirm withdrawing ${Remote.money(value)}.") { pin ->
                                gatewayCall(
                                    "withdraw_stored",
                                    "amount" to value, "pin" to pin, "key" to ui.wdKey,
                                    loader = "Sending it to your number…",
                                    redraw = false,
                                ) { reply ->
                                    when {
                                        reply.item != null -> {
                                            ui.wdItem = reply.item
                                            render()
                                            follow(reply.item) { now -> ui.wdItem = now; render() }
                                        }
                                        else -> { ui.wdError = reply.error ?: "Could not withdraw."; render() }
                                    }
                                }
                            } },
                            secondary = "Cancel",
                        )
                    }
                }
            }
        })
        return
    }

    // Editing the withdrawal number — requires the PIN.
    content.addView(sectionLabel(if (home == null) "Where should we send it?" else "Change your number"))
    // The editor is shown both for the first number and for a change. Lookups go through the same
    // `watchNumber` cache.
    val who = nameLabel()
    content.addView(labeled("Mobile Money number", boundField("024 412 3456", ui.wdPhone, phone = true) {
        ui.wdPhone = it
        watchNumber(who, it) { ui.wdPhone }
    }, top = 12))
    content.addView(who)

    ui.wdError?.let { content.addView(text(it, 13f, danger, true, topMargin = dp(14))) }
    // Saving a number always requires the PIN, which `withPin` creates first when none is set.
    content.addView(primaryButton("Save number", topMargin = dp(24)) {
        val phone = cleanGhPhone(ui.wdPhone)
        when {
            phone == null -> { ui.wdError = "Enter a Ghana Mobile Money number, like 0244123456."; render() }
            else -> {
                ui.wdError = null
                // Success is judged by a gateway in the reply. `gatewayCall` has already cached
                // that gateway, so the rebuild shows the new saved number.
                withPin("Confirm your withdrawal number $phone.") { pin ->
                    gatewayCall("set_withdraw_number", "phone" to phone, "pin" to pin, loader = "Saving…") { reply ->
                        when {
                            reply.gateway != null -> { ui.wdEditing = false; render(); toast("Withdrawal number saved") }
                            // Only the exact reason "Wrong PIN" triggers one more attempt, with
                            // the error sheet shown together with a new PIN sheet.
                            reply.error == "Wrong PIN" -> {
                                showError("That PIN is not right.")
                                // The second attempt has no retry of its own; any failure there
                                // ends in `wdError`.
                                withPin("Confirm your withdrawal number $phone.") { p2 ->
                                    gatewayCall("set_withdraw_number", "phone" to phone, "pin" to p2, loader = "Saving…") { r2 ->
                                        when {
                                            r2.gateway != null -> { ui.wdEditing = false; render(); toast("Withdrawal number saved") }
                                            else -> { ui.wdError = r2.error ?: "Could not save."; render() }
                                        }
                                    }
                                }
                            }
                            else -> { ui.wdError = reply.error ?: "Could not save."; render() }
                        }
                    }
                }
            }
        }
    })
    // Cancel appears only when a number is already saved, because otherwise there is nothing to
    // return to.
    if (home != null) {
        content.addView(secondaryButton("Cancel", topMargin = dp(10)) {
            ui.wdEditing = false
            // Opened from settings, so return there.
            if (ui.wdFromSettings) {
                ui.wdFromSettings = false
                goBack()
            } else render()
        })
    }
}

/**
 * Same pattern as the send fee line, except that with no amount it states the minimum withdrawal.
 */
private fun MainActivity.refreshWithdrawFee(gate: Gateway, fee: TextView) {
    val amount = parseAmount(ui.wdAmount)
    val charge = if (amount == null) 0.0 else feeOf(amount, gate.payoutPercent, gate.payoutFlat)
    fee.text = when {
        // Shows the minimum withdrawal while no valid amount is entered.
        amount == null -> "The smallest withdrawal is ${Remote.money(gate.minWithdraw)}."
        charge > 0 -> "Fee ${Remote.money(charge)} · ${Remote.money(amount + charge)} leaves your wallet"
        else -> "No fee · ${Remote.money(amount)} leaves your wallet"
    }
}
