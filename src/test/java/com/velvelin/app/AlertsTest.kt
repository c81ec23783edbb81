package com.velvelin.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AlertsTest : AppTest() {

    private fun notificationTitles() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun linkedAppRegistersItsPushTokenAndStopsTheLiveService() {
        launch()
        assertEquals(LiveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        settle { config.pushActive }
        assertTrue(server.events.pushTokens.containsKey(config.deviceId))
        assertEquals(LiveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun liveServiceShowsEachNoteWhilePushIsNotLive() {
        launch()
        settle { config.pushActive }
        config.pushActive = false
        val service = Robolectric.buildService(LiveService::class.java).create().startCommand(0, 1)
        settle { config.noteCursor >= 0 }
        server.chat.visitorSays("Kwame", "Is the shop open?")
        settle { NoteStore.all(app).isNotEmpty() }
        assertEquals("Is the shop open?", NoteStore.all(app)[0].body)
        assertEquals(setOf("Alerts are on", "Message from Kwame"), notificationTitles().toSet())
        config.removed = true
        server.chat.visitorSays("Kwame", "Hello?")
        settle { shadowOf(service.get()).isStoppedBySelf }
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }

    @Test
    fun pushedNotesAreShownAndKeptOnceAndDroppedWhenUnlinked() {
        launch()
        val service = Robolectric.buildService(PushService::class.java).create().get()
        val message = RemoteMessage(mapOf("id" to "7", "kind" to "payment"), RemoteMessage.Notification("Payment received", "GH₵5.00 from Ama"))
        service.onMessageReceived(message)
        service.onMessageReceived(message)
        assertEquals(listOf("n7"), NoteStore.all(app).map { it.id })
        assertEquals("GH₵5.00 from Ama", NoteStore.all(app)[0].body)
        config.paired = false
        service.onMessageReceived(RemoteMessage(mapOf("id" to "8", "title" to "Later"), null))
        assertEquals(1, NoteStore.all(app).size)
    }

    @Test
    fun comingToTheFrontCatchesUpOnMissedPaymentsButNotChats() {
        launch()
        settle { config.pushActive }
        config.noteCursor = 0
        val item = Remote.call(config, "/api/device/gateway",
            arrayOf("action" to "collect", "amount" to 20, "phone" to "0244123456", "description" to "", "key" to "k1"))
            .json!!.getJSONObject("item").getString("id")
        repeat(2) { Remote.call(config, "/api/device/gateway", arrayOf("action" to "status", "id" to item)) }
        server.chat.visitorSays("Kwame", "Hello")
        controller.pause().resume()
        settle { config.noteCursor == 2L }
        assertEquals(listOf("Payment received"), NoteStore.all(app).map { it.title })
        activity.render()
        assertTrue(screenText().contains("Latest alerts\nPayment received\nGH₵20.00 from Ama Mensah"))
        shot("home-alerts")
    }
}
