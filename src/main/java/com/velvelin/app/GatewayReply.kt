package com.velvelin.app

/** The parsed outcome of a gateway call. */
class GatewayReply(
    val gateway: Gateway?,
    val note: String?,
    val item: Item?,
    val link: LinkInfo?,
    val name: String?,
    val error: String?,
    /** Network returned by a lookup, when present. */
    val lookupNetwork: String? = null,
) {
    val ok: Boolean get() = error == null
}
