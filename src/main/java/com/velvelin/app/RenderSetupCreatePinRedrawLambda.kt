/*
 * Callback taking a String, ignoring it, and redrawing the activity's current screen.
 */
package com.velvelin.app

import kotlin.jvm.internal.Lambda

internal class RenderSetupCreatePinRedrawLambda(private val activity: MainActivity) : Lambda<Unit>(1), (String) -> Unit {
    override fun invoke(it: String) {
        activity.render()
    }
}
