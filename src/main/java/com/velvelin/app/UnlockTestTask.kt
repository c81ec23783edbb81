/*
 * Handles the result of an unlock test: it always logs a tick or cross line, then shows a toast on
 * success or raises a failure notification otherwise.
 */
package com.velvelin.app

import android.content.Context
import android.widget.Toast

internal class UnlockTestTask(private val app: Context) : (Boolean, String?) -> Unit {
    override fun invoke(ok: Boolean, err: String?) {
        AutoLog.add(app, (if (ok) "✓ " else "✗ ") + "Unlock test" + (if (ok) "" else ": " + (err ?: "it did not open")))
        if (ok) Toast.makeText(app, "The phone opened by itself.", Toast.LENGTH_LONG).show()
        else Notifier.automationFailed(app, "Unlock test", err ?: "The phone did not open.")
    }
}
