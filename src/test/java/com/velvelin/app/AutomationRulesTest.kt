package com.velvelin.app

import com.velvelin.app.AutomationEngine.cleanNumber
import com.velvelin.app.AutomationEngine.due
import com.velvelin.app.AutomationEngine.nextAt
import com.velvelin.app.AutomationEngine.parseTarget
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AutomationRulesTest {

    private fun at(day: Int, hour: Int, minute: Int = 0) =
        Calendar.getInstance().apply { clear(); set(2025, Calendar.JANUARY, day, hour, minute) }.timeInMillis

    @Test
    fun aTargetIsAnInviteLinkOrAPhoneNumber() {
        assertEquals("link" to "https://chat.whatsapp.com/AbCdEfGhIj12", parseTarget(" Join: chat.whatsapp.com/invite/AbCdEfGhIj12 "))
        assertEquals("contact" to "233244123456", parseTarget("024 412 3456"))
        assertEquals("233244123456", cleanNumber("+233 24 412 3456"))
        assertEquals("447700900123", cleanNumber("00 44 7700 900123"))
        assertNull(parseTarget("Call 1234 today"))
        assertNull(cleanNumber("+1234567890123456"))
    }

    @Test
    fun nextAtIsTheNextTimeOnAnAllowedDay() {
        // 1 January 2025 is a Wednesday; bit 0 of days is Monday.
        val wednesday10 = at(1, 10)
        assertEquals(at(1, 11), nextAt(Automation(atMin = 11 * 60), wednesday10))
        assertEquals(at(2, 9), nextAt(Automation(atMin = 9 * 60), wednesday10))
        assertEquals(at(6, 9), nextAt(Automation(atMin = 9 * 60, days = 1), wednesday10))
        assertEquals(at(8, 9, 30), nextAt(Automation(atMin = 9 * 60 + 30, days = 4), wednesday10))
    }

    @Test
    fun dueNeedsATargetAnAddressOrAReminderAndItsTime() {
        val last = at(1, 10)
        val hourly = Automation(url = "https://bakery.example", target = "233244123456", everyMin = 60, lastRun = last)
        assertFalse(due(hourly, at(1, 10, 59)))
        assertTrue(due(hourly, at(1, 11) - 10_000))
        assertFalse(due(hourly.copy(enabled = false), at(2, 10)))
        assertFalse(due(hourly.copy(target = " "), at(2, 10)))
        assertFalse(due(hourly.copy(url = ""), at(2, 10)))
        val reminder = hourly.copy(url = "", isReminder = true, atMin = 9 * 60)
        assertFalse(due(reminder, at(2, 8, 59)))
        assertTrue(due(reminder, at(2, 9)))
    }
}
