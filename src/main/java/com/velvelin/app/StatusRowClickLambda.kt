package com.velvelin.app

import kotlin.jvm.internal.Lambda

internal class StatusRowClickLambda(private val action: () -> Unit) : Lambda<Unit>(0), () -> Unit {
    /**
     * Runs action on each call and holds no state of its own.
     */
    override fun invoke() = action()
}
