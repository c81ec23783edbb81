package com.velvelin.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The inbox is tab 3. An unchanged poll must keep the same child view; the visitor typing flag
 * alone is enough to redraw it.
 */
class ChatRulesTest : AppTest() {

    @Test
    fun theInboxRedrawsOnlyWhenAConversationChanges() {
        val convo = server.chat.visitorSays("Ama Mensah", "Hello")
        launch()
        activity.go(3, true)
        settle()
        val drawn = activity.content.getChildAt(1)
        later(4)
        assertSame(drawn, activity.content.getChildAt(1))
        convo.visitorTyping = true
        later(4)
        assertNotSame(drawn, activity.content.getChildAt(1))
        assertTrue("typing…" in screenText())
    }

    @Test
    fun modelsSkipOddEntriesAndReadMissingFieldsAsBlank() {
        assertTrue(Models.convos(JSONObject()).isEmpty())
        // The number and the string in the array are skipped. An empty assignedName reads as null,
        // and unread given as the text "2" still reads as 2.
        val c = Models.convos(JSONObject("""{"conversations":[1,"x",{"id":"c1","assignedTo":null,"assignedName":"","unread":"2"}]}""")).single()
        assertEquals("", c.name)
        assertNull(c.assignedTo)
        assertNull(c.assignedName)
        assertEquals(2, c.unread)
        val m = Models.messages(JSONObject("""{"messages":[null,{"id":3,"kind":"","file":null}]}""")).single()
        assertEquals("text", m.kind)
        assertNull(m.file)
        assertEquals(0, m.duration)
        // The array entry is skipped. A missing available reads true, a missing online false, and
        // an empty avatar null. An "agents" object instead of an array gives an empty list.
        val a = Models.agents(JSONObject("""{"agents":[[],{"deviceId":"d1","avatar":""}]}""")).single()
        assertTrue(a.available)
        assertFalse(a.online)
        assertNull(a.avatar)
        assertTrue(Models.agents(JSONObject("""{"agents":{}}""")).isEmpty())
    }

    @Test
    fun clockShowsMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", clock(0))
        assertEquals("0:07", clock(7))
        assertEquals("1:05", clock(65))
        assertEquals("10:00", clock(600))
    }
}
