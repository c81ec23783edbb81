/*
 * Deletes the automation being edited from the store, clears the edit state, then switches
 * screens.
 */
package com.velvelin.app

// Automation edit screen - Delete action.
internal class AutoEditDeleteAction(private val activity: MainActivity, private val item: Automation) : () -> Unit {
    override fun invoke() {
        AutomationStore.remove(activity, item.id)
        activity.ui.autoEdit = null; activity.go(19, true)
    }
}
