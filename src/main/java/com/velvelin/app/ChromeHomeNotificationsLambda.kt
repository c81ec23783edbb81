/*
 * No-argument callback that only calls the activity's askForNotifications.
 */
package com.velvelin.app

internal class ChromeHomeNotificationsLambda(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() { activity.askForNotifications() }
}
