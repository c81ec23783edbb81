package com.velvelin.app

/** First entry of the new PIN; asks for it once more. */
internal class ChangePinFirstHandler(private val activity: MainActivity,private val old: String) : (String) -> Unit {
    override fun invoke(code: String) {
        // The typed code becomes first in the confirm handler, which compares the two entries.
        activity.showPinSheet("Confirm new PIN", "Type the new PIN once more.", "Save PIN", ChangePinConfirmHandler(code, activity, old))
    }
}
