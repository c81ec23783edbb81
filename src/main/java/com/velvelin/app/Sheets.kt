/*
 * Builds bottom-sheet dialogs for the activity. sheetFrame wraps any content view in a sheet with
 * rounded top corners and a grab handle, and pins the dialog to the bottom of the screen over a
 * dimmed background. showSheet and showListSheet build their own content and pass it to
 * sheetFrame. They wire click listeners to a dialog variable that is assigned only after
 * sheetFrame returns, then show the dialog and return it so the caller can dismiss it later.
 */
package com.velvelin.app

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

fun MainActivity.sheetFrame(cancelable: Boolean, content: LinearLayout): Dialog {
    val dialog = Dialog(this, R.style.SheetDialog)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val sheet = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            setColor(paper)
            // The radii are four x/y pairs for top-left, top-right, bottom-right and bottom-left,
            // so only the top corners are rounded by 28dp and the bottom stays square.
            cornerRadii = floatArrayOf(
                dp(28).toFloat(), dp(28).toFloat(),
                dp(28).toFloat(), dp(28).toFloat(),
                0f, 0f, 0f, 0f
            )
        }
        setPadding(dp(24), dp(12), dp(24), dp(28))
    }
    // The handle is only drawn; no touch or drag handling is attached to it.
    val grabber = View(this).apply {
        background = rounded(line, 3)
        layoutParams = LinearLayout.LayoutParams(dp(40), dp(5)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(20)
        }
    }
    sheet.addView(grabber)
    sheet.addView(content)
    dialog.setContentView(sheet)
    // One flag sets both back-press and outside-tap dismissal.
    dialog.setCancelable(cancelable)
    dialog.setCanceledOnTouchOutside(cancelable)
    dialog.window?.apply {
        // A transparent window background lets the sheet's rounded corners show instead of the
        // window's default rectangle.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setGravity(Gravity.BOTTOM)
        setDimAmount(0.55f)
        addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        setWindowAnimations(R.style.SheetAnimation)
    }
    return dialog
}

/**
 * The danger flag swaps the icon circle, icon tint and primary button to the danger colours. The
 * secondary button is added only when secondary is non-null, and a null onSecondary makes it just
 * dismiss the sheet.
 */
fun MainActivity.showSheet(
    icon: Int,
    title: String,
    message: String,
    primary: String,
    onPrimary: () -> Unit,
    secondary: String? = null,
    onSecondary: (() -> Unit)? = null,
    cancelable: Boolean = true,
    danger: Boolean = false
): Dialog {
    val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    content.addView(LinearLayout(this).apply {
        gravity = Gravity.CENTER
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (danger) softDanger else navy)
        }
        layoutParams = LinearLayout.LayoutParams(dp(60), dp(60))
        addView(ImageView(this@showSheet).apply {
            setImageResource(icon)
            // The qualified reference reaches the activity's danger colour, because the Boolean
            // parameter of the same name shadows it here.
            setColorFilter(if (danger) this@showSheet.danger else yellow)
            layoutParams = LinearLayout.LayoutParams(dp(28), dp(28))
        })
    })
    content.addView(text(title, 24f, ink, true, dp(18)))
    content.addView(text(message, 15f, muted, false, dp(8)))

    // Declared before the buttons so their listeners can refer to it. It is assigned before
    // show(), so it is set by the time any click can arrive.
    lateinit var dialog: Dialog

    val primaryBtn = TextView(this).apply {
        text = primary
        textSize = 16f
        gravity = Gravity.CENTER
        typeface = MEDIUM
        setTextColor(if (danger) Color.WHITE else navy)
        background = rounded(if (danger) this@showSheet.danger else yellow, 28)
        setPadding(dp(16), dp(16), dp(16), dp(16))
        layoutParams = params(topMargin = dp(24))
        isClickable = true
        setOnClickListener {
            // The sheet is dismissed before the callback runs, so a callback that opens another
            // sheet does so after this one is gone.
            dialog.dismiss()
            onPrimary()
        }
    }
    content.addView(primaryBtn)

    if (secondary != null) {
        val secondaryBtn = TextView(this).apply {
            text = secondary
            textSize = 15f
            gravity = Gravity.CENTER
            typeface = MEDIUM
            setTextColor(muted)
            setPadding(dp(16), dp(14), dp(16), dp(8))
            layoutParams = params(topMargin = dp(6))
            isClickable = true
            setOnClickListener {
                dialog.dismiss()
                onSecondary?.invoke()
            }
        }
        content.addView(secondaryBtn)
    }

    dialog = sheetFrame(cancelable, content)
    dialog.show()
    return dialog
}

fun MainActivity.showListSheet(
    title: String,
    subtitle: String,
    items: List<String>,
    onPick: (String) -> Unit
): Dialog {
    val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    content.addView(text(title, 24f, ink, true))
    content.addView(text(subtitle, 14f, muted, false, dp(4)))

    val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    lateinit var dialog: Dialog

    // Clears the list and rebuilds one row per matching item on every call.
    fun fill(query: String) {
        list.removeAllViews()
        // Match case-insensitively, ignoring anything that is not a letter or digit
        val q = query.lowercase().filter { it.isLetterOrDigit() }
        // For example, the query "Mr. B" reduces to "mrb" and matches the item "MR-B 12", which
        // reduces to "mrb12". A query made only of punctuation reduces to empty and shows every
        // item.
        val shown = items.filter { item ->
            q.isEmpty() || item.lowercase().filter { it.isLetterOrDigit() }.contains(q)
        }
        // An empty items list also produces this message.
        if (shown.isEmpty()) list.addView(text("Nothing matches.", 14f, muted, false, dp(16)))
        shown.forEach { item ->
            val row = TextView(this).apply {
                text = item
                textSize = 16f
                setTextColor(ink)
                typeface = MEDIUM
                setPadding(dp(16), dp(16), dp(16), dp(16))
                background = rounded(surface, 16)
                layoutParams = params(topMargin = dp(8))
                isClickable = true
                setOnClickListener {
                    dialog.dismiss()
                    onPick(item)
                }
            }
            list.addView(row)
        }
    }

    // Lists with six or fewer items get no search field and always show every item.
    if (items.size > 6) {
        content.addView(field("Search").apply {
            setSingleLine()
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // The list is refiltered on every text change.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { fill(s?.toString() ?: "") }
                override fun afterTextChanged(s: Editable?) {}
            })
            (layoutParams as LinearLayout.LayoutParams).topMargin = dp(14)
        })
    }

    // Initial fill with no query, so every item is shown.
    fill("")

    content.addView(ScrollView(this).apply {
        addView(list)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            minOf(dp(380), (resources.displayMetrics.heightPixels * 0.5f).toInt())
        )
    })

    content.addView(TextView(this).apply {
        text = "Cancel"
        textSize = 15f
        gravity = Gravity.CENTER
        typeface = MEDIUM
        setTextColor(muted)
        setPadding(dp(16), dp(14), dp(16), dp(4))
        layoutParams = params(topMargin = dp(8))
        isClickable = true
        // Dismisses without calling onPick.
        setOnClickListener { dialog.dismiss() }
    })

    dialog = sheetFrame(true, content)
    dialog.show()
    return dialog
}
