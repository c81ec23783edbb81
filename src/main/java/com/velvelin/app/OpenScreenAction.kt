/*
 * A no-argument action whose invoke has no effect.
 */
package com.velvelin.app

object OpenScreenAction : () -> Unit {
    override fun invoke() {}
}
