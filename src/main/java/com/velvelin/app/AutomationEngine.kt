package com.velvelin.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads an address, digs out what to post, draws the words onto the picture,
 * and hands the result to the worker that drives WhatsApp. Only https
 * addresses are read.
 */
object AutomationEngine {

    private const val MAX_BYTES = 8_000_000

    // ----- reading an address -----------------------------------------------

    /** Opens an https address, with an optional extra header. */
    private fun open(address: String, header: String): HttpURLConnection {
        val url = try {
            URL(address)
        } catch (e: Exception) {
            throw Failure("That address is not valid.")
        }
        if (url.protocol != "https") {
            throw Failure("Only secure addresses (https) can be read.")
        }
        return (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 20_000
            setRequestProperty("User-Agent", "VelveLin-Automation")
            setRequestProperty("Accept", "application/json, text/plain, image/*, */*")
            // An optional header, given as "Name: value".
            val colon = header.indexOf(':')
            if (colon > 0) {
                setRequestProperty(
                    header.substring(0, colon).trim(),
                    header.substring(colon + 1).trim(),
                )
            }
        }
    }

    /** Reads the whole body of a successful answer, up to [MAX_BYTES]. */
    private fun readAll(conn: HttpURLConnection): ByteArray {
        val code = conn.responseCode
        if (code !in 200..299) {
            throw Failure(
                when (code) {
                    401, 403 -> "The address refused access ($code). " +
                        "Add the key it needs under Where from."
                    else -> "The address answered with an error ($code)."
                },
            )
        }
        val bytes = ByteArrayOutputStream()
        conn.inputStream.use { input ->
            val buffer = ByteArray(16_384)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                bytes.write(buffer, 0, read)
                if (bytes.size() > MAX_BYTES) {
                    throw Failure("The answer is too large to use.")
                }
            }
        }
        return bytes.toByteArray()
    }

    /** Reads an address that returns a message or a picture, keeping its address
     *  so a picture address inside the answer is read against the right base. */
    private fun fetch(address: String, header: String): Answer {
        val conn = open(address, header)
        try {
            val raw = readAll(conn)
            val type = conn.contentType.orEmpty().lowercase(Locale.ROOT)
            if (type.startsWith("image/")) {
                return Answer(json = null, text = "", picture = raw, base = conn.url)
            }
            val text = String(raw, Charsets.UTF_8).trim()
            val json = try {
                when {
                    text.startsWith("{") -> JSONObject(text)
                    text.startsWith("[") -> JSONArray(text)
                    else -> null
                }
            } catch (e: Exception) {
                null
            }
            return Answer(json, text, picture = null, base = conn.url)
        } catch (f: Failure) {
            throw f
        } catch (e: Exception) {
            throw Failure("Could not reach that address. Check it and the phone's connection.")
        } finally {
            conn.disconnect()
        }
    }

    private class Answer(
        val json: Any?,
        val text: String,
        val picture: ByteArray?,
        val base: URL,
    )

    // ----- digging out the field --------------------------------------------

    /**
     * A path through the answer. Arrays step by position; anything that is not
     * there returns null rather than throwing.
     */
    fun pick(json: Any?, path: String): String? {
        var node: Any? = json
        for (part in path.trim().trim(*charArrayOf()).split(*charArrayOf()).filter { it.isNotEmpty() }) {
            val index = part.toIntOrNull()
            if (node is JSONArray && index == null) {
                // A name step on a list reads from its first entry.
                node = if (node.length() > 0) node.get(0) else return null
            }
            node = when (node) {
                is JSONObject -> if (node.has(part)) node.get(part) else return null
                is JSONArray -> {
                    if (index == null || index !in 0 until node.length()) return null
                    node.get(index)
                }
                else -> return null
            }
        }
        // A path that ends on a list means "the first thing in it".
        if (node is JSONArray) node = if (node.length() > 0) node.get(0) else return null
        return when (node) {
            null, JSONObject.NULL, is JSONObject, is JSONArray -> null
            else -> node.toString()
        }
    }

    /**
     * The message, with each placeholder filled from the answer and "text"
     * standing for the whole answer. A path that finds nothing fills in as empty.
     */
    fun fill(template: String, answer: Any?, plain: String): String {
        return Regex("").replace(template) { match ->
            val key = match.groupValues[1]
            if (key == "text") plain else pick(answer, key).orEmpty()
        }.trim()
    }

    // ----- the picture, with the words drawn on it ---------------------------

    /**
     * Reads the address, builds the message, draws the caption on the picture
     * and saves it in the cache. Returns the message, the picture file, a
     * fingerprint of the post and a short description of the picture.
     */
    fun prepare(context: Context, item: Automation): Prepared {
        if (item.url.isBlank()) throw Failure("Add the address to read from.")
        val answer = fetch(item.url.trim(), item.header)
        val base = if (item.template.isNotBlank()) {
            fill(item.template, answer.json, answer.text)
        } else if (item.messagePath.isNotBlank()) {
            pick(answer.json, item.messagePath)
                ?: throw Failure("Nothing was found at \"${item.messagePath}\" in the answer.")
        } else {
            // No path at all: post the answer as it came, if it was text.
            if (answer.json != null) "" else answer.text
        }

        var picturePath: File? = null
        var bitmap: Bitmap? = null
        if (answer.picture != null) {
            bitmap = decode(answer.picture)
        } else if (item.imagePath.isNotBlank()) {
            val found = pick(answer.json, item.imagePath)
                ?: throw Failure("No picture was found at \"${item.imagePath}\" in the answer.")
            val pictureUrl = URL(answer.base, found).toString() // a relative path is read against the answer's address
            bitmap = decode(fetchPicture(pictureUrl, item.header))
        }
        var words = ""
        var caption = "No picture"
        if (bitmap != null) {
            words = if (item.overlay.isBlank()) "" else fill(item.overlay, answer.json, answer.text)
            if (words.isNotBlank()) {
                bitmap = writeOn(bitmap, words, item.overlayPos)
            }
            val dir = File(context.cacheDir, "outgoing").apply { mkdirs() }
            val out = File(dir, "${item.id}.jpg")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            picturePath = out
            caption = buildString {
                append("Picture ${bitmap.width}")
                append("")
                append(bitmap.height)
                if (words.isNotBlank()) append(" with words on it")
            }
        }
        if (base.isBlank() && picturePath == null) {
            throw Failure("The address answered, but there was nothing to post.")
        }
        // What the post looks like now: scheduled runs skip anything unchanged.
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest(
                (base + "|" + (picturePath?.length() ?: 0) + "|" + (answer.picture?.size ?: 0))
                    .toByteArray(Charsets.UTF_8)
            )
            .joinToString("") { "".format(it) }
            .take(24)
        return Prepared(base, picturePath, fingerprint, caption)
    }

    /** Downloads a picture; the automation's header is not sent with it. */
    private fun fetchPicture(address: String, header: String): ByteArray {
        val conn = try {
            open(address, "") // same https rule as the answer itself
        } catch (f: Failure) {
            throw Failure("The picture's address is not usable: ${f.message}")
        }
        try {
            return readAll(conn)
        } catch (f: Failure) {
            throw f
        } catch (e: Exception) {
            throw Failure("Could not download the picture.")
        } finally {
            conn.disconnect()
        }
    }

    private fun decode(bytes: ByteArray): Bitmap {
        // Sample down until neither side is larger than 2400 pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        while (bounds.outWidth / sample > 2400 || bounds.outHeight / sample > 2400) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: throw Failure("That is not a picture VelveLin can open.")
    }

    /** Words in a translucent band, so they read over any photograph. */
    private fun writeOn(source: Bitmap, words: String, position: Int): Bitmap {
        val bitmap = source.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bitmap)
        val pad = bitmap.width * 0.05f
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            textSize = bitmap.width * 0.06f
        }
        val layout = StaticLayout.Builder
            .obtain(words, 0, words.length, paint, (bitmap.width - 2 * pad).toInt())
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(0f, 1.1f)
            .build()
        val bandHeight = layout.height + pad * 1.4f
        val top = when (position) {
            0 -> 0f
            1 -> (bitmap.height - bandHeight) / 2f
            else -> bitmap.height - bandHeight
        }
        val band = Paint().apply { color = Color.argb(150, 8, 18, 34) }
        canvas.drawRect(0f, top, bitmap.width.toFloat(), top + bandHeight, band)
        canvas.save()
        canvas.translate(pad, top + pad * 0.7f)
        layout.draw(canvas)
        canvas.restore()
        return bitmap
    }

    // ----- when something is next due ---------------------------------------

    /** The next moment after [after] at the automation's time on an allowed day. */
    fun nextAt(item: Automation, after: Long): Long {
        val cal = Calendar.getInstance()
        for (offset in 0..8) {
            cal.timeInMillis = after
            cal.add(Calendar.DAY_OF_YEAR, offset)
            cal.set(Calendar.HOUR_OF_DAY, item.atMin / 60)
            cal.set(Calendar.MINUTE, item.atMin % 60)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            val dow = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 // Monday = 0
            val daysAllow = (item.days and 0b1111111) == 0 || (item.days and (1 shl dow)) != 0
            if (daysAllow && cal.timeInMillis > after) return cal.timeInMillis
        }
        return after + 24 * 60 * 60_000L // no allowed day was found: one day later
    }

    /** Whether a scheduled pass is owed at [now]. */
    fun due(item: Automation, now: Long): Boolean {
        if (!item.enabled) return false
        // A reminder needs no address, only a target.
        if (item.target.isBlank()) return false
        if (!item.isReminder && item.url.isBlank()) return false
        val owe = if (item.isReminder) nextAt(item, item.lastRun) else item.lastRun + item.everyMin * 60_000L
        return now >= owe - 20_000 // a few seconds of alarm slack is not a miss
    }

    /** A reminder's message, with the date and time filled in. */
    fun reminderText(template: String): String {
        val now = Date()
        val day = SimpleDateFormat("", Locale.getDefault()).format(now)
        val clock = SimpleDateFormat("", Locale.getDefault()).format(now)
        return template.replace("{{date}}", day).replace("{{time}}", clock).trim()
    }

    // ----- where it posts ----------------------------------------------------

    /** Reads the target the user gave as either a group invite link or a number. */
    fun parseTarget(raw: String): Pair<String, String>? {
        val value = raw.trim()
        val link = Regex("chat[.]whatsapp[.]com/(?:invite/)?([A-Za-z0-9]{10,40})").find(value)
        if (link != null) return "link" to "https://chat.whatsapp.com/${link.groupValues[1]}"
        // Has to look like a phone number, not a stray sentence with digits in it.
        val number = cleanNumber(value)
        if (number != null) return "contact" to number
        return null
    }

    /** A contact number in the digits-only form the workers match against. */
    fun cleanNumber(raw: String): String? {
        val digits = raw.filter { it.isDigit() }
        val international = raw.trim().startsWith("+")
        val normal = when {
            international -> digits
            digits.startsWith("00") -> digits.drop(2)
            digits.startsWith("0") && digits.length == 10 -> "233" + digits.drop(1) // a local Ghana number
            else -> digits
        }
        return normal.takeIf { it.length in 9..15 }
    }

    // ----- the pass ----------------------------------------------------------

    /**
     * Reads, builds, and hands off. Callbacks arrive on the main thread; the
     * work runs on a new thread unless [inline] is set.
     */
    fun run(
        context: Context,
        item: Automation,
        force: Boolean,
        inline: Boolean = false,
        done: (Boolean, String) -> Unit,
    ) {
        val app = context.applicationContext
        val main = Handler(Looper.getMainLooper())
        // Show that it is working.
        AutomationStore.record(app, item.id, true, "Checking…")

        val work = Runnable {
            try {
                val target = item.target.trim()
                if (target.isBlank()) throw Failure("Add the group link or phone number it posts to.")
                // A reminder sends its own words and fetches nothing.
                val prepared = if (item.isReminder) {
                    Prepared(reminderText(item.template), null, "", "")
                        .also { if (it.message.isBlank()) throw Failure("Write the message to send.") }
                } else {
                    prepare(app, item)
                }

                // Scheduled passes do nothing when the post has not changed.
                if (!force && !item.isReminder && prepared.hash == item.lastHash) {
                    AutomationStore.record(app, item.id, true, "Nothing new")
                    main.post { done(true, "Nothing new") }
                    return@Runnable
                }
                val request = WaTask(
                    id = (System.currentTimeMillis() and 0x7fffffff).toInt(),
                    kind = item.kind,
                    target = target,
                    message = prepared.message,
                ) { ok, reason ->
                    val reported = if (ok) "Posted" else reason ?: "It could not be posted."
                    // Only a pass that actually posted remembers what was posted,
                    // so a failed post is retried instead of silently skipped.
                    finish(app, item, main, done, ok, reported, hash = if (ok) prepared.hash else null)
                }.apply {
                    this.app = item.app
                    image = prepared.image
                }
                WhatsAppRunner.enqueue(app, request, force)
            } catch (f: Failure) {
                finish(app, item, main, done, false, f.message ?: "It could not run.")
            } catch (e: Exception) {
                // Whatever the cause, never let a failed pass crash the app.
                finish(app, item, main, done, false, "It could not run.")
            }
        }
        if (inline) work.run() else Thread(work).start()
    }

    private fun finish(
        context: Context,
        item: Automation,
        main: Handler,
        done: (Boolean, String) -> Unit,
        ok: Boolean,
        message: String,
        hash: String? = null,
    ) {
        AutomationStore.record(context, item.id, ok, message, hash)
        AutoLog.add(context, "${if (ok) "" else ""}${item.name.ifBlank { "Automation" }}: $message")
        if (!ok) {
            Notifier.automationFailed(context, item.name.ifBlank { "An automation" }, message)
        }
        main.post { done(ok, message) }
    }

    /** Runs every automation that is owed, then schedules the next alarm. */
    fun sweep(app: Context) {
        val now = System.currentTimeMillis()
        for (item in AutomationStore.all(app)) {
            if (!item.enabled || item.target.isBlank()) continue
            if (!item.isReminder && item.url.isBlank()) continue
            if (item.isReminder) {
                // Measured from the slot that was owed.
                val owed = nextAt(item, item.lastRun)
                if (now < owed - 20_000) continue
                if (now - owed > 30 * 60_000) {
                    // More than half an hour late: report it as missed instead of posting.
                    val missed = "Missed " +
                        SimpleDateFormat("", Locale.getDefault())
                            .format(Date(owed)) + ": the phone was off or asleep"
                    AutomationStore.record(app, item.id, false, missed)
                    AutoLog.add(app, "" + "${item.name.ifBlank { "Reminder" }}: $missed")
                    Notifier.automationFailed(app, item.name.ifBlank { "A reminder" }, missed)
                    continue
                }
            } else {
                if (now < item.lastRun + item.everyMin * 60_000L - 20_000) continue
            }
            run(app, item, force = item.isReminder, inline = true) { _, _ -> }
        }
        // Schedule the next alarm.
        AutomationScheduler.schedule(app)
    }

    class Failure(message: String) : Exception(message)
}
