package com.velvelin.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HomeRulesTest {

    @Test
    fun parseSummaryKeepsExactlySevenDaysPaddedAtTheFront() {
        // Three days are padded with four zeros at the front. Nine days keep only the last seven,
        // 3 to 9.
        assertEquals(listOf(0.0, 0.0, 0.0, 0.0, 1.0, 2.0, 3.0), Remote.parseSummary("{\"ok\":true,\"days\":[1,2,3]}")!!.days)
        assertEquals((3..9).map { it.toDouble() }, Remote.parseSummary("{\"ok\":true,\"days\":[1,2,3,4,5,6,7,8,9]}")!!.days)
        assertNull(Remote.parseSummary("{\"ok\":false}"))
        assertNull(Remote.parseSummary("nope"))
    }

    @Test
    fun billingAndIntegrationFailuresGiveTheServerErrorOrAGenericOne() {
        assertEquals("Not allowed", Remote.parseBilling("{\"ok\":false,\"error\":\"Not allowed\"}").error)
        // A blank error falls back to the generic message, as do "[]" and text that is not JSON.
        assertEquals("That did not work.", Remote.parseBilling("{\"ok\":false,\"error\":\" \"}").error)
        assertNull(Remote.parseBilling("[]").billing)
        assertEquals("Not allowed", Remote.parseIntegration("{\"ok\":false,\"error\":\"Not allowed\"}").error)
        assertEquals("That did not work.", Remote.parseIntegration("{oops").error)
    }
}
