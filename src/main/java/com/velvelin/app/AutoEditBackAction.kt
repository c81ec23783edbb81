package com.velvelin.app

// Automation edit screen - Back action.
internal class AutoEditBackAction(private val activity: MainActivity) : () -> Unit {
    /**
     * Only navigates back; nothing is stored from here.
     */
    override fun invoke() = activity.goBack()
}
