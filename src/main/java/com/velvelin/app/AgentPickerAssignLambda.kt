/*
 * Handles an agent-assignment reply: an error is only shown; on success it clears the stored convo
 * and chatLoaded, toasts the agent's name and goes back.
 */
package com.velvelin.app

import android.widget.Toast

internal class AgentPickerAssignLambda(private val activity: MainActivity, private val agent: Agent) : Function1<Remote.Reply, Unit> {
    override fun invoke(reply: Remote.Reply) {
        if (reply.error != null) activity.showError(reply.error)
        else { activity.ui.convo = null; activity.ui.chatLoaded = false
            Toast.makeText(activity, "Assigned to ${agent.name}.", Toast.LENGTH_SHORT).show()
            activity.goBack() }
    }
}
