/*
 * Captures an audio bubble's glyph, progress bar, time label and message so audioBubbleIdle can
 * run later as a no-argument callback.
 */
package com.velvelin.app

import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

internal class AudioBubbleIdleLambda(
    private val glyph: ImageView,
    private val progress: ProgressBar,
    private val time: TextView,
    private val msg: Msg,
) : Function0<Unit> {
    override fun invoke() {
        audioBubbleIdle(glyph, progress, time, msg)
    }
}
