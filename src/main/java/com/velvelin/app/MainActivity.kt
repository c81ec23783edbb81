/*
 * Runs the whole app as one activity that rebuilds its screen in code. All state lives in fields:
 * the pairing flags in config, form input in ui, the wizard index, the drawer flag, and the tab
 * number with its back stack. Each change ends in render, which empties the scrolling column and
 * picks one screen builder from that state. go and goBack move between tabs, and nextStep drives
 * the setup wizard. The link screen waits on the network in a worker thread and comes back through
 * runOnUiThread, and the helper builders turn the palette and dp sizes into styled views.
 */
package com.velvelin.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Typeface that text and button use for bold labels.
 */
val MEDIUM: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

/** Disc colours for initials; the same name always picks the same one. */
val HUES = intArrayOf(
    Color.parseColor("#1B3354"), Color.parseColor("#0F8A8A"), Color.parseColor("#0F9D58"),
    Color.parseColor("#B26A00"), Color.parseColor("#7B3FA0"), Color.parseColor("#C2410C"),
)

/** The first letters of the first and last words, "?" for a blank name. */
fun initialsOf(name: String): String {
    // Trimming first and dropping empty pieces leaves a blank or whitespace-only name with no
    // words, since splitting an empty string gives one empty piece.
    val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return "?"
    // Example: "  red  fox jumps " gives the words red, fox and jumps, and returns "RJ"; the
    // single word "red" gives "R".
    return (words.first().take(1) + if (words.size > 1) words.last().take(1) else "").uppercase()
}

class MainActivity : Activity() {

    /**
     * Declaration order is the wizard order: steps() lists these values, setup indexes them, and
     * the when blocks in renderSetup branch on each one.
     */
    enum class Step { WELCOME, ALERTS, BATTERY, PIN, WITHDRAW, DONE }

    /**
     * Both are set at the top of onCreate before anything draws; render and pageTitle read config,
     * so touching either one earlier throws.
     */
    lateinit var ui: UiState
    lateinit var config: Config
    /**
     * The single column inside the ScrollView; render removes its children, and each screen
     * builder adds its own.
     */
    lateinit var content: LinearLayout
    val handler = Handler(Looper.getMainLooper())

    /** The screen shown; the numbers are the ones the screens' code goes to. */
    var tab = 1
    /**
     * While true, render shows the menu in place of the tab; go and the system Back clear it.
     */
    var drawerOpen = false
    /** Index into steps() while the setup wizard shows, else -1. */
    var setup = -1
    /**
     * Set when the user steps back in the wizard; while it is true, nextStep moves one step at a
     * time instead of skipping steps that are already done.
     */
    var reviewing = false
    /**
     * Stack of earlier tab numbers: go pushes the current tab unless the target is a root, and
     * goBack pops the latest.
     */
    private val history = ArrayList<Int>()

    /**
     * Palette shared by the view helpers here and by showLoader and skeleton.
     */
    val paper = Color.WHITE
    val surface = Color.parseColor("#F2F5FA")
    val line = Color.parseColor("#E3E8F0")
    val ink = Color.parseColor("#0E1A2B")
    val muted = Color.parseColor("#5B6B80")
    val strong = Color.parseColor("#1B3354")
    val navy = Color.parseColor("#0B1F3A")
    val softNavy = Color.parseColor("#E6EDF7")
    val yellow = Color.parseColor("#FFC83D")
    val green = Color.parseColor("#0F9D58")
    val softGreen = Color.parseColor("#E3F5EC")
    val danger = Color.parseColor("#D93025")
    val softDanger = Color.parseColor("#FCE8E6")
    val amber = Color.parseColor("#B26A00")
    val softAmber = Color.parseColor("#FFF4D6")

    /**
     * Builds the scrolling root once. A paired phone starts alerts and enters the saved tab as a
     * root; any other phone gets the link screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = UiState()
        config = Config(this)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(32))
        }
        // isFillViewport stretches the column to the window height when a screen is shorter than
        // the window.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(paper)
            isFillViewport = true
            addView(content)
        })
        if (config.paired && !config.removed) {
            startAlerts()
            // With root true, go clears history and runs the tab's entry hooks before drawing, so
            // the first screen loads as if picked from the menu.
            go(tab, true)
        } else render()
    }

    fun steps(): List<Step> = Step.values().toList()

    /**
     * The first matching case wins. An unpaired or removed phone always gets the link screen;
     * after that come the wizard, then the menu, then the tab. A tab number not listed leaves the
     * column empty.
     */
    fun render() {
        content.removeAllViews()
        when {
            !config.paired || config.removed -> linkScreen()
            // setup is -1 outside the wizard, which lies outside indices 0 to 5, so this case is
            // skipped.
            setup in steps().indices -> renderSetup()
            drawerOpen -> menuScreen()
            tab == 1 -> homeScreen()
            tab == 10 -> gatewayScreen()
            tab == 11 -> requestScreen()
            tab == 12 -> sendScreen()
            tab == 13 -> withdrawScreen()
            tab == 2 -> settingsScreen()
            tab == 3 -> chatScreen()
            tab == 4 -> convoScreen()
            tab == 5 -> teamScreen()
            tab == 6 -> chatSetupScreen()
            tab == 19 -> automationsScreen()
            tab == 20 -> automationEditor()
        }
    }

    /** Show [screen]; a [root] screen is a section of the menu, so Back leaves the app from it. */
    fun go(screen: Int, root: Boolean = false) {
        // Example: from Home (1), go(10) pushes 1 and go(11) pushes 10; two Backs then return to
        // 10 and then to 1.
        if (root) history.clear() else history.add(tab)
        tab = screen
        drawerOpen = false
        // Screens 10 and 2 both need enterGateway. Screen 2 also runs loadSettings, and screens 3
        // and 5 load their data before the first draw.
        if (screen == 10 || screen == 2) enterGateway()
        if (screen == 1) enterHome()
        if (screen == 2) loadSettings()
        if (screen == 3) loadChat(this, true) else if (screen == 5) loadTeam(this)
        render()
    }

    fun goBack() {
        // Only the tab changes before the redraw; the entry hooks that go runs are not repeated.
        // An empty stack just redraws the current tab.
        if (history.isNotEmpty()) tab = history.removeAt(history.lastIndex)
        render()
    }

    @Deprecated("Still called for the system Back below targetSdk 36")
    override fun onBackPressed() {
        // Order matters: an open menu closes first, then the wizard steps back from any step after
        // the first, then the tab stack pops. Only when none of these applies does the default
        // Back leave.
        when {
            drawerOpen -> { drawerOpen = false; render() }
            // reviewing stops nextStep from skipping past the step just revisited.
            setup > 0 -> { setup--; reviewing = true; render() }
            history.isNotEmpty() -> goBack()
            else -> super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        Push.catchUp(this)
        // On return from system settings, the wizard redraws so that stepDone re-reads the
        // notification and battery state.
        if (setup in steps().indices) render()
    }

    fun askForNotifications() {
        // The notification permission is requested only from API 33 up; below that nothing is
        // asked and nothing redraws. Request code 1 is handled in onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Code 2 goes to micAnswered with whether the first result was granted. Every other code,
        // including 1 from askForNotifications, just redraws so the alerts step re-checks.
        if (requestCode == 2) micAnswered(grantResults.firstOrNull() == android.content.pm.PackageManager.PERMISSION_GRANTED)
        else render()
    }

    // ─────────────────────────────────────────────────────────── link phone ──

    private fun linkScreen() {
        content.addView(pageTitle("Link this phone", "Type the code from the website, or the one a teammate gave you."))
        content.addView(labeled("Link code", boundField("1234 5678", ui.linkCode, numeric = true) { ui.linkCode = it }))
        ui.linkError?.let { content.addView(text(it, 13f, danger, true, topMargin = dp(14))) }
        content.addView(primaryButton("Link phone", topMargin = dp(24)) {
            // Spaces and punctuation are dropped, so "1234 5678" is sent as "12345678".
            val code = ui.linkCode.filter { it.isLetterOrDigit() }
            val progress = showLoader("Linking…")
            // The request runs off the main thread. The loader is dismissed, and all state
            // changed, only inside runOnUiThread.
            Thread {
                val reply = Remote.call(config, "/api/device/pair", arrayOf("code" to code))
                runOnUiThread {
                    progress.dismiss()
                    // A successful reply stores a null error, which clears any message left from
                    // an earlier attempt.
                    ui.linkError = reply.error
                    if (reply.error == null) {
                        ui.linkCode = ""
                        config.paired = true
                        config.removed = false
                        startAlerts()
                        // startSetup sets setup to 0 before go draws. render checks setup before
                        // the tab, so it shows the wizard's first step rather than Home.
                        startSetup()
                        go(1, true)
                    } else render()
                }
            }.start()
        })
    }

    /** Alerts come by push once it is live; until then LiveService brings them. */
    private fun startAlerts() {
        Push.start(this)
        // pushActive is checked once, here; LiveService starts only while push is not yet active.
        if (!config.pushActive) LiveService.start(this)
    }

    // ───────────────────────────────────────────────────────── setup wizard ──

    /** Starts the setup wizard at its first step. */
    private fun startSetup() {
        // Starting at 0 with reviewing off lets later nextStep calls skip steps that are already
        // satisfied.
        setup = 0
        reviewing = false
        enterGateway()
    }

    /** Whether [step] needs nothing more from the user. */
    private fun stepDone(step: Step): Boolean = when (step) {
        // Checked live on each render and each nextStep. WELCOME and DONE fall to false, so they
        // are never skipped.
        Step.ALERTS -> alertsAllowed()
        Step.BATTERY -> (getSystemService(POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(packageName)
        // With no gateway loaded, PIN and WITHDRAW count as not done.
        Step.PIN -> ui.gateway?.pinSet == true
        Step.WITHDRAW -> ui.gateway?.withdrawPhone != null
        else -> false
    }

    /** Goes on; unless the user is reviewing, a step already satisfied is passed. After the last, Home. */
    private fun nextStep() {
        // The do-while always advances at least once. Example: at WELCOME, with alerts allowed and
        // the battery exemption granted but no PIN, setup goes to 1, then 2, and stops at 3. DONE
        // is always false in stepDone, so the loop always stops on it.
        do setup++ while (!reviewing && setup < steps().size && stepDone(steps()[setup]))
        // Only leaving DONE goes past the end; the wizard then closes, and Home opens with history
        // cleared.
        if (setup < steps().size) render() else {
            setup = -1
            go(1, true)
        }
    }

    private fun renderSetup() {
        val step = steps()[setup]
        // This Back does what the system Back does in the wizard, and it is not shown on the first
        // step.
        if (setup > 0) content.addView(smallButton("‹ Back") { setup--; reviewing = true; render() })
        content.addView(text("Step ${setup + 1} of ${steps().size}", 13f, muted, true, dp(16)))
        // PIN and WITHDRAW have no picture.
        val scene = when (step) {
            Step.WELCOME -> IllustrationView.Scene.WELCOME
            Step.ALERTS -> IllustrationView.Scene.SMS
            Step.BATTERY -> IllustrationView.Scene.BATTERY
            Step.DONE -> IllustrationView.Scene.DONE
            else -> null
        }
        scene?.let { content.addView(IllustrationView(this, it).apply { layoutParams = params(topMargin = dp(12)) }) }
        // This when has no else, so every Step must have a title and text here.
        val (title, words) = when (step) {
            Step.WELCOME -> "Welcome" to "Get paid by Mobile Money, answer your website's chat and post to WhatsApp, all from this phone."
            Step.ALERTS -> "Allow alerts" to "Know the moment money arrives or a customer writes."
            Step.BATTERY -> "Keep it running" to "Leave the app out of battery saving, so alerts and automations run on time."
            Step.PIN -> "Create your PIN" to "You enter it each time money leaves your wallet."
            Step.WITHDRAW -> "Your withdrawal number" to "The Mobile Money number your withdrawals go to."
            Step.DONE -> "You're all set" to "Your payments, chat and automations are ready."
        }
        content.addView(text(title, 26f, ink, true, dp(16)))
        content.addView(text(words, 15f, muted, topMargin = dp(8)))
        val gate = ui.gateway
        // WELCOME and DONE only advance. Any other step that is already done shows a green note in
        // place of its action, so the action button disappears once stepDone turns true.
        when {
            step == Step.WELCOME -> content.addView(primaryButton("Get started", dp(24)) { nextStep() })
            step == Step.DONE -> content.addView(primaryButton("Go to Home", dp(24)) { nextStep() })
            stepDone(step) -> content.addView(banner(
                if (step == Step.WITHDRAW) "Withdrawals go to ${gate?.withdrawPhone}." else "Done.", green, dp(20)))
            step == Step.ALERTS -> content.addView(primaryButton("Allow alerts", dp(24)) { askForNotifications() })
            step == Step.BATTERY -> content.addView(primaryButton("Allow", dp(24)) {
                runCatching {
                    // Any exception from startActivity, such as no screen handling the request, is
                    // swallowed, and the button then does nothing.
                    startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
                }
            })
            // The callback redraws once the PIN flow calls it, so the step re-checks pinSet.
            step == Step.PIN -> content.addView(primaryButton("Create PIN", dp(24)) { createPinFlow(RenderSetupPinRedrawLambda(this)) })
            else -> {
                val who = nameLabel()
                // Each edit is stored in ui.wdPhone so the number survives redraws, and it is
                // passed to watchNumber together with the label who.
                content.addView(labeled("Mobile Money number", boundField("024 412 3456", ui.wdPhone, phone = true) {
                    ui.wdPhone = it
                    watchNumber(who, it, RenderSetupPhoneLambda(this))
                }))
                content.addView(who)
                // Runs once for the text already held, because the field's callback fires only on
                // edits.
                watchNumber(who, ui.wdPhone, RenderSetupPhoneLambda(this))
                content.addView(primaryButton("Save number", dp(24)) {
                    val phone = cleanGhPhone(ui.wdPhone)
                    // Checked in order: an invalid number stops with an error; with no PIN, the
                    // PIN flow starts and nothing is saved; otherwise withPin asks for the PIN
                    // before the number is sent.
                    when {
                        phone == null -> showError("Enter a Ghana Mobile Money number, like 0244123456.")
                        gate?.pinSet != true -> RenderSetupCreatePinLambda(this)()
                        else -> withPin("Confirm your withdrawal number $phone.", RenderSetupSaveNumberLambda(this, phone))
                    }
                })
            }
        }
        // Every step with an action gets Next when it is done and Not now otherwise; both call
        // nextStep, so a skipped step still moves on.
        if (step != Step.WELCOME && step != Step.DONE) {
            content.addView(if (stepDone(step)) primaryButton("Next", dp(16)) { nextStep() }
                else secondaryButton("Not now", dp(12)) { nextStep() })
        }
    }

    private fun menuScreen() {
        content.addView(pageTitle("Menu", "Where to go."))
        // Each entry opens its tab as a root, which clears history, and the tab already showing is
        // tinted.
        listOf(1 to "Home", 10 to "Gateway", 3 to "Chat", 5 to "Team", 19 to "Automations", 2 to "Settings").forEach { (screen, label) ->
            content.addView(text(label, 18f, if (screen == tab) strong else ink, true, dp(12)).apply {
                background = rounded(if (screen == tab) softNavy else surface, 16)
                setPadding(dp(18), dp(16), dp(18), dp(16))
                setOnClickListener { go(screen, true) }
            })
        }
    }

    // ────────────────────────────────────────────────────────────── helpers ──

    fun dp(value: Int): Int = Math.round(value * resources.displayMetrics.density)

    fun params(width: Int = MATCH_PARENT, topMargin: Int = 0) =
        LinearLayout.LayoutParams(width, WRAP_CONTENT).apply { this.topMargin = topMargin }

    fun rounded(color: Int, radiusDp: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radiusDp).toFloat()
    }

    /**
     * topMargin is in pixels, so callers pass dp values; bold text uses MEDIUM.
     */
    fun text(value: CharSequence, size: Float, color: Int, bold: Boolean = false, topMargin: Int = 0) =
        TextView(this).apply {
            text = value
            textSize = size
            setTextColor(color)
            if (bold) typeface = MEDIUM
            layoutParams = params(topMargin = topMargin)
        }

    /** Text that takes only its own width in a row. */
    fun fixedText(value: CharSequence, size: Float, color: Int, bold: Boolean = false) =
        text(value, size, color, bold).apply { layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT) }

    fun field(hint: String) = EditText(this).apply {
        this.hint = hint
        textSize = 16f
        setTextColor(ink)
        setHintTextColor(muted)
        background = rounded(surface, 16)
        setPadding(dp(16), dp(14), dp(16), dp(14))
        layoutParams = params()
    }

    /**
     * A TextView made clickable with a rounded pill background; the primary, secondary and small
     * buttons restyle it.
     */
    private fun button(label: String, color: Int, bg: Int, onClick: () -> Unit) = TextView(this).apply {
        text = label
        textSize = 16f
        gravity = Gravity.CENTER
        typeface = MEDIUM
        setTextColor(color)
        background = rounded(bg, 28)
        setPadding(dp(16), dp(16), dp(16), dp(16))
        isClickable = true
        setOnClickListener { onClick() }
    }

    /**
     * Navy text on yellow; secondaryButton uses the strong on soft navy pair.
     */
    fun primaryButton(label: String, topMargin: Int = 0, onClick: () -> Unit) =
        button(label, navy, yellow, onClick).apply { layoutParams = params(topMargin = topMargin) }

    fun secondaryButton(label: String, topMargin: Int = 0, onClick: () -> Unit) =
        button(label, strong, softNavy, onClick).apply { layoutParams = params(topMargin = topMargin) }

    fun smallButton(label: String, onClick: () -> Unit) = button(label, strong, softNavy, onClick).apply {
        textSize = 13f
        setPadding(dp(14), dp(8), dp(14), dp(8))
        layoutParams = params(WRAP_CONTENT)
    }

    fun icon(res: Int, tint: Int, sizeDp: Int) = ImageView(this).apply {
        setImageResource(res)
        setColorFilter(tint)
        layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
    }

    /**
     * A rounded square of sizeDp that holds the icon centred at iconDp.
     */
    fun badge(res: Int, tint: Int, bg: Int, sizeDp: Int, iconDp: Int, radiusDp: Int) = FrameLayout(this).apply {
        background = rounded(bg, radiusDp)
        layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
        addView(icon(res, tint, iconDp).apply {
            layoutParams = FrameLayout.LayoutParams(dp(iconDp), dp(iconDp), Gravity.CENTER)
        })
    }

    /** A column that takes the width left in a row, with margins in dp. */
    fun growing(left: Int = 0, right: Int = 0) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
            leftMargin = dp(left)
            rightMargin = dp(right)
        }
    }

    fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(surface, 22)
        setPadding(dp(18), dp(16), dp(18), dp(16))
        layoutParams = params()
    }

    /**
     * A divider one pixel high at any screen density.
     */
    fun rowLine() = View(this).apply {
        setBackgroundColor(line)
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1)
    }

    fun sectionLabel(label: String) = text(label, 13f, muted, true, dp(26))

    fun banner(message: String, color: Int, topMargin: Int = 0) = text(message, 14f, color, true, topMargin).apply {
        // The same colour at alpha 30 of 255, as a faint tint behind the text.
        background = rounded(Color.argb(30, Color.red(color), Color.green(color), Color.blue(color)), 16)
        setPadding(dp(14), dp(12), dp(14), dp(12))
    }

    /** The title of a section, with the button that opens the menu. */
    fun pageTitle(title: String, subtitle: String) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = params()
        val words = growing(0, 8)
        words.addView(text(title, 28f, ink, true))
        words.addView(text(subtitle, 14f, muted, topMargin = dp(4)))
        addView(words)
        // Only a paired phone that has not been removed gets the Menu button, so the link screen
        // has none.
        if (config.paired && !config.removed) addView(smallButton("Menu") { drawerOpen = true; render() })
    }

    /** A screen inside a section: Back, then its title. */
    fun innerPage(title: String, subtitle: String) {
        content.addView(smallButton("‹ Back") { goBack() })
        content.addView(text(title, 26f, ink, true, dp(16)))
        content.addView(text(subtitle, 14f, muted, topMargin = dp(4)))
    }

    /**
     * The options share the width equally, and the selected index gets a paper chip. onPick
     * receives the tapped index, and any redraw is left to the caller.
     */
    fun segmented(options: List<String>, selected: Int, onPick: (Int) -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        background = rounded(surface, 16)
        setPadding(dp(4), dp(4), dp(4), dp(4))
        layoutParams = params()
        options.forEachIndexed { i, option ->
            addView(text(option, 14f, if (i == selected) ink else muted, true).apply {
                gravity = Gravity.CENTER
                setPadding(dp(8), dp(10), dp(8), dp(10))
                if (i == selected) background = rounded(paper, 12)
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                setOnClickListener { onPick(i) }
            })
        }
    }

    fun shortcut(res: Int, label: String, tint: Int, bg: Int, onClick: () -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        isClickable = true
        setOnClickListener { onClick() }
        addView(badge(res, tint, bg, 56, 26, 18))
        // fixedText sets LinearLayout params, so the cast holds, and only the top margin changes.
        addView(fixedText(label, 13f, ink, true).apply { (layoutParams as LinearLayout.LayoutParams).topMargin = dp(8) })
    }

    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /** A server time as "14:05" today, "Yesterday", or "3 Dec"; blank when it cannot be read. */
    fun timeText(at: String): String = try {
        val time = Instant.parse(at).atZone(ZoneId.systemDefault())
        // Counts calendar days in the device zone, so 23:50 yesterday against 00:10 today counts
        // as 1. A future time gives a negative count and takes the date form.
        val days = ChronoUnit.DAYS.between(time.toLocalDate(), java.time.LocalDate.now())
        when (days) {
            // A 24-hour clock, so 2:05 pm shows as "14:05".
            0L -> time.format(DateTimeFormatter.ofPattern("HH:mm"))
            1L -> "Yesterday"
            else -> time.format(DateTimeFormatter.ofPattern("d MMM", Locale.US))
        }
    } catch (e: Exception) {
        ""
    }

    /** Money with the currency and pesewas smaller, in [color]. */
    fun styledMoney(amount: Double, color: Int): CharSequence {
        val full = Remote.money(amount)
        val styled = SpannableString(full)
        val cents = full.lastIndexOf('.')
        // The first three characters, and everything from the last '.', are drawn at 55 percent
        // size in color; the rest keeps the view's own size and colour.
        for ((start, end) in listOf(0 to 3, cents to full.length)) {
            styled.setSpan(RelativeSizeSpan(0.55f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            styled.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return styled
    }
}
