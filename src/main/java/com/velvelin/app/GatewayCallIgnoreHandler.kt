/*
 * Accepts any gateway reply and does nothing with it.
 */
package com.velvelin.app

object GatewayCallIgnoreHandler : (GatewayReply) -> Unit {
    override fun invoke(reply: GatewayReply) {}
}
