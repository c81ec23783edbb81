package com.velvelin.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkPhoneTest : AppTest() {

    @Test
    fun thePrintedCodeLinksThePhone() {
        launch(linked = false)
        assertTrue(screenText().contains("Link this phone"))
        type("1234 5678", server.pairingCode)
        tap("Link phone")
        assertTrue(config.paired)
        assertTrue(server.devices.containsKey(config.deviceId))
        assertTrue(screenText().contains("Step 1 of 6"))
        shot("linked")
    }

    @Test
    fun aWrongCodeShowsItsErrorAndStaysUnlinked() {
        launch(linked = false)
        type("1234 5678", "11112222")
        tap("Link phone")
        assertFalse(config.paired)
        assertTrue(screenText().contains("That code is not right. Check it and try again."))
        shot("wrong-code")
    }

    @Test
    fun aRemovedPhoneGoesBackToLinkPhone() {
        launch()
        // With every device gone, the next gateway call finds this phone removed, and render()
        // shows linking again.
        server.devices.clear()
        activity.enterGateway()
        settle()
        assertTrue(config.removed)
        activity.render()
        assertEquals(true, screenText().contains("Link this phone"))
    }
}
