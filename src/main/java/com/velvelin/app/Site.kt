/*
 * Opens pages of the app's web site in an external browser, copies text to the clipboard with a
 * confirmation toast, and builds selectable monospace text blocks.
 */
package com.velvelin.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.widget.TextView
import android.widget.Toast

const val SITE = "https://www.appsite.example"

/**
 * The path is appended to SITE as-is. If starting the activity throws, for example because no app
 * handles the view intent, a toast is shown instead.
 */
fun MainActivity.openSite(path: String = "") {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SITE + path)))
    } catch (_: Exception) {
        Toast.makeText(this, "Could not open the browser. Go to appsite.example.", Toast.LENGTH_LONG).show()
    }
}

fun MainActivity.openPlan() = openSite("/billing")

fun MainActivity.copy(label: String, value: String) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
    Toast.makeText(this, "$label copied", Toast.LENGTH_SHORT).show()
}

/**
 * The text can be selected, so users can copy part of the block by hand.
 */
fun MainActivity.codeBlock(value: String): TextView = text(value, 12f, ink, false, dp(10)).apply {
    typeface = Typeface.MONOSPACE
    background = rounded(surface, 14)
    setPadding(dp(14), dp(12), dp(14), dp(12))
    setTextIsSelectable(true)
}
