/*
 * Extension builders that draw loading feedback for MainActivity from its palette and view
 * helpers. showLoader builds, shows and returns a modal box with a spinner above a message, and
 * skeleton returns a pulsing rounded block that stands where content will appear.
 */
package com.velvelin.app

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout

fun MainActivity.showLoader(message: String): Dialog {
    val overlay = Dialog(this, R.style.SheetDialog)
    overlay.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val box = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        background = rounded(paper, 26)
        setPadding(dp(32), dp(28), dp(32), dp(24))
    }
    box.addView(SpinnerView(this, surface, yellow).apply {
        layoutParams = LinearLayout.LayoutParams(dp(52), dp(52))
    })
    box.addView(text(message, 15f, ink, true, dp(16)).apply { gravity = Gravity.CENTER })
    overlay.setContentView(box)
    // Back and outside taps cannot close it, so the caller must keep the returned dialog and
    // dismiss it, as the link screen does when its request returns.
    overlay.setCancelable(false)
    overlay.window?.apply {
        // A transparent window background lets the rounded paper box show its corners instead of
        // the default dialog frame.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        setGravity(Gravity.CENTER)
        setDimAmount(0.45f)
        addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        setWindowAnimations(0)
    }
    overlay.show()
    return overlay
}

// Pulsing placeholder block shown while content loads.
// widthDp <= 0 stretches to the row width; top adds spacing between rows.
fun MainActivity.skeleton(widthDp: Int, heightDp: Int, radiusDp: Int = 12, top: Int = 0): View =
    PulseView(this).apply {
        background = rounded(surface, radiusDp)
        // top is used as pixels exactly as given; unlike the width and height it is not passed
        // through dp.
        layoutParams = LinearLayout.LayoutParams(
            if (widthDp <= 0) LinearLayout.LayoutParams.MATCH_PARENT else dp(widthDp), dp(heightDp)
        ).apply { topMargin = top }
    }
