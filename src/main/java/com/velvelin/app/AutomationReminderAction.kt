package com.velvelin.app

// The Automations screen - Automation reminder action.
internal class AutomationReminderAction(private val activity: MainActivity) : () -> Unit {
    /**
     * Starts a reminder recipe with a daily interval: 1440 minutes is 24 hours.
     */
    override fun invoke() = openAutomation(activity, Automation(name = "", everyMin = 1440, isReminder = true), true)
}
