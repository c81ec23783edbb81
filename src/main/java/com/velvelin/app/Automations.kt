package com.velvelin.app

import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.Switch
import java.time.Instant

private val DAYS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
private const val BUSINESS = "com.whatsapp.w4b"

private fun clockOf(min: Int) = "%02d:%02d".format(min / 60, min % 60)

/** When an automation posts, in the words of the list. */
private fun whenText(item: Automation) = when {
    !item.isReminder -> "Every ${item.everyMin} min"
    item.days and 0b1111111 == 0 -> "At ${clockOf(item.atMin)} every day"
    else -> "At ${clockOf(item.atMin)} · " + DAYS.filterIndexed { i, _ -> item.days and (1 shl i) != 0 }.joinToString(", ")
}

// ───────────────────────────────────────────────────────────── the list ──

fun MainActivity.automationsScreen() {
    content.addView(pageTitle("Automations", "WhatsApp posts of what your website returns, and reminders."))
    val items = AutomationStore.all(this)
    if (items.isEmpty()) {
        content.addView(text("Nothing yet. New posts what an https address returns; New reminder sends your own words.", 14f, muted, topMargin = dp(20)))
    }
    items.forEachIndexed { i, item ->
        if (i > 0) content.addView(rowLine())
        val last = if (item.lastMessage.isBlank()) "Not run yet"
        else item.lastMessage + " · " + timeText(Instant.ofEpochMilli(item.lastRun).toString())
        val icon = if (!item.lastOk) R.drawable.lu_circle_x else if (item.isReminder) R.drawable.lu_clock else R.drawable.lu_send
        content.addView(statusRow(icon, item.name.ifBlank { "Automation" }, (if (item.enabled) "" else "Off · ") + whenText(item) + " · " + last) {
            openAutomation(this, item, false)
        })
    }
    content.addView(primaryButton("New", dp(24), AutomationBlankAction(this)))
    content.addView(secondaryButton("New reminder", dp(10), AutomationReminderAction(this)))
    content.addView(secondaryButton("Unlock test", dp(10)) { unlockTest() })
    content.addView(sectionLabel("Log"))
    content.addView(text(AutoLog.text(this).ifBlank { "Nothing logged yet." }, 13f, ink, topMargin = dp(8)))
    content.addView(smallButton("Clear") { AutoLog.clear(this); render() }.apply {
        (layoutParams as LinearLayout.LayoutParams).topMargin = dp(12)
    })
}

/** Posts wake and unlock a sleeping phone; this shows whether this phone's lock lets them. */
private fun MainActivity.unlockTest() = showSheet(
    R.drawable.lu_shield_check, "Unlock test",
    "Lock the phone now. In 15 seconds VelveLin wakes it and opens the lock by itself, as it does before a post. " +
        "A PIN, pattern or fingerprint lock cannot be opened this way.",
    "Start", {
        handler.postDelayed({
            val task = WaTask(0, "", "", "", UnlockTestTask(applicationContext)).apply { unlockOnly = true }
            WhatsAppRunner.enqueue(this, task, true)
        }, 15_000)
    }, "Cancel",
)

// ─────────────────────────────────────────────────────────── the editor ──

/** Opens the editor on a copy of [item], so Back leaves the stored one as it was. */
fun openAutomation(activity: MainActivity, item: Automation, isNew: Boolean) {
    activity.ui.autoEdit = item.copy()
    activity.ui.autoNew = isNew
    activity.go(20)
}

fun MainActivity.automationEditor() {
    val item = ui.autoEdit ?: return
    content.addView(smallButton("‹ Back", AutoEditBackAction(this)))
    val title = if (!ui.autoNew) item.name.ifBlank { "Automation" } else if (item.isReminder) "New reminder" else "New automation"
    content.addView(text(title, 26f, ink, true, dp(16)))
    content.addView(text(if (item.isReminder) "Your own words, sent at a time of day." else "Reads an https address and posts what it returns.", 14f, muted, topMargin = dp(4)))
    content.addView(labeled("Name", boundField("Today's menu", item.name) { item.name = it }))
    content.addView(Switch(this).apply {
        text = "On"
        isChecked = item.enabled
        layoutParams = params(topMargin = dp(16))
        setOnCheckedChangeListener { _, on -> item.enabled = on }
    })
    if (item.isReminder) {
        content.addView(labeled("Message", boundField("We open at 8 today", item.template) { item.template = it }))
        content.addView(labeled("Time of day", secondaryButton(clockOf(item.atMin)) {
            showListSheet("Time of day", "When the reminder is sent.", (0 until 48).map { clockOf(it * 30) }) { picked ->
                item.atMin = picked.take(2).toInt() * 60 + picked.takeLast(2).toInt()
                render()
            }
        }))
        content.addView(labeled("Days", dayPicker(item)))
        content.addView(text("None picked is every day.", 12f, muted, topMargin = dp(6)))
    } else {
        content.addView(labeled("Address", boundField("https://example.com/api/today", item.url) { item.url = it }))
        content.addView(labeled("Header (optional)", boundField("Authorization: Bearer …", item.header) { item.header = it }))
        content.addView(labeled("Message path", boundField("message", item.messagePath) { item.messagePath = it }))
        content.addView(labeled("Or a message template", boundField("Today: {{text}}", item.template) { item.template = it }))
        content.addView(labeled("Picture path (optional)", boundField("image", item.imagePath) { item.imagePath = it }))
        content.addView(labeled("Words on the picture (optional)", boundField("{{title}}", item.overlay) { item.overlay = it }))
        content.addView(labeled("Where the words go", segmented(listOf("Top", "Middle", "Bottom"), item.overlayPos) {
            item.overlayPos = it
            render()
        }))
        content.addView(labeled("Every (minutes)", boundField("60", item.everyMin.toString(), numeric = true) {
            // Zero would ask for a pass at every alarm.
            item.everyMin = (it.toIntOrNull() ?: 60).coerceAtLeast(1)
        }))
    }
    content.addView(labeled("Post to", boundField("Group invite link or phone number", item.target) { item.target = it }))
    content.addView(labeled("WhatsApp", segmented(listOf("WhatsApp", "WhatsApp Business"), if (item.app == BUSINESS) 1 else 0) {
        item.app = if (it == 1) BUSINESS else ""
        render()
    }))
    content.addView(primaryButton("Save", dp(28)) {
        if (targetChecked(item)) {
            // A reminder counts from its saving, so a new or moved time is not "missed" before it was set.
            if (item.isReminder) item.lastRun = System.currentTimeMillis()
            AutomationStore.save(this, item)
            AutomationScheduler.schedule(this)
            ui.autoEdit = null
            toast("Saved")
            goBack()
        }
    })
    if (!item.isReminder) content.addView(secondaryButton("Preview", dp(10)) { preview(item.copy()) })
    content.addView(secondaryButton("Post now", dp(10)) { if (targetChecked(item)) postNow(item.copy()) })
    if (!ui.autoNew) {
        content.addView(secondaryButton("Delete", dp(10)) {
            showSheet(R.drawable.lu_x, "Delete ${item.name.ifBlank { "this automation" }}?", "It will not post again. The log keeps its lines.",
                "Delete", AutoEditDeleteAction(this, item), "Keep it", danger = true)
        })
    }
}

private fun MainActivity.dayPicker(item: Automation) = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    layoutParams = params()
    DAYS.forEachIndexed { i, day ->
        val on = item.days and (1 shl i) != 0
        addView(text(day, 13f, if (on) navy else muted, true).apply {
            gravity = Gravity.CENTER
            background = rounded(if (on) yellow else surface, 12)
            setPadding(0, dp(10), 0, dp(10))
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { if (i > 0) leftMargin = dp(4) }
            setOnClickListener {
                item.days = item.days xor (1 shl i)
                render()
            }
        })
    }
}

/** Reads Post to the way the engine does; its kind and clean form are what a pass uses. */
private fun MainActivity.targetChecked(item: Automation): Boolean {
    val (kind, target) = AutomationEngine.parseTarget(item.target) ?: run {
        showError("Post to needs a group invite link (chat.whatsapp.com/…) or a phone number.")
        return false
    }
    item.kind = kind
    item.target = target
    return true
}

/** What a pass would post now, read off the main thread; nothing is sent. */
private fun MainActivity.preview(item: Automation) {
    val progress = showLoader("Reading the address…")
    Thread {
        val (ok, shown) = try {
            val prepared = AutomationEngine.prepare(applicationContext, item)
            true to listOf(prepared.message, prepared.imageNote).filter { it.isNotBlank() }.joinToString("\n\n")
        } catch (f: AutomationEngine.Failure) {
            false to f.message.orEmpty()
        } catch (e: Exception) {
            false to "It could not run."
        }
        runOnUiThread {
            progress.dismiss()
            showSheet(if (ok) R.drawable.lu_eye else R.drawable.lu_circle_x, if (ok) "Preview" else "Nothing to preview",
                shown, "OK", PreviewEmptyAction, danger = !ok)
        }
    }.start()
}

private fun MainActivity.postNow(item: Automation) {
    val progress = showLoader("Posting…")
    AutomationEngine.run(this, item, force = true) { ok, message ->
        progress.dismiss()
        showSheet(if (ok) R.drawable.lu_check else R.drawable.lu_circle_x, if (ok) "Posted" else "Not posted",
            if (ok) "WhatsApp sent it to ${item.target}." else message, "OK", PostNowEmptyAction, danger = !ok)
    }
}
