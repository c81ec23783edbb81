package com.velvelin.app

/** Second entry of the new PIN; saves it together with the old PIN when both entries match. */
internal class ChangePinConfirmHandler(private val first: String,private val activity: MainActivity,private val old: String) : (String) -> Unit {
    override fun invoke(confirmPin: String) {
        // If the entries differ, an error is shown and nothing is sent. If they match, the new PIN
        // goes out with the old one.
        if (first != confirmPin) activity.showError("The two PINs were different. Try again.")
        else activity.gatewayCall("change_pin", "old" to old, "new" to first, loader = "Saving…") { ChangePinReplyHandler(activity)(it) }
    }
}
