package com.velvelin.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

import java.util.Locale
import kotlin.math.min

// A bar chart with a label under each bar. The last bar is highlighted in the
// accent colour and shows its value above it.
internal class BarsView(context: Context, private val values: List<Double>, private val letters: List<String>, private val night: Boolean) : View(context) {
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG)
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val density = context.resources.displayMetrics.density
    override fun onDraw(canvas: Canvas) {
        val pad = 22 * density; val bottom = height - pad
        val slot = width.toFloat() / values.size; val barW = slot * 0.46f
        // The floor of 1 keeps all-zero or empty data from dividing by zero.
        val peak = (values.maxOrNull() ?: 0.0).coerceAtLeast(1.0)
        label.textSize = 11 * density
        values.indices.forEach { i ->
            val now = i == values.lastIndex
            // The tallest bar fills 78% of the space above the labels, and every bar keeps at
            // least 7 dp so a zero still shows.
            val h = ( (values[i] / peak) * bottom * 0.78).toFloat().coerceAtLeast(7 * density)
            val cx = i * slot + slot / 2
            // The last bar is accented, positive values are tinted, and zero or less is faint.
            bar.color = Color.parseColor(if (now) "#FFC83D" else if (values[i] > 0) (if (night) "#34507A" else "#C7D5EA") else (if (night) "#1B2D47" else "#E9EEF5"))
            canvas.drawRoundRect(cx - barW / 2, bottom - h, cx + barW / 2, bottom, barW / 2, barW / 2, bar)
            // The value sits above its bar, pulled in so it does not run past
            // the right edge of the view.
            if (now && values[i] > 0) {
                // 1500 shows as "1.5k" and 999 as "999". Locale.US keeps a dot as the separator.
                val text = if (values[i] >= 1000) String.format(Locale.US, "%.1fk", values[i] / 1000) else String.format(Locale.US, "%.0f", values[i])
                label.color = Color.parseColor(if (night) "#F2F6FC" else "#0B1F3A"); label.typeface = MEDIUM
                // Limits the centre so half the text width still fits inside the view.
                val tx = min(cx, width - label.measureText(text) / 2)
                canvas.drawText(text, tx, bottom - h - 6 * density, label)
            }
            label.color = Color.parseColor(if (now) (if (night) "#F2F6FC" else "#0B1F3A") else "#8A98AB")
            label.typeface = if (now) MEDIUM else Typeface.DEFAULT
            // Needs at least as many letters as values.
            canvas.drawText(letters[i], cx, height - 4 * density, label)
        }
    }
}
