/*
 * Reply handler for team actions: an error is shown, otherwise the team is reloaded through
 * loadTeam.
 */
package com.velvelin.app

internal class TeamScreenReloadLambda(private val activity: MainActivity) : Function1<Remote.Reply, Unit> {
    override fun invoke(reply: Remote.Reply) {
        if (reply.error != null) activity.showError(reply.error) else loadTeam(activity)
    }
}
