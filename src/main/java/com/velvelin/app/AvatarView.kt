/*
 * Draws a square avatar sized from a dp value: a loaded picture cropped to its centre and clipped
 * to a circle, or else initials on a disc coloured by a hash of the name. show resets to the
 * initials at once and loads the picture asynchronously.
 */
package com.velvelin.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.min

// A round picture of the person, or their initials on a coloured disc when
// there is no picture.
class AvatarView(context: Context, private val sizeDp: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private var picture: Bitmap? = null
    private var name: String = "?"
    private val clip = Path()

    fun show(person: String, url: String?) {
        name = person.ifBlank { "?" }; picture = null; tag = url; invalidate()
        if (url.isNullOrBlank()) return
        // The callback checks the tag, so a picture that arrives after show was called again with
        // another url is dropped.
        Pictures.load(url, 160) { bmp -> if (tag == url) { picture = bmp; invalidate() } }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val px = (sizeDp * resources.displayMetrics.density).toInt()
        setMeasuredDimension(px, px)
    }

    override fun onDraw(canvas: Canvas) {
        val size = width.toFloat()
        val pic = picture
        if (pic != null) {
            // Crop to the middle square and clip to the circle, so a wide photo is
            // not squashed and a tall one is not stretched.
            clip.reset(); clip.addCircle(size / 2, size / 2, size / 2, Path.Direction.CW)
            canvas.save(); canvas.clipPath(clip)
            val side = min(pic.width, pic.height)
            // For a 200x100 picture, side is 100 and the source square is (50, 0, 150, 100).
            val src = Rect((pic.width - side) / 2, (pic.height - side) / 2,
                (pic.width + side) / 2, (pic.height + side) / 2)
            canvas.drawBitmap(pic, src, RectF(0f, 0f, size, size), paint)
            canvas.restore(); return
        }
        // The fold is a string hash; masking the sign bit keeps it non-negative before the modulo,
        // so the index always falls within HUES.
        paint.color = HUES[(name.fold(0) { acc, c -> acc * 31 + c.code } and 0x7fffffff) % HUES.size]
        canvas.drawCircle(size / 2, size / 2, size / 2, paint)
        text.textSize = size * 0.38f
        // Shifting the baseline by half of ascent plus descent centres the text vertically on the
        // disc.
        canvas.drawText(initialsOf(name), size / 2, size / 2 - (text.descent() + text.ascent()) / 2, text)
    }
}
