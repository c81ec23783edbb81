package com.velvelin.app

/**
 * Saves the withdraw phone and PIN through the gateway once the PIN is entered.
 */
class WithdrawPinHandler(
    private val activity: MainActivity,
    private val phone: String,
) : Function1<String, Unit> {

    /**
     * On error the editing state and phone are left as they were.
     */
    override fun invoke(pin: String) {
        activity.gatewayCall(
            "setwithdraw",
            arrayOf("phone" to phone, "pin" to pin),
            "Saving…"
        ) { reply ->
            if (reply.error != null) {
                showError(activity, reply.error)
            } else {
                activity.ui.wdEditing = false
                activity.ui.wdPhone = ""
                // Opened from Settings: go back there once saved.
                if (activity.ui.wdFromSettings) {
                    // Cleared before going back, so a later save not opened from Settings does not
                    // navigate.
                    activity.ui.wdFromSettings = false
                    goBack(activity)
                }
            }
        }
    }
}
