package com.velvelin.app

import android.animation.ObjectAnimator
import android.content.Context
import android.view.View

/** A view whose opacity pulses while it is attached to a window. */
internal class PulseView(context: Context) : View(context) {
    // Held as a field so it can be CANCELLED on detach — without that it runs
    // forever and keeps its target alive.
    private val pulse = ObjectAnimator.ofFloat(this, View.ALPHA, 0.45f, 1f).apply {
        // Fades between 45% and full opacity, 800 ms each way, reversing endlessly.
        duration = 800; repeatMode = ObjectAnimator.REVERSE; repeatCount = ObjectAnimator.INFINITE
    }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); pulse.start() }
    /**
     * Cancelled before super, so the animator stops as detaching begins.
     */
    override fun onDetachedFromWindow() { pulse.cancel(); super.onDetachedFromWindow() }
}
