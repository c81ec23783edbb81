/*
 * Handles an unassign reply the same way: an error is shown alone, success clears convo and
 * chatLoaded, then goes back.
 */
package com.velvelin.app

internal class ConvoScreenUnassignLambda(private val activity: MainActivity) : Function1<Remote.Reply, Unit> {
    override fun invoke(reply: Remote.Reply) {
        if (reply.error != null) activity.showError(reply.error)
        else { activity.ui.convo = null; activity.ui.chatLoaded = false; activity.goBack() }
    }
}
