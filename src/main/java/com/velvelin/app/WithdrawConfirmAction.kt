/*
 * Asks for the PIN with the formatted amount, then withdraws through WithdrawPinHandler.
 */
package com.velvelin.app

class WithdrawConfirmAction(
    private val activity: MainActivity,
    private val amount: Double,
) : () -> Unit {
    override fun invoke() {
        activity.withPin("Confirm withdrawing ${Remote.money(amount)}.", WithdrawPinHandler(activity, amount))
    }
}
