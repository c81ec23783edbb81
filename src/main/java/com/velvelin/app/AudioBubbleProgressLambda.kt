/*
 * Callback that mirrors a playback fraction onto the bubble's progress bar and elapsed-time label.
 */
package com.velvelin.app

import android.widget.ProgressBar
import android.widget.TextView

internal class AudioBubbleProgressLambda(
    private val progress: ProgressBar,
    private val time: TextView,
    private val msg: Msg,
) : Function1<Float, Unit> {
    override fun invoke(value: Float) {
        // Scales the fraction to thousandths, so 0.25 gives 250; a full bar needs a maximum of
        // 1000.
        progress.progress = (value * 1000f).toInt()
        // Elapsed seconds are the fraction of msg.duration, truncated: 0.5 of 61 gives 30, then
        // formatted by clock.
        time.text = clock((value * msg.duration).toInt())
    }
}
