package com.velvelin.app

/** Reply of a request: keeps the error, or stores the item and follows it. */
class RequestReplyHandler(private val activity: MainActivity) : (GatewayReply) -> Unit {
    override fun invoke(reply: GatewayReply) {
        // Errors are stored in reqError rather than passed to showError.
        if (reply.error != null) {
            activity.ui.reqError = reply.error
        } else {
            val item = reply.item
            // If there is no item, nothing is stored or followed.
            if (item != null) {
                activity.ui.reqItem = item
                activity.follow(item, RequestItemHandler(activity))
            }
        }
    }
}
