package com.velvelin.app

import kotlin.jvm.internal.Ref

/**
 * One poll of a followed item. Stands down once the screen's watch token has changed; otherwise
 * updates the item, re-renders a gateway screen, and polls again while the item is missing or
 * still pending or processing, up to 100 tries.
 */
class FollowStepHandler(
    private val token: Int,
    private val activity: MainActivity,
    private val update: (Item) -> Unit,
    private val tries: Ref.IntRef,
    private val first: Item,
) : (GatewayReply) -> Unit {
    override fun invoke(reply: GatewayReply) {
        if (token != activity.ui.watchToken) return               // left the screen — stand down
        val item = reply.item
        if (item != null) {
            // update runs on every received item. Rendering happens only when the current tab is a
            // gateway screen.
            update(item)
            if (activity.tab in GATEWAY_SCREENS) activity.render()
        }
        // A missing item also counts as unfinished. Once tries.element reaches 100, no further
        // step is scheduled.
        if ((item == null || item.status == "pending" || item.status == "processing") && tries.element < 100)
            followStep(activity, token, tries, first, update)
    }
}

/** Polls [first] once more after three seconds, unless a newer watch has begun by then. */
fun followStep(activity: MainActivity, token: Int, tries: Ref.IntRef, first: Item, update: (Item) -> Unit) {
    activity.handler.postDelayed({
        if (token == activity.ui.watchToken) {
            tries.element += 1
            activity.gatewayCall("status", "id" to first.id, redraw = false,
                done = FollowStepHandler(token, activity, update, tries, first))
        }
    }, 3_000)
}
