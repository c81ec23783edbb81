/*
 * Returns ui.wdPhone as it is at each call, not when built.
 */
package com.velvelin.app

import kotlin.jvm.internal.Lambda

internal class RenderSetupPhoneLambda(private val activity: MainActivity) : Lambda<String>(0), () -> String {
    override fun invoke() = activity.ui.wdPhone
}
