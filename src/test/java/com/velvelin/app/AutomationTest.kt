package com.velvelin.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Calendar
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AutomationTest : AppTest() {
    private val service by lazy { Robolectric.setupService(WhatsAppService::class.java) }
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val reports = ArrayList<Pair<Boolean, String?>>()

    private fun stored() = AutomationStore.all(app)

    private fun started(): Intent = shadowOf(app).nextStartedActivity

    private fun openList() {
        launch()
        tap("Menu")
        tap("Automations")
    }

    /** A view of a WhatsApp window, with [kids] inside it. */
    private fun node(text: String? = null, id: String? = null, click: Boolean = false, vararg kids: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            this.text = text
            viewIdResourceName = id?.let { "com.whatsapp:id/$it" }
            isClickable = click
            packageName = "com.whatsapp"
            kids.forEach { shadowOf(this).addChild(it) }
        }

    /** Shows WhatsApp's window holding [views] to the service; true if it then pressed [pressed]. */
    private fun play(pressed: AccessibilityNodeInfo, vararg views: AccessibilityNodeInfo): Boolean {
        shadowOf(service).setRootInActiveWindow(node(null, null, false, *views))
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        settle()
        return AccessibilityNodeInfo.ACTION_CLICK in shadowOf(pressed).performedActions
    }

    @Test
    fun automationsAndRemindersAreSavedListedAndDeleted() {
        openList()
        shows("Nothing yet.")
        tap("New")
        type("Today's menu", "Bread")
        type("https://example.com/api/today", "https://bakery.example/today")
        type("60", "30")
        type("Group invite link or phone number", "the bakery group")
        tap("Save")
        shows("Post to needs a group invite link (chat.whatsapp.com/…) or a phone number.")
        tap("OK")
        type("Group invite link or phone number", "024 412 3456")
        tap("WhatsApp Business")
        tap("Save")
        shows("Every 30 min · Not run yet")
        // A new automation is owed at once.
        assertTrue(alarms.peekNextScheduledAlarm()!!.triggerAtTime <= System.currentTimeMillis())
        tap("New reminder")
        type("Today's menu", "Opening")
        tap("09:00")
        tap("07:30")
        tap("Mon")
        tap("Fri")
        type("Group invite link or phone number", "Join: https://chat.whatsapp.com/invite/AbCdEfGhIj12")
        tap("Save")
        shows("Bread", "Opening", "At 07:30 · Mon, Fri · Not run yet")
        tap("Opening")
        tap("On")
        tap("Save")
        shows("Off · At 07:30 · Mon, Fri · Not run yet")
        shot("automations")
        val (bread, opening) = stored()
        assertEquals(listOf("contact", "233244123456", "com.whatsapp.w4b", 30), listOf(bread.kind, bread.target, bread.app, bread.everyMin))
        assertEquals(listOf("link", "https://chat.whatsapp.com/AbCdEfGhIj12", 450, 17, true, false),
            listOf(opening.kind, opening.target, opening.atMin, opening.days, opening.isReminder, opening.enabled))
        tap("Bread")
        tap("Delete")
        tap("Delete")
        assertEquals(listOf("Opening"), stored().map { it.name })
        assertEquals(19, activity.tab)
    }

    @Test
    fun previewAndPostNowReadTheSecureAddressAndPostToTheContact() {
        val password = "secret".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        javaClass.getResourceAsStream("/automation-https.p12").use { keys.load(it, password) }
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        https.httpsConfigurator = HttpsConfigurator(ssl)
        https.createContext("/today") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("{\"text\":\"Fresh bread at 5\"}".toByteArray()) } }
        https.start()
        val before = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        try {
            AutomationStore.save(app, Automation(name = "Bread", url = "https://127.0.0.1:${https.address.port}/today",
                messagePath = "text", target = "233244123456", kind = "contact"))
            openList()
            tap("Bread")
            tap("Preview")
            shows("Preview", "Fresh bread at 5", "No picture")
            shot("preview")
            tap("OK")
            tap("Post now")
            val chat = started()
            assertEquals("https://wa.me/233244123456?text=Fresh%20bread%20at%205", chat.dataString)
            assertEquals("com.whatsapp", chat.`package`)
            val send = node(id = "send", click = true)
            assertTrue(play(send, node("Ama", "conversation_contact_name"), send))
            shows("Posted", "WhatsApp sent it to 233244123456.")
            assertEquals("Posted", stored()[0].lastMessage)
            assertTrue("Bread: Posted" in AutoLog.text(app))
        } finally {
            https.stop(0)
            HttpsURLConnection.setDefaultSSLSocketFactory(before)
        }
    }

    @Test
    fun theAlarmRunsWhatIsDueLeavesTheRestAndReportsALateReminderAsMissed() {
        val now = System.currentTimeMillis()
        val slot = Calendar.getInstance().apply { timeInMillis = now - 2 * 3_600_000 }
        listOf(
            Automation(name = "Due", url = "http://bakery.example/today", target = "233244123456", lastRun = now - 2 * 3_600_000),
            Automation(name = "Later", url = "https://bakery.example/today", target = "233244123456", lastRun = now - 600_000),
            Automation(name = "Opening", template = "Open", target = "233244123456", isReminder = true, lastRun = now - 25 * 3_600_000,
                atMin = slot.get(Calendar.HOUR_OF_DAY) * 60 + slot.get(Calendar.MINUTE)),
        ).forEach { AutomationStore.save(app, it) }
        AutomationScheduler.schedule(app)
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        settle()
        val (due, later, missed) = stored()
        assertEquals(false to "Only secure addresses (https) can be read.", due.lastOk to due.lastMessage)
        assertEquals("", later.lastMessage)
        assertTrue(missed.lastMessage, !missed.lastOk && missed.lastMessage.startsWith("Missed ") &&
            missed.lastMessage.endsWith(": the phone was off or asleep"))
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        assertEquals(now - 600_000 + 3_600_000, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    @Test
    fun theRunnerJoinsTheGroupSharesThePostIntoItAndGivesUpWhenWhatsAppIsSilent() {
        val picture = File(app.cacheDir, "outgoing/a1.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        val task = WaTask(1, "link", "https://chat.whatsapp.com/AbCdEfGhIj12", "Fresh bread") { ok, why -> reports += ok to why }
        task.image = picture
        WhatsAppRunner.enqueue(app, task, false)
        settle()
        assertEquals("https://chat.whatsapp.com/AbCdEfGhIj12", started().dataString)
        val join = node("Join group", click = true)
        assertTrue(play(join, node("Bakery Friends"), join))
        play(join, node("Bakery Friends", "conversation_contact_name"))
        val share = started()
        assertEquals(listOf(Intent.ACTION_SEND, "com.whatsapp", "Fresh bread"), listOf(share.action, share.`package`, share.getStringExtra(Intent.EXTRA_TEXT)))
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertArrayEquals(byteArrayOf(1, 2, 3), app.contentResolver.openInputStream(uri)!!.readBytes())
        val row = node(null, null, true, node("Bakery Friends"))
        assertTrue(play(row, node("Ama", click = true), row))
        val send = node(id = "send", click = true)
        assertTrue(play(send, row, send))
        assertEquals(listOf(true to null), reports)
        WhatsAppRunner.enqueue(app, WaTask(2, "contact", "233244123456", "Hi") { ok, why -> reports += ok to why }, false)
        later(61)
        assertEquals(false to "WhatsApp did not answer in time. Check that VelveLin is on under Accessibility.", reports.last())
    }

    @Test
    fun theUnlockTestWakesThePhoneAndTheLogShowsItUntilCleared() {
        openList()
        tap("Unlock test")
        tap("Start")
        later(15)
        later(2)
        assertEquals("The phone opened by itself.", ShadowToast.getTextOfLatestToast())
        activity.render()
        shows("✓ Unlock test")
        tap("Clear")
        shows("Nothing logged yet.")
    }
}
