/*
 * Renders one of four looping cartoon scenes chosen at construction: a waving figure, a phone
 * receiving payment alerts, a charging battery, and a completion check with sparks. A repeating
 * linear animator runs while the view is attached, stores its 0..1 value in t and invalidates, so
 * each frame is redrawn from scratch. Drawing uses a 300-unit-wide design space scaled to the view
 * width, with height fixed at 0.72 of width. The fill, stroke and text helpers each reset the one
 * shared Paint before setting it up, so every draw must follow its own helper call.
 */
package com.velvelin.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Flat illustration scenes drawn in code with continuous motion.
 *
 *  - one 0→1 `t` drives all motion; offsets and angles are sine functions of
 *    it, so the loop repeats seamlessly;
 *  - the backdrop always moves: a breathing circle and floating dots.
 */
class IllustrationView(context: Context, private val scene: Scene) : View(context) {

    enum class Scene { WELCOME, SMS, BATTERY, DONE }

    /** 0→1 phase of the animation loop. */
    private var t = 0f

    private val navy = Color.parseColor("#0B1F3A")
    private val navy2 = Color.parseColor("#1B3354")
    private val yellow = Color.parseColor("#FFC83D")
    private val teal = Color.parseColor("#0F8A8A")
    private val soft = Color.parseColor("#E6EDF7")
    private val green = Color.parseColor("#0F9D58")
    private val skin = Color.parseColor("#F2C6A0")
    private val hair = Color.parseColor("#2B2118")
    private val white = Color.WHITE

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * One loop lasts 3.6 s, and linear interpolation keeps t advancing evenly, so the sine-based
     * motion has no easing.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 3600
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            t = it.animatedValue as Float
            invalidate()
        }
    }

    /**
     * Starting on attach and cancelling on detach ties the endless animator to the window
     * lifetime, so updates and redraws stop once the view leaves the window.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animator.start()
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Height is always 72% of the offered width, whatever the height spec says. For example, 500
     * px wide gives 360 px tall, which is 216 units in the design space.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, (width * 0.72f).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        // A uniform scale of width/300 maps design units to pixels, so at 600 px wide each unit is
        // 2 px. The save/restore pair keeps the scale from leaking out of this view's drawing.
        canvas.scale(width / 300f, width / 300f)
        backdrop(canvas)
        when (scene) {
            Scene.WELCOME -> welcome(canvas)
            Scene.SMS -> sms(canvas)
            Scene.BATTERY -> battery(canvas)
            Scene.DONE -> done(canvas)
        }
        canvas.restore()
    }

    // helpers ----------------------------------------------------------

    /** Smooth -1..1 oscillation of the loop phase. */
    private fun wave(speed: Float = 1f, phase: Float = 0f): Float =
        sin((t * speed + phase) * 2f * PI.toFloat())

    /**
     * Resetting first stops a leftover stroke width, cap or typeface from the previous shape
     * carrying over.
     */
    private fun fill(color: Int) {
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.color = color
    }

    private fun stroke(color: Int, width: Float) {
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = width
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.color = color
    }

    /**
     * Replaces the colour's alpha channel rather than multiplying it, after clamping a to 0..1.
     * For example, a = 0.35 gives alpha 89.
     */
    private fun alpha(color: Int, a: Float): Int = Color.argb(
        (a.coerceIn(0f, 1f) * 255).toInt(),
        Color.red(color), Color.green(color), Color.blue(color)
    )

    private fun text(
        canvas: Canvas, value: String, x: Float, y: Float,
        size: Float, color: Int, bold: Boolean = true
    ) {
        paint.reset()
        paint.isAntiAlias = true
        paint.color = color
        paint.textSize = size
        // With centre alignment, x is the text's horizontal midpoint while y stays the baseline,
        // so callers push y down to centre glyphs visually.
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        canvas.drawText(value, x, y, paint)
    }

    /** Gold disc with a bold cedi sign. */
    private fun coin(canvas: Canvas, x: Float, y: Float, r: Float, fade: Float = 1f) {
        // fade applies to the disc, rim and sign alike, so they dim together. The rim sits 3 units
        // inside the edge, and the sign's baseline drops 0.36 r to sit near the centre.
        fill(alpha(yellow, fade))
        canvas.drawCircle(x, y, r, paint)
        stroke(alpha(Color.parseColor("#E0A800"), fade), 2f)
        canvas.drawCircle(x, y, r - 3f, paint)
        text(canvas, "₵", x, y + r * 0.36f, r * 1.0f, alpha(navy, fade))
    }

    // shared motion ----------------------------------------------------

    /** Backdrop shapes that always move: breathing circle plus floating dots. */
    private fun backdrop(canvas: Canvas) {
        fill(soft)
        // At speed 0.5 the sine covers only its first half over one loop, so the radius goes 92 →
        // 95 → 92 and never drops below 92.
        canvas.drawCircle(150f, 112f, 92f + wave(0.5f) * 3f, paint)
        fill(alpha(yellow, 0.35f))
        // The three dots share one speed but use different phases, so they bob out of step, each
        // within ±4 or ±5 units.
        canvas.drawCircle(244f, 46f + wave(1f, 0.2f) * 5f, 9f, paint)
        fill(alpha(teal, 0.28f))
        canvas.drawCircle(52f, 160f + wave(1f, 0.6f) * 5f, 12f, paint)
        fill(alpha(navy, 0.10f))
        canvas.drawCircle(262f, 150f + wave(1f, 0.9f) * 4f, 6f, paint)
    }

    // waving figure holding a phone --------------------------------------

    private fun welcome(canvas: Canvas) {
        // The save/restore pair limits the bob to the figure. The coin and speech bubble drawn
        // afterwards move on their own waves.
        canvas.save()
        // Whole figure bobs a couple px.
        canvas.translate(0f, wave() * 2.5f)

        // body
        fill(yellow)
        canvas.drawRoundRect(RectF(116f, 114f, 184f, 200f), 24f, 24f, paint)
        fill(white)
        val collar = Path().apply { moveTo(138f, 114f); lineTo(150f, 136f); lineTo(162f, 114f); close() }
        canvas.drawPath(collar, paint)

        // head
        fill(skin)
        canvas.drawCircle(150f, 88f, 26f, paint)
        fill(hair)
        canvas.drawArc(RectF(123f, 58f, 177f, 108f), 180f, 180f, true, paint)
        canvas.drawRoundRect(RectF(125f, 70f, 150f, 80f), 5f, 5f, paint)
        // happy eyes + smile
        canvas.drawCircle(141f, 90f, 2.6f, paint)
        canvas.drawCircle(159f, 90f, 2.6f, paint)
        stroke(hair, 2.6f)
        canvas.drawArc(RectF(141f, 91f, 159f, 105f), 20f, 140f, false, paint)

        // waving arm: swings around -62° from the shoulder, hand at the end
        val a0 = Math.toRadians((-62.0 + wave(2f) * 26.0))
        val len = 54.0
        // The hand position is found in polar terms around the shoulder at (182,130). The angle
        // swings −62° ± 26° twice per loop, so at −88° with length 54 the hand sits near (184,
        // 76), almost straight up.
        val hx = 182f + (cos(a0) * len).toFloat()
        val hy = 130f + (sin(a0) * len).toFloat()
        stroke(yellow, 17f)
        canvas.drawLine(182f, 130f, hx, hy, paint)
        fill(skin)
        canvas.drawCircle(hx, hy, 9.5f, paint)

        // other arm holding a phone with a pulsing screen
        stroke(yellow, 17f)
        canvas.drawLine(118f, 130f, 104f, 170f, paint)
        fill(navy)
        canvas.drawRoundRect(RectF(88f, 148f, 110f, 190f), 5f, 5f, paint)
        // Taking the absolute value of the double-speed wave keeps the screen's alpha between 0.5
        // and 1, giving four pulses per loop.
        fill(alpha(yellow, 0.5f + 0.5f * kotlin.math.abs(wave(2f))))
        canvas.drawRoundRect(RectF(91f, 152f, 107f, 180f), 3f, 3f, paint)
        fill(skin)
        canvas.drawCircle(104f, 172f, 8f, paint)
        canvas.restore()

        // coin bobbing beside the figure
        coin(canvas, 236f, 72f + wave(1f, 0.1f) * 8f, 15f)

        // speech bubble with pulsing typing dots
        fill(white)
        // The bubble and its dots use the same wave(1f, 0.4f) offset, so the dots ride along with
        // the bubble.
        canvas.drawRoundRect(
            RectF(36f, 50f + wave(1f, 0.4f) * 6f, 90f, 78f + wave(1f, 0.4f) * 6f),
            12f, 12f, paint
        )
        for (i in 0..2) {
            // Each dot's phase lags by a further 0.12 of a loop. max(0, …) holds a dot at its 0.35
            // floor while its wave is negative, which makes a left-to-right ripple.
            fill(
                alpha(
                    navy,
                    0.35f + 0.65f * max(0f, wave(1f, -0.12f * i))
                )
            )
            canvas.drawCircle(52f + i * 14f, 64f + wave(1f, 0.4f) * 6f, 3.4f, paint)
        }
    }

    // phone receiving SMS alerts -----------------------------------------

    private fun sms(canvas: Canvas) {
        phone(canvas, 100f, 14f, 200f, 202f)

        // one alert pops in per beat, then they reset together
        val bubbles = listOf(
            "GH₵85.00" to "KWAME M.",
            "GH₵40.00" to "AMA S.",
            "GH₵120.00" to "YAW B."
        )
        bubbles.forEachIndexed { i, (amount, name) ->
            val appear = ((t * 3.4f) - i).coerceIn(0f, 1f)
            // fade stays at 1 until t passes 5/6, then falls linearly to 0 at t = 1, so all three
            // bubbles vanish together before the loop restarts empty.
            val fade = min(1f, (1f - t) * 6f)
            val a = appear * fade
            // A bubble not yet shown sits 16 units lower and slides up as appear grows.
            val slide = (1f - appear) * 16f
            val top = 48f + i * 40f + slide
            fill(alpha(soft, a))
            canvas.drawRoundRect(RectF(114f, top, 186f, top + 32f), 10f, 10f, paint)
            fill(alpha(green, a))
            canvas.drawCircle(127f, top + 16f, 7f, paint)
            text(canvas, amount, 160f, top + 14f, 10.5f, alpha(navy, a))
            text(canvas, name, 160f, top + 26f, 7.5f, alpha(navy2, a), bold = false)
        }

        // a coin rises beside the phone and fades out
        val cycle = (t * 2f) % 1f
        // cycle runs from 0 to 1 twice per loop, so the coin rises from y 170 to 60 while fading
        // out, twice in each loop.
        coin(canvas, 224f, 170f - cycle * 110f, 13f, 1f - cycle)

        // small check badge at top-left
        fill(alpha(green, 0.25f + 0.15f * wave(2f)))
        // The fill set above pulses the badge's alpha between 0.10 and 0.40 twice per loop.
        canvas.drawCircle(76f, 60f, 20f, paint)
        stroke(green, 4f)
        val tick = Path().apply { moveTo(67f, 60f); lineTo(74f, 67f); lineTo(86f, 53f) }
        canvas.drawPath(tick, paint)
    }

    /**
     * Draws a navy body with a white screen inset 8 units at the sides, 16 at the top and 14 at
     * the bottom, plus a speaker slot centred 5–10 units below the top.
     */
    private fun phone(
        canvas: Canvas,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float
    ) {
        fill(navy)
        canvas.drawRoundRect(RectF(left, top, right, bottom), 20f, 20f, paint)
        fill(white)
        canvas.drawRoundRect(
            RectF(left + 8f, top + 16f, right - 8f, bottom - 14f),
            10f, 10f, paint
        )
        fill(navy2)
        val cx = (left + right) / 2
        canvas.drawRoundRect(
            RectF(cx - 12f, top + 5f, cx + 12f, top + 10f), 3f, 3f, paint
        )
    }

    // charging battery ---------------------------------------------------

    private fun battery(canvas: Canvas) {
        // two rings pulse outward and fade
        repeat(2) { k ->
            val progress = (t + k * 0.5f) % 1f
            // The second ring runs half a loop behind the first, so one is always mid-expansion.
            // Each ring grows from radius 40 to 110 while its alpha falls from 0.5 to 0.
            stroke(alpha(yellow, (1f - progress) * 0.5f), 3f)
            canvas.drawCircle(150f, 112f, 40f + progress * 70f, paint)
        }
        // battery terminal + shell
        fill(navy)
        // The terminal is drawn before the shell, so the shell's fill and outline cover their
        // overlap from x 206 to 210.
        canvas.drawRoundRect(RectF(206f, 92f, 216f, 132f), 4f, 4f, paint)
        fill(white)
        canvas.drawRoundRect(RectF(84f, 68f, 210f, 156f), 18f, 18f, paint)
        stroke(navy, 7f)
        canvas.drawRoundRect(RectF(84f, 68f, 210f, 156f), 18f, 18f, paint)
        // charge level fills from 20% to full, then starts over
        val charge = (0.20f + 0.80f * ((t * 1.1f) % 1f))
        fill(if (charge < 0.35f) yellow else green)
        canvas.drawRoundRect(
            RectF(94f, 78f, 94f + 106f * charge, 146f),
            10f, 10f, paint
        )
        // bolt
        fill(navy)
        val bolt = Path().apply {
            moveTo(154f, 80f); lineTo(134f, 116f); lineTo(149f, 116f)
            lineTo(142f, 144f); lineTo(166f, 104f); lineTo(150f, 104f); close()
        }
        canvas.drawPath(bolt, paint)
        fill(white)
        canvas.drawPath(bolt, paint)
        // The final navy stroke outlines the white bolt so it stands out against the charge bar
        // beneath.
        stroke(navy, 3f)
        canvas.drawPath(bolt, paint)
    }

    // check mark with confetti burst ---------------------------------------

    private fun done(canvas: Canvas) {
        // pop reaches 1 at t = 1/3, so the seal grows from 60% to its full radius of 52 in the
        // first third of each loop, then holds.
        val pop = min(1f, t * 3f)
        // seal
        fill(green)
        canvas.drawCircle(150f, 108f, 52f * (0.6f + 0.4f * pop), paint)
        // check draws on then rests
        val check = Path().apply { moveTo(124f, 110f); lineTo(144f, 130f); lineTo(178f, 88f) }
        // getSegment takes a leading part of the tick that grows with t. Nothing is drawn before t
        // = 0.1, the full tick shows from about t = 0.55, and t = 0.3 draws 0.44 of its length.
        val measure = PathMeasure(check, false)
        val drawn = Path()
        measure.getSegment(
            0f, measure.length * min(1f, max(0f, (t - 0.1f) * 2.2f)), drawn, true
        )
        stroke(white, 11f)
        canvas.drawPath(drawn, paint)

        // celebration burst: expanding, fading sparks (continuous loop)
        val sparks = listOf(yellow, teal, navy, green, Color.parseColor("#FF7A59"))
        // Eighteen sparks spaced 20° apart cover the full circle. it % 5 staggers their timing,
        // and it % 4 picks one of four reach distances from 60 to 102 units.
        repeat(18) {
            val ring = (t * 1.2f + (it % 5) * 0.07f) % 1f
            val angle = (it * 20f + 8f) * PI.toFloat() / 180f
            val dist = 60f + (it % 4) * 14f
            val sx = 150f + cos(angle) * dist * ring
            // The ring² term pulls a spark further down the farther it has travelled, up to 40
            // units at the end, while its alpha fades as 1 − ring.
            val sy = 108f + sin(angle) * dist * ring + 40f * ring * ring // gravity
            fill(alpha(sparks[it % sparks.size], 1f - ring))
            canvas.drawRoundRect(
                RectF(sx - 4f, sy - 2.5f, sx + 4f, sy + 2.5f),
                1.5f, 1.5f, paint
            )
        }
    }
}
