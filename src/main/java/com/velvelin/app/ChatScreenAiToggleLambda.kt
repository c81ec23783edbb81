/*
 * Applies the reply to switching AI on or off: an error is shown and leaves aiEnabled unchanged;
 * otherwise the flag is stored.
 */
package com.velvelin.app

internal class ChatScreenAiToggleLambda(
    private val activity: MainActivity,
    private val on: Boolean,
) : Function1<Remote.Reply, Unit> {
    override fun invoke(reply: Remote.Reply) {
        if (reply.error != null) {
            activity.showError(reply.error)
            return
        }
        activity.ui.aiEnabled = on
        // Turning AI on while aiReady is false opens chat setup instead of a plain render.
        if (on && !activity.ui.aiReady) enterChatSetup(activity) else activity.render()
    }
}
