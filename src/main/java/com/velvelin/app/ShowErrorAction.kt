/*
 * A no-argument action whose invoke has no effect.
 */
package com.velvelin.app

object ShowErrorAction : () -> Unit {
    override fun invoke() {}
}
