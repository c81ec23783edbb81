package com.velvelin.app

/** Reply of a send: shows the error, or stores the item and follows it. */
class SendReplyHandler(private val activity: MainActivity) : (GatewayReply) -> Unit {
    override fun invoke(reply: GatewayReply) {
        if (reply.error != null) activity.showError(reply.error)
        else {
            val item = reply.item
            // The item is stored before following starts. A reply with no error and no item does
            // nothing.
            if (item != null) {
                activity.ui.sendItem = item
                activity.follow(item, SendItemHandler(activity))
            }
        }
    }
}
