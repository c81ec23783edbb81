package com.velvelin.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MoneyRulesTest {

    @Test
    fun cleanGhPhoneTakesLocalAndInternationalFormsOnly() {
        // +233 becomes a leading 0 and spaces are dropped. 0144123456 is refused, and so are nine
        // digits.
        assertEquals("0244123456", cleanGhPhone("+233 24 412 3456"))
        assertEquals("0551234567", cleanGhPhone("055 123 4567"))
        assertNull(cleanGhPhone("0144123456"))
        assertNull(cleanGhPhone("024412345"))
    }

    @Test
    fun parseAmountRoundsToPesewasAndRefusesWhatIsNoAmount() {
        // Commas are dropped and 1234.567 rounds to 1234.57.
        assertEquals(1234.57, parseAmount("1,234.567")!!, 0.0)
        listOf("0", "-5", "abc", "NaN", "Infinity", "").forEach { assertNull(it, parseAmount(it)) }
    }

    @Test
    fun feeOfAddsThePercentAndTheFlatPartRoundedOnce() {
        // 3% of 50 is 1.50, plus 0.50 flat, gives 2.00. 3% of 0.50 is 0.015, rounded once to 0.02.
        assertEquals(2.0, feeOf(50.0, 3.0, 0.5), 0.0)
        assertEquals(0.02, feeOf(0.5, 3.0), 0.0)
    }

    @Test
    fun parseGatewayTurnsFailedOrUnreadableAnswersIntoAnError() {
        assertEquals("That did not work.", Models.parseGateway("<html>").error)
        assertEquals("That did not work.", Models.parseGateway("{\"ok\":false}").error)
        val wrong = Models.parseGateway("{\"ok\":false,\"error\":\"Wrong PIN\"}")
        assertEquals("Wrong PIN", wrong.error)
        assertNull(wrong.gateway)
        val bare = Models.parseGateway("{\"ok\":true}").gateway!!
        // A bare ok answer takes defaults: a 3% collect fee, a 5.00 smallest withdrawal and no
        // number.
        assertEquals(3.0, bare.collectPercent, 0.0)
        assertEquals(5.0, bare.minWithdraw, 0.0)
        assertNull(bare.withdrawPhone)
    }
}
