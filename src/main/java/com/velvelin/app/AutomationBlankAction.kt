package com.velvelin.app

// The Automations screen - Automation blank action.
internal class AutomationBlankAction(private val activity: MainActivity) : () -> Unit {
    /**
     * Opens a new automation with every field at its default.
     */
    override fun invoke() = openAutomation(activity, Automation(), true)
}
