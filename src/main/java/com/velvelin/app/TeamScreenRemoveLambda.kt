/*
 * Sends a remove call with the agent's deviceId under a Removing… label, reloading the team once
 * it succeeds.
 */
package com.velvelin.app

internal class TeamScreenRemoveLambda(private val activity: MainActivity, private val agent: Agent) : Function0<Unit> {
    override fun invoke() {
        chatCall(activity, "remove", arrayOf("deviceId" to agent.deviceId), "Removing…", TeamScreenReloadLambda(activity))
    }
}
