/*
 * Callback that writes the captured body back into the composer field.
 */
package com.velvelin.app

import android.widget.EditText

internal class DrawComposerRestoreLambda(private val input: EditText, private val body: String) : Function0<Unit> {
    override fun invoke() { input.setText(body) }
}
