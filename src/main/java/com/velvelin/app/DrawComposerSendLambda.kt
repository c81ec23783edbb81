/*
 * Hands a send reply to appendSent, along with a callback bound to this input and body that
 * appendSent may run.
 */
package com.velvelin.app

import android.widget.EditText

internal class DrawComposerSendLambda(
    private val activity: MainActivity,
    private val input: EditText,
    private val body: String,
) : Function1<Remote.Reply, Unit> {
    override fun invoke(reply: Remote.Reply) {
        appendSent(
            activity, reply,
            // Puts the typed text back into the composer.
            DrawComposerRestoreLambda(input, body),
        )
    }
}
