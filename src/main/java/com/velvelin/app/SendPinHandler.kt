package com.velvelin.app

/**
 * Sends once the PIN is entered. Without a typed name, the saved name for the phone is used.
 */
class SendPinHandler(
    private val activity: MainActivity,
    private val amount: Double?,
    private val phone: String,
) : (String) -> Unit {
    override fun invoke(pin: String) {
        // A blank typed name falls back to names[phone]. If no name is saved, an empty string is
        // sent.
        val name = activity.ui.sendName.ifBlank { activity.ui.names[phone].orEmpty() }
        // ui.sendKey is read at PIN entry, not when the handler was built.
        activity.gatewayCall(
            "transfer",
            "amount" to amount, "phone" to phone, "name" to name,
            "pin" to pin, "key" to activity.ui.sendKey,
            loader = "Sending…",
        ) { SendReplyHandler(activity)(it) }
    }
}
