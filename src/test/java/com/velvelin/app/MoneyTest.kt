package com.velvelin.app

import android.content.ClipboardManager
import android.content.Context
import com.velvelin.stub.GatewayDesk
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class MoneyTest : AppTest() {

    /** Starts the app and opens the Gateway section from the menu. */
    private fun gateway(serverUrl: String = server.url) {
        launch(serverUrl = serverUrl)
        tap("Menu")
        tap("Gateway")
    }

    private fun enterPin(pin: String, button: String) {
        type("PIN", pin)
        tap(button)
    }

    @Test
    fun overviewShowsTheWalletLinksAndActivity() {
        server.gateway.wallet = 250.0
        server.gateway.payments.add(GatewayDesk.Payment("p1", "collect", 100.0, 3.0, "0244123456", "Ama Mensah", "Order 7", Instant.now())
            .apply { status = "succeeded" })
        server.gateway.links.add(GatewayDesk.Link("l1", "https://pay.example/l1", 20.0, "Bread"))
        gateway()
        // The 3.00 fee on the 100 payment leaves 97.00 net, shown for today and in the list.
        shows("Wallet balance", "GH₵250.00", "Today GH₵97.00 · 1 payment", "Bread", "GH₵20.00 · 0 paid", "Ama Mensah", "+GH₵97.00")
        shot("overview")
        tap("Hide balance")
        assertTrue(config.hideBalance)
        shows("GH₵ ••••••")
        tap("Copy")
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://pay.example/l1", clip.primaryClip!!.getItemAt(0).text)
        tap("Finish setting up your money")
        // The banner opens setup at the PIN step as a fresh run, not a review.
        assertEquals(activity.steps().indexOf(MainActivity.Step.PIN), activity.setup)
        assertFalse(activity.reviewing)
    }

    @Test
    fun shortcutsWaitWhileTheGatewayIsNotReadyAndAFailedLoadCanBeTriedAgain() {
        server.gateway.ready = false
        // The first load cannot connect. After Try again the gateway answers but is not ready, so
        // Send shows Unavailable and stays on tab 10.
        gateway(serverUrl = "http://127.0.0.1:9")
        shows("Could not reach VelveLin. Check your internet and try again.")
        config.server = server.url
        tap("Try again")
        shows("Payments are unavailable at the moment. Please try again shortly.")
        tap("Send")
        shows("Unavailable")
        assertEquals(10, activity.tab)
    }

    @Test
    fun requestByPromptFollowsThePaymentUntilItArrives() {
        gateway()
        tap("Request")
        tap("Send prompt")
        shows("Enter the amount.")
        type("0.00", "100")
        // 3% of 100 is 3.00, so 97.00 reaches the wallet.
        shows("Fee GH₵3.00 · you receive GH₵97.00")
        type("024 412 3456", "0244")
        tap("Send prompt")
        // A partial number is refused only when sending.
        shows("Enter a Ghana Mobile Money number, like 0244123456.")
        type("024 412 3456", "0244123456")
        shows("Ama Mensah")
        tap("Send prompt")
        shows("Waiting for approval", "Done for now")
        later(3)
        later(3)
        shows("Payment received", "GH₵97.00 is in your wallet after the fee.")
        shot("request-received")
        tap("Done")
        assertEquals(10, activity.tab)
        shows("GH₵97.00")
    }

    @Test
    fun aPromptToANumberWithoutAnAccountEndsNotCompletedAndCanBeTriedAgain() {
        gateway()
        tap("Request")
        type("0.00", "40")
        type("024 412 3456", "0277777777")
        tap("Send prompt")
        later(3)
        later(3)
        shows("Not completed", "0277777777 has no Mobile Money account.")
        tap("Try again")
        shows("Send prompt")
        // Try again keeps the amount already typed.
        assertEquals("40", activity.ui.reqAmount)
    }

    @Test
    fun leavingTheProgressStopsFollowingThePayment() {
        gateway()
        tap("Request")
        type("0.00", "40")
        type("024 412 3456", "0244123456")
        tap("Send prompt")
        tap("Done for now")
        later(3)
        later(3)
        // After Done for now, the payment is never polled.
        assertEquals(0, server.gateway.payments[0].polls)
    }

    @Test
    fun requestByLinkWithAndWithoutAnAmount() {
        gateway()
        tap("Request")
        tap("Payment link")
        // 12,x is not an amount. Left empty, the customer chooses.
        type("Leave empty to let the customer choose", "12,x")
        tap("Create link")
        shows("That amount does not look right.")
        type("Leave empty to let the customer choose", "")
        tap("Create link")
        shows("Your payment link", "The customer chooses the amount", "Share")
        tap("Make another link")
        type("Leave empty to let the customer choose", "25")
        type("Order 1042", "Cake")
        tap("Create link")
        shows("GH₵25.00 · Cake")
        tap("Copy")
        assertEquals(2, server.gateway.links.size)
        shot("request-link")
    }

    @Test
    fun sendCreatesThePinFirstThenSends() {
        server.gateway.wallet = 100.0
        gateway()
        tap("Send")
        shows("Available in your wallet", "GH₵100.00", "Up to GH₵5,000.00 a day.")
        tap("Continue")
        shows("Enter the amount.")
        type("0.00", "200")
        // Both fees fit 1% plus 0.50, rounded once: 2.00 + 0.50 on 200, and 0.985 + 0.50 = 1.485,
        // giving 1.49 on 98.50.
        shows("Fee GH₵2.50 · GH₵202.50 leaves your wallet")
        type("024 412 3456", "0201234567")
        shows("Kofi Boateng")
        tap("Continue")
        shows("Your wallet has GH₵100.00. You need GH₵202.50.")
        type("0.00", "98.5")
        tap("Continue")
        shows("Send GH₵98.50?", "To Kofi Boateng · 0201234567 (Telecel). Fee GH₵1.49. GH₵99.99 leaves your wallet.")
        tap("Continue")
        // With no PIN yet, sending asks to create one, typed twice.
        enterPin("1234", "Next")
        enterPin("1234", "Save PIN")
        assertEquals("1234", server.gateway.pin)
        shows("Sending")
        later(3)
        later(3)
        shows("Money sent")
        // 98.50 plus its 1.49 fee is 99.99, so 0.01 stays.
        assertEquals(0.01, server.gateway.wallet, 0.0001)
    }

    @Test
    fun withdrawSavesTheFirstNumberThenWithdrawsEverything() {
        server.gateway.wallet = 103.0
        gateway()
        tap("Withdraw")
        shows("Where should we send it?")
        type("024 412 3456", "0551234567")
        shows("Efua Asante")
        // The first withdrawal saves the number, which needs a new PIN typed twice.
        tap("Save number")
        enterPin("1234", "Next")
        enterPin("1234", "Save PIN")
        shows("Sending to", "0551234567", "MTN · Efua Asante")
        type("0.00", "2")
        tap("Withdraw")
        shows("The smallest withdrawal is GH₵5.00.")
        type("0.00", "500")
        tap("Withdraw")
        // 500 plus its 5.50 fee needs 505.50.
        shows("Your wallet has GH₵103.00. You need GH₵505.50.")
        tap("Withdraw everything")
        // 101.48 plus its fee of 1.0148 + 0.50, rounded to 1.51, is 102.99, so 0.01 of the 103.00
        // stays.
        assertEquals("101.48", activity.ui.wdAmount)
        tap("Withdraw")
        shows("Withdraw GH₵101.48?")
        tap("Continue")
        // The PIN is asked again to confirm the withdrawal.
        enterPin("1234", "Confirm")
        shows("On its way")
        later(3)
        later(3)
        shows("Withdrawal sent")
        assertEquals(0.01, server.gateway.wallet, 0.0001)
    }

    @Test
    fun changingTheNumberAsksOnceMoreAfterAWrongPinAndCancelReturnsToSettings() {
        server.gateway.pin = "1234"
        server.gateway.withdrawPhone = "0551234567"
        launch()
        tap("Menu")
        tap("Settings")
        tap("Withdrawal number")
        assertEquals(13, activity.tab)
        shows("Change your number")
        type("024 412 3456", "0244123456")
        tap("Save number")
        enterPin("9999", "Confirm")
        // A wrong PIN keeps the PIN screen open for another try.
        shows("That PIN is not right.", "Enter your PIN")
        enterPin("1234", "Confirm")
        assertEquals("0244123456", server.gateway.withdrawPhone)
        assertEquals("Withdrawal number saved", ShadowToast.getTextOfLatestToast())
        tap("Change number")
        tap("Cancel")
        // Cancel on the change-number screen returns to Settings, tab 2.
        assertEquals(2, activity.tab)
    }

    @Test
    fun settingsChangesThePin() {
        server.gateway.pin = "1234"
        launch()
        tap("Menu")
        tap("Settings")
        shot("settings")
        tap("Change PIN")
        // The current PIN first, then the new one, entered once.
        enterPin("1234", "Next")
        enterPin("5678", "Next")
        assertEquals("5678", server.gateway.pin)
        assertEquals("PIN changed", ShadowToast.getTextOfLatestToast())
    }
}
