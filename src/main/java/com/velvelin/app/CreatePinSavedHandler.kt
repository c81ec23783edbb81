/*
 * Handles the set_pin reply: an error is shown; otherwise the confirmed PIN in first is passed on
 * to then.
 */
package com.velvelin.app

class CreatePinSavedHandler(
    private val activity: MainActivity,
    private val then: (String) -> Unit,
    private val first: String,
) : (GatewayReply) -> Unit {
    override fun invoke(reply: GatewayReply) {
        if (reply.error != null) activity.showError(reply.error) else then(first)
    }
}
