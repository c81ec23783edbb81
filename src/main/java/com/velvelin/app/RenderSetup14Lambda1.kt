package com.velvelin.app

import kotlin.jvm.internal.Lambda

// Start the PIN creation flow, then redraw.
internal class RenderSetup14Lambda1(private val activity: MainActivity) : Lambda<Unit>(0), () -> Unit {
    /**
     * The redraw is passed to createPinFlow as a callback rather than run here.
     */
    override fun invoke() = activity.createPinFlow(RenderSetup14Lambda11(activity))
}
