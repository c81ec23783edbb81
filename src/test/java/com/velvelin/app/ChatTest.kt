package com.velvelin.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import com.velvelin.stub.DeviceServer
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

class ChatTest : AppTest() {

    private fun openChat() {
        launch()
        tap("Menu")
        tap("Chat")
    }

    @Test
    fun inboxListsConversationsFollowsNewOnesAndSwitches() {
        server.chat.visitorSays("Ama Mensah", "Is the cake ready?")
        openChat()
        shows("Ama Mensah", "Is the cake ready?", "Unassigned")
        server.chat.visitorSays("Kofi", "Do you deliver?")
        later(4)
        shows("Kofi", "Do you deliver?")
        shot("inbox")
        tap("Away")
        assertTrue(config.deviceId in server.chat.away)
        tap("Assistant on")
        assertTrue(server.chat.aiEnabled)
        assertEquals(6, activity.tab)
    }

    @Test
    fun sendingAReplyAndAFailedSendKeepsTheText() {
        server.chat.visitorSays("Ama Mensah", "Is the cake ready?")
        openChat()
        tap("Ama Mensah")
        shows("Is the cake ready?")
        type("Write a reply", "Yes, come at five.")
        tap("Send")
        val convo = server.chat.conversations[0]
        assertEquals("Yes, come at five.", convo.messages.last().body)
        // Replying to an unassigned conversation assigns it to this phone.
        assertEquals(config.deviceId, convo.assignedTo)
        shows("Yes, come at five.", "Owner")
        server.chat.visitorSays("Ama Mensah", "Thanks!")
        later(4)
        shows("Thanks!", "With you")
        // Nothing listens on port 9 of the loopback address, so the next send cannot connect.
        config.server = "http://127.0.0.1:9"
        type("Write a reply", "See you")
        tap("Send")
        // The failed send leaves the typed text in the reply box.
        shows("Could not reach VelveLin. Check your internet and try again.", "[Write a reply] See you")
        shot("send-failed")
    }

    @Test
    fun recordsAndPlaysAVoiceNote() {
        server.chat.visitorSays("Ama Mensah", "Hello")
        openChat()
        tap("Ama Mensah")
        tap("Voice note")
        // Without the permission the tap only marks the microphone as pending. The result below
        // for request code 2, granted, starts recording.
        assertTrue(activity.ui.pendingMic)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(2, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        shows("Recording… 0:00")
        // What the microphone captured.
        val audio = byteArrayOf(0, 1, 2, 3)
        // The recorder's cache file, named from "voice", is overwritten so the upload can be
        // compared byte for byte.
        app.cacheDir.listFiles()!!.first { it.name.startsWith("voice") }.writeBytes(audio)
        // Waits past one second so the note reads 0:01.
        Thread.sleep(1100)
        tap("Send voice note")
        val note = server.chat.conversations[0].messages.last()
        assertEquals("audio", note.kind)
        assertArrayEquals(audio, URL(note.file).readBytes())
        // The shadow player is told the file lasts 4000 ms, so playback can reach its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.file), ShadowMediaPlayer.MediaInfo(4000, 0))
        shows("0:01", "Voice note")
        tap("Play voice note")
        later(2)
        shows("0:00")
        shot("voice")
        // Past the end of the 4000 ms, playing is cleared and the label shows the note's length
        // again.
        later(3)
        shows("0:01")
        assertNull(activity.ui.playing)
    }

    @Test
    fun assignHandBackAndClose() {
        server.devices["d2"] = DeviceServer.Device("d2", "Kofi Boateng", "agent")
        server.chat.visitorSays("Ama Mensah", "Hello")
        openChat()
        tap("Ama Mensah")
        tap("Assign")
        shot("picker")
        tap("Kofi Boateng")
        assertEquals("d2", server.chat.conversations[0].assignedTo)
        assertEquals("Assigned to Kofi Boateng.", ShadowToast.getTextOfLatestToast())
        // After assigning, the app goes back to the inbox, tab 3.
        assertEquals(3, activity.tab)
        shows("With Kofi Boateng (away)")
        tap("Ama Mensah")
        tap("Assign")
        // Owner is this phone's own name, so the chat comes back here before it is handed back.
        tap("Owner")
        tap("Ama Mensah")
        tap("Hand back")
        assertNull(server.chat.conversations[0].assignedTo)
        tap("Ama Mensah")
        tap("Close")
        assertEquals("closed", server.chat.conversations[0].status)
        shows("Closed")
    }

    @Test
    fun teamInvitesAPhoneThatLinksAndRemovesIt() {
        launch()
        tap("Menu")
        tap("Team")
        shows("Owner", "This phone")
        type("Their name", "Kofi Boateng")
        tap("Invite")
        // The code is shown as two groups of four digits; the space is dropped before pairing with
        // it.
        val code = screenText().lines().first { Regex("\\d{4} \\d{4}").matches(it) }.replace(" ", "")
        shot("invite")
        tap("Copy code")
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code, clip.primaryClip!!.getItemAt(0).text)
        // Pairs a second phone through the API, as the invited phone would.
        assertNull(Remote.call(config, "/api/device/pair", arrayOf("code" to code, "deviceId" to "phone2")).error)
        activity.go(5, true)
        settle()
        shows("Kofi Boateng")
        shot("team")
        // Remove asks to confirm, so it is tapped twice.
        tap("Remove")
        tap("Remove")
        assertFalse("phone2" in server.devices)
        assertFalse(screenText(), "Kofi Boateng" in screenText())
        assertNull(Remote.call(config, "/api/device/pair", arrayOf("code" to server.newCode("Esi Owusu", Long.MAX_VALUE), "deviceId" to "phone3")).error)
        activity.go(5, true)
        settle()
        // The phone leaves the server behind the app's back, so the app's own remove gets the "no
        // longer on the team" answer.
        server.devices.remove("phone3")
        tap("Remove")
        tap("Remove")
        shows("That phone is no longer on the team.")
        // A stale remove of another phone must not mark this phone as removed.
        assertFalse(config.removed)
    }

    @Test
    fun chatSetupMakesTheAssistantReady() {
        openChat()
        tap("Chat setup")
        type("Chat with us", "Talk to Ama's Bakery")
        type("#0B1F3A", "blue")
        type("Assistant", "Esi")
        tap("Save")
        // A colour that is not written like #0B1F3A is refused before anything is saved.
        shows("Use a colour like #0B1F3A.")
        type("#0B1F3A", "#0F8A8A")
        shot("setup")
        tap("Save")
        assertTrue(server.chat.aiReady)
        assertEquals("Talk to Ama's Bakery", server.chat.settings.getString("title"))
        assertEquals(3, activity.tab)
        // The assistant toggle is labelled with the name just saved.
        tap("Esi on")
        assertTrue(server.chat.aiEnabled)
        assertEquals(3, activity.tab)
    }
}
