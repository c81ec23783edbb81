/*
 * Paints a static backdrop of three faint circles, one warm-tinted and two white, placed and sized
 * as fractions of the view's bounds. Measurement keeps the offered width but keeps a height only
 * when the parent fixes it exactly, so under wrap-content the view measures zero tall.
 */
package com.velvelin.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** Soft translucent circles drawn behind the hero. */
class HeroDecor(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightExact =
            MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            if (heightExact) MeasureSpec.getSize(heightMeasureSpec) else 0
        )
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        paint.color = Color.argb(34, 255, 200, 61)
        // Radii follow height only, and the centres sit at or beyond the edges, so only part of
        // each circle falls inside the view.
        canvas.drawCircle(w * 0.94f, h * 0.04f, h * 0.6f, paint)
        paint.color = Color.argb(16, 255, 255, 255)
        canvas.drawCircle(w * 0.04f, h * 1.04f, h * 0.50f, paint)
        paint.color = Color.argb(12, 255, 255, 255)
        canvas.drawCircle(w * 0.66f, h * 0.95f, h * 0.20f, paint)
    }
}
