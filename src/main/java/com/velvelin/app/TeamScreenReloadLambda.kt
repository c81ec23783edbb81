package com.velvelin.app

internal class TeamScreenReloadLambda(private val activity: MainActivity) : Function1<Remote.Reply, Unit> {
    override fun invoke(reply: Remote.Reply) {
        // The team list is reloaded after each call, so a teammate already gone leaves it too.
        if (reply.error != null) activity.showError(reply.error)
        loadTeam(activity)
    }
}
