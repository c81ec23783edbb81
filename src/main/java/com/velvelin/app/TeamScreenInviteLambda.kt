/*
 * Handles an invite reply: reads the code, clears the typed name, shows the code in a sheet with a
 * copy action, then reloads the team.
 */
package com.velvelin.app

internal class TeamScreenInviteLambda(private val activity: MainActivity, private val name: String) : Function1<Remote.Reply, Unit> {
    override fun invoke(reply: Remote.Reply) {
        // Null only when json or the code object is absent; optString gives an empty string for a
        // missing field.
        val code = reply.json?.optJSONObject("code")?.optString("code")
        if (code == null) { activity.showError(reply.error ?: "Could not make a code."); return }
        activity.ui.inviteName = ""
        // A ten-character code splits as 4, 4 and 2 characters, e.g. "ABCDEFGHIJ" becomes "ABCD
        // EFGH IJ".
        val grouped = code.chunked(4).joinToString(" ")   // groups of four, space-separated
        activity.showSheet(R.drawable.lu_user_plus, grouped,
            "Give this code to $name. In the VelveLin app they tap Link phone and type it. It works for 10 minutes.",
            "Copy code", TeamScreenCopyCodeLambda(activity, code), "Done")
        loadTeam(activity)
    }
}
