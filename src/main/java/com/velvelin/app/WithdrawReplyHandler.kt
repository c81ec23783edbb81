/*
 * Handles the withdraw_stored reply: an error is shown; otherwise a returned item is stored in
 * wdItem and followed.
 */
package com.velvelin.app

class WithdrawReplyHandler(private val activity: MainActivity) : (GatewayReply) -> Unit {
    override fun invoke(reply: GatewayReply) {
        if (reply.error != null) {
            activity.showError(reply.error)
        } else {
            val item = reply.item
            // A reply with neither error nor item changes nothing.
            if (item != null) {
                activity.ui.wdItem = item
                activity.follow(item, WithdrawItemHandler(activity))
            }
        }
    }
}
