package com.velvelin.app

import android.Manifest
import android.os.PowerManager
import com.velvelin.stub.GatewayDesk
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {

    /**
     * Adds a succeeded collect payment with no fee; the id comes from the list size so each one
     * differs.
     */
    private fun paid(amount: Double, phone: String, at: Instant) = server.gateway.payments.add(
        GatewayDesk.Payment("p${server.gateway.payments.size}", "collect", amount, 0.0, phone, "Ama Mensah", "", at)
            .apply { status = "succeeded" })

    @Test
    fun homeShowsTheSummaryOfThePaymentsAndRetriesAFailedOne() {
        paid(40.0, "0244123456", Instant.now())
        // The first load cannot connect, so the error and Try again show.
        launch(serverUrl = "http://127.0.0.1:9")
        shows("Could not load your payments.")
        config.server = server.url
        tap("Try again")
        shows("GH₵40.00", "1 payment", "This week", "Ama Mensah", "MTN", "+GH₵40.00", "1 of 50 payments this month")
        // One payment must read "1 payment", never "1 payments".
        assertFalse(screenText().contains("1 payments"))
        paid(60.0, "0244123456", Instant.now().minus(3, ChronoUnit.DAYS))
        tap("Menu")
        tap("Home")
        // The three-day-old payment counts this month only when three days ago falls in the same
        // month.
        val inMonth = if (LocalDate.now().minusDays(3).month == LocalDate.now().month) 2 else 1
        shows("GH₵100.00", "2 payments", "$inMonth of 50 payments this month")
        // Days run oldest first, with today last: the 60 from three days back sits at index 3 and
        // today's 40 at index 6.
        assertEquals(listOf(0.0, 0.0, 0.0, 60.0, 0.0, 0.0, 40.0), activity.ui.summary!!.days)
        shot("home")
        tap("Turn on alerts")
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun theWizardWalksEveryStepAfterLinking() {
        launch(linked = false)
        type("1234 5678", server.pairingCode)
        tap("Link phone")
        shows("Step 1 of 6", "Welcome")
        tap("Get started")
        shows("Allow alerts")
        // Back inside the wizard returns to step one rather than leaving the app.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals(0, activity.setup)
        tap("Get started")
        tap("Allow alerts")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Request code 1 carries the alerts answer; 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
        tap("Next")
        shows("Keep it running")
        tap("Not now")
        tap("Create PIN")
        // The new PIN is typed twice. It is asked once more below to confirm the withdrawal
        // number.
        type("PIN", "1234"); tap("Next")
        type("PIN", "1234"); tap("Save PIN")
        tap("Next")
        shows("Your withdrawal number")
        type("024 412 3456", "0551234567")
        shows("Efua Asante")
        tap("Save number")
        type("PIN", "1234"); tap("Confirm")
        shows("Withdrawals go to 0551234567.")
        shot("wizard-withdraw")
        tap("Next")
        shows("You're all set")
        tap("Go to Home")
        assertEquals(1, activity.tab)
        // setup is -1 once the wizard is left.
        assertEquals(-1, activity.setup)
    }

    @Test
    fun satisfiedStepsArePassedAndBackReviewsThem() {
        // With PIN, number, alerts and battery already in place, every step after Welcome is
        // passed over.
        server.gateway.pin = "1234"
        server.gateway.withdrawPhone = "0244123456"
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        launch(linked = false)
        type("1234 5678", server.pairingCode)
        tap("Link phone")
        tap("Get started")
        shows("You're all set")
        tap("‹ Back")
        shows("Your withdrawal number", "Withdrawals go to 0244123456.")
        // Back from the last step opens the step before it in review mode.
        assertTrue(activity.reviewing)
    }

    @Test
    fun billingStaysUnpaidWhilePlanAndRenewalAreSet() {
        launch()
        tap("Menu")
        tap("Settings")
        shows("Plan: free", "0 days left", "Your plan is not paid.")
        tap("Yearly · GH₵500.00 for 365 days")
        tap("Renew automatically")
        assertEquals("yearly", server.account.autoPlan)
        assertTrue(server.account.autoRenew)
        // Choosing a plan and renewal does not pay for it; days left stays 0.
        shows("0 days left")
        tap("Open the plan page")
        assertEquals("$SITE/billing", shadowOf(activity).nextStartedActivity.data.toString())
    }

    @Test
    fun integrationSavesTheWebhookAndSwitchesMode() {
        launch()
        tap("Menu")
        tap("Settings")
        shows("API key (shown once: copy it now)", "Test balance GH₵1,000.00")
        type("https://example.com/hook", "http://shop.example/hook")
        tap("Save address")
        // Only https addresses are accepted.
        shows("The webhook address must start with https://")
        type("https://example.com/hook", "https://shop.example/hook")
        tap("Save address")
        assertEquals("https://shop.example/hook", server.account.webhookUrl)
        tap("Live")
        assertTrue(server.account.live)
        shot("integration")
    }
}
