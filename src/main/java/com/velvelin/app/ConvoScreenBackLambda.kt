/*
 * On error it only shows the message and stays; on success it clears convo and chatLoaded before
 * going back.
 */
package com.velvelin.app

internal class ConvoScreenBackLambda(private val activity: MainActivity) : Function1<Remote.Reply, Unit> {
    override fun invoke(reply: Remote.Reply) {
        if (reply.error != null) activity.showError(reply.error)
        else { activity.ui.convo = null; activity.ui.chatLoaded = false; activity.goBack() }
    }
}
