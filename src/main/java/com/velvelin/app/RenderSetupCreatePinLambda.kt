package com.velvelin.app

import kotlin.jvm.internal.Lambda

// Start the PIN creation flow, then redraw.
internal class RenderSetupCreatePinLambda(private val activity: MainActivity) : Lambda<Unit>(0), () -> Unit {
    /**
     * The redraw is passed to createPinFlow as a callback rather than run here.
     */
    override fun invoke() = activity.createPinFlow(RenderSetupCreatePinRedrawLambda(activity))
}
