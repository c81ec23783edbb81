/*
 * Shows the reply's error, or on success clears ui.wdPhone and redraws so the setup step
 * re-checks.
 */
package com.velvelin.app

import kotlin.jvm.internal.Lambda

internal class RenderSetupSaveNumberReplyLambda(private val activity: MainActivity) : Lambda<Unit>(1), (GatewayReply) -> Unit {
    override fun invoke(reply: GatewayReply) {
        if (reply.error != null) activity.showError(reply.error)
        else { activity.ui.wdPhone = ""; activity.render() }
    }
}
