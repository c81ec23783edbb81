/*
 * Passes the raw, ungrouped invite code to activity.copy under the label Invite code.
 */
package com.velvelin.app

internal class TeamScreenCopyCodeLambda(private val activity: MainActivity, private val code: String) : Function0<Unit> {
    override fun invoke() { activity.copy("Invite code", code) }
}
