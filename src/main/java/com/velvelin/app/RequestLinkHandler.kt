/*
 * Stores a reply's error in reqError, or else its link in reqLink.
 */
package com.velvelin.app

class RequestLinkHandler(private val activity: MainActivity) : (GatewayReply) -> Unit {
    override fun invoke(reply: GatewayReply) {
        if (reply.error != null) activity.ui.reqError = reply.error else activity.ui.reqLink = reply.link
    }
}
