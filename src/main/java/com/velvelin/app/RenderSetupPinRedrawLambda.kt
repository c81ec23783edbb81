/*
 * Redraw callback for the PIN step; its String argument is ignored.
 */
package com.velvelin.app

import kotlin.jvm.internal.Lambda

internal class RenderSetupPinRedrawLambda(private val activity: MainActivity) : Lambda<Unit>(1), (String) -> Unit {
    override fun invoke(it: String) = activity.render()
}
