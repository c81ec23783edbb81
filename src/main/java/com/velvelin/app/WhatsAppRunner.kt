package com.velvelin.app

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.provider.OpenableColumns
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.io.File

/**
 * Posts one [WaTask] at a time: wakes and unlocks the phone, opens WhatsApp on the target, and
 * lets [WhatsAppService] press WhatsApp's buttons. A contact's chat opens straight from its
 * number; a group opens from its invite link, and the post is then shared into it by its name.
 */
object WhatsAppRunner {
    /** How long WhatsApp gets to show the screens a post goes through. */
    const val LIMIT_MS = 60_000L
    private val main = Handler(Looper.getMainLooper())
    private val queue = ArrayDeque<WaTask>()
    private var current: WaTask? = null
    private var wake: PowerManager.WakeLock? = null
    private var unlock: KeyguardManager.KeyguardLock? = null
    private lateinit var app: Context

    /** Queues [task]; a [force]d one (Post now, a reminder) goes ahead of the scheduled ones. */
    fun enqueue(context: Context, task: WaTask, force: Boolean) {
        main.post {
            app = context.applicationContext
            if (force) queue.addFirst(task) else queue.addLast(task)
            if (current == null) next()
        }
    }

    private fun next() {
        val task = queue.removeFirstOrNull()
        current = task
        if (task == null) {
            wake?.release()
            unlock?.reenableKeyguard()
            wake = null
            unlock = null
            return
        }
        wakeAndUnlock()
        val keyguard = app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (task.unlockOnly) {
            // The lock takes a moment to go; only a lock without a PIN or pattern can go at all.
            main.postDelayed({
                finish(task, !keyguard.isKeyguardLocked, "The screen lock stayed on. Automations need a swipe lock or none.")
            }, 2_000)
            return
        }
        main.postDelayed({
            finish(task, false, "WhatsApp did not answer in time. Check that VelveLin is on under Accessibility.")
        }, LIMIT_MS)
        val pkg = task.app.ifBlank { "com.whatsapp" }
        val number = if (task.kind == "contact") AutomationEngine.cleanNumber(task.target) else null
        task.shareIntent = Intent(Intent.ACTION_SEND).setPackage(pkg).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, task.message).apply {
                task.image?.let {
                    setType("image/jpeg")
                    putExtra(Intent.EXTRA_STREAM, Uri.parse("content://${app.packageName}.outgoing/${it.name}"))
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // WhatsApp's share goes straight to a contact's chat when given its number.
                if (number != null) putExtra("jid", "$number@s.whatsapp.net")
            }
        task.intent = when {
            number != null && task.image != null -> task.shareIntent.also { task.sharing = true }
            number != null -> Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$number?text=" + Uri.encode(task.message)))
            else -> Intent(Intent.ACTION_VIEW, Uri.parse(task.target))
        }?.setPackage(pkg)
        open(task, task.intent!!)
    }

    @Suppress("DEPRECATION") // the replacements need an activity of our own in front
    private fun wakeAndUnlock() {
        val power = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        wake = wake ?: power.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "velvelin:post",
        ).apply { setReferenceCounted(false) }
        wake!!.acquire(LIMIT_MS + 5_000)
        unlock = unlock ?: (app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).newKeyguardLock("velvelin")
            .apply { disableKeyguard() }
    }

    private fun open(task: WaTask, intent: Intent) {
        try {
            app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            finish(task, false, "WhatsApp is not installed on this phone.")
        }
    }

    /** Reports [task] once (a late time limit finds it done already) and starts the next. */
    private fun finish(task: WaTask, ok: Boolean, reason: String?) {
        if (current !== task) return
        task.onDone(ok, if (ok) null else reason)
        next()
    }

    /** What the service does with a WhatsApp window: press the next button of the post. */
    fun onScreen(service: AccessibilityService, root: AccessibilityNodeInfo) {
        val task = current ?: return
        if (task.unlockOnly || root.packageName?.toString() != task.app.ifBlank { "com.whatsapp" }) return
        fun id(node: AccessibilityNodeInfo) = node.viewIdResourceName.orEmpty().substringAfter(":id/")
        val send = find(root, null) { id(it) == "send" }?.second
        when {
            send != null && (task.sharing || task.kind != "link") -> {
                send.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
                finish(task, true, null)
            }
            task.sharing -> if (task.tries == 0) {
                // The group's row in WhatsApp's list of chats (not a chat title of the same name),
                // pressed once: a second press would take it off the list to send to.
                val row = find(root, null) { it.text?.toString() == task.groupName() && id(it) != "conversation_contact_name" }
                if (row?.second?.performAction(AccessibilityNodeInfo.ACTION_CLICK) == true) task.tries += 1
            }
            else -> {
                val join = find(root, null) { it.text?.toString().equals("Join group", true) }?.second
                val title = find(root, null) { id(it) == "conversation_contact_name" }?.first?.text
                if (join != null) {
                    join.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                } else if (title != null) {
                    // In the group now: share the post into it by the name WhatsApp shows.
                    task.resolved = title.toString()
                    task.sharing = true
                    open(task, task.shareIntent!!)
                }
            }
        }
    }

    /** The first node under [node] that [match]es, with the nearest clickable node at or above it. */
    private fun find(
        node: AccessibilityNodeInfo,
        clickable: AccessibilityNodeInfo?,
        match: (AccessibilityNodeInfo) -> Boolean,
    ): Pair<AccessibilityNodeInfo, AccessibilityNodeInfo?>? {
        val tap = if (node.isClickable) node else clickable
        if (match(node)) return node to tap
        for (i in 0 until node.childCount) find(node.getChild(i) ?: continue, tap, match)?.let { return it }
        return null
    }

    /** Hands the pictures in the cache's "outgoing" folder to WhatsApp, which cannot read the app's files. */
    class Pictures : ContentProvider() {
        private fun file(uri: Uri) = File(File(context!!.cacheDir, "outgoing"), File(uri.path.orEmpty()).name)
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/jpeg"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}

/** The accessibility service (turned on by the user) through which the runner sees and presses WhatsApp. */
class WhatsAppService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        WhatsAppRunner.onScreen(this, rootInActiveWindow ?: return)
    }

    override fun onInterrupt() {}
}
