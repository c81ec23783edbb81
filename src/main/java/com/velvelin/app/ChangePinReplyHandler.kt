/*
 * Handles the change_pin reply built in ChangePinConfirmHandler: an error goes to showError;
 * otherwise a short toast confirms the change.
 */
package com.velvelin.app

import android.widget.Toast

/** Reply of the new-PIN save. */
internal class ChangePinReplyHandler(private val activity: MainActivity) : (GatewayReply) -> Unit {
    override fun invoke(reply: GatewayReply) {
        if (reply.error != null) activity.showError(reply.error) else Toast.makeText(activity, "Your PIN was changed.", Toast.LENGTH_SHORT).show()
    }
}
