/*
 * Adapts a String callback to TextWatcher: every onTextChanged passes the whole current text,
 * empty for null, while the before and after callbacks do nothing.
 */
package com.velvelin.app

import android.text.Editable
import android.text.TextWatcher

// Minimal TextWatcher that only reports text changes.
class ChangeWatcher(private val onChange: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        onChange(s?.toString().orEmpty())
    }
    override fun afterTextChanged(s: Editable?) {}
}
