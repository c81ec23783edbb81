package com.velvelin.app

/** Withdraws the amount once the PIN is entered. */
class WithdrawPinHandler(private val activity: MainActivity,private val amount: Double?) : (String) -> Unit {
    override fun invoke(pin: String) {
        // amount may be null and is sent as is. wdKey is read at PIN entry.
        activity.gatewayCall(
            "withdraw_stored",
            "amount" to amount, "pin" to pin, "key" to activity.ui.wdKey,
            loader = "Sending…",
        ) { WithdrawReplyHandler(activity)(it) }
    }
}

/**
 * Saves the withdraw phone and PIN through the gateway once the PIN is entered.
 */
class WithdrawNumberPinHandler(
    private val activity: MainActivity,
    private val phone: String,
) : Function1<String, Unit> {

    /**
     * On error the editing state and phone are left as they were.
     */
    override fun invoke(pin: String) {
        activity.gatewayCall(
            "set_withdraw_number",
            "phone" to phone, "pin" to pin,
            loader = "Saving…",
        ) { reply ->
            if (reply.error != null) {
                activity.showError(reply.error)
            } else {
                activity.ui.wdEditing = false
                activity.ui.wdPhone = ""
                // Opened from Settings: go back there once saved.
                if (activity.ui.wdFromSettings) {
                    // Cleared before going back, so a later save not opened from Settings does not
                    // navigate.
                    activity.ui.wdFromSettings = false
                    activity.goBack()
                }
            }
        }
    }
}
