package com.velvelin.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.animation.LinearInterpolator

/** A ring with an arc that turns while it is attached to a window. */
class SpinnerView(context: Context, trackColor: Int, arcColor: Int) : View(context) {
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = trackColor }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = arcColor; strokeCap = Paint.Cap.ROUND
    }
    private var angle = 0f
    private val turn = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 900; repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator()
        addUpdateListener { angle = it.animatedValue as Float; invalidate() }
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); turn.start() }
    override fun onDetachedFromWindow() { turn.cancel(); super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        val stroke = width * 0.1f
        track.strokeWidth = stroke
        arc.strokeWidth = stroke
        val r = (minOf(width, height) - stroke) / 2f
        canvas.drawCircle(width / 2f, height / 2f, r, track)
        canvas.drawArc(width / 2f - r, height / 2f - r, width / 2f + r, height / 2f + r, angle, 100f, false, arc)
    }
}
