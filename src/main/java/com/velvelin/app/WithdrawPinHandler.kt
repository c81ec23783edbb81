package com.velvelin.app

/** Withdraws the amount once the PIN is entered. */
class WithdrawPinHandler(private val activity: MainActivity,private val amount: Double?) : (String) -> Unit {
    override fun invoke(pin: String) {
        // amount may be null and is sent as is. wdKey is read at PIN entry.
        activity.gatewayCall(
            "withdraw",
            arrayOf("amount" to amount, "pin" to pin, "key" to activity.ui.wdKey),
            "Sending…",
        ) { WithdrawReplyHandler(activity)(it) }
    }
}
