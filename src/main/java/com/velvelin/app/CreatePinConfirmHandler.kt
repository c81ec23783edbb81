package com.velvelin.app

/** Both PINs typed; must match before anything is sent to the gateway. */
internal class CreatePinConfirmHandler(private val first: String,private val activity: MainActivity,private val then: (String) -> Unit) : (String) -> Unit {
    override fun invoke(confirmPin: String) {
        // Only matching entries reach set_pin. Unlike the change flow, no oldPin is sent.
        if (first != confirmPin) activity.showError("The two PINs were different. Try again.")
        else activity.gatewayCall("set_pin", "pin" to first, loader = "Saving your PIN…", redraw = false, done = CreatePinSavedHandler(activity, then, first))
    }
}
