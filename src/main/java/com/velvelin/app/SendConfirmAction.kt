/*
 * Asks for the PIN with a message naming the formatted amount and phone, then sends through
 * SendPinHandler.
 */
package com.velvelin.app

class SendConfirmAction(
    private val activity: MainActivity,
    private val amount: Double,
    private val phone: String,
) : () -> Unit {
    override fun invoke() {
        activity.withPin("Confirm sending ${Remote.money(amount)} to $phone.", SendPinHandler(activity, amount, phone))
    }
}
