/*
 * Reads ui.reqPhone anew on every call, so later edits are seen.
 */
package com.velvelin.app

class RequestPhoneGetter(private val activity: MainActivity) : () -> String {
    override fun invoke(): String {
        return activity.ui.reqPhone
    }
}
