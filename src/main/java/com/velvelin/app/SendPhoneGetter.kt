/*
 * Reads ui.sendPhone anew on every call, so later edits are seen.
 */
package com.velvelin.app

class SendPhoneGetter(private val activity: MainActivity) : () -> String {
    override fun invoke(): String {
        return activity.ui.sendPhone
    }
}
