/*
 * Sends the received string as pin, with the fixed phone, to gatewayCall under a "Saving…" loader,
 * and hands the reply to RenderSetupSaveNumberReplyLambda.
 */
package com.velvelin.app

import kotlin.jvm.internal.Lambda

internal class RenderSetupSaveNumberLambda(
    private val activity: MainActivity,
    private val phone: String,
) : Lambda<Unit>(1), (String) -> Unit {
    override fun invoke(confirmed: String) = activity.gatewayCall(
        "set_withdraw_number", "phone" to phone, "pin" to confirmed, loader = "Saving…",
        done = RenderSetupSaveNumberReplyLambda(activity),
    )
}
