/*
 * Reads ui.wdPhone anew on every call, so later edits are seen.
 */
package com.velvelin.app

class WithdrawPhoneGetter(private val activity: MainActivity) : () -> String {
    override fun invoke(): String {
        return activity.ui.wdPhone
    }
}
