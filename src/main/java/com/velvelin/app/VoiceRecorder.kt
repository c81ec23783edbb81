/*
 * Records microphone audio as AAC in an MPEG-4 container into a temporary cache file. start()
 * opens the recorder and stamps the start time, and seconds measures from that stamp. finish()
 * stops the recorder, reads the file's bytes with the duration, then deletes the file via
 * release().
 */
package com.velvelin.app

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/** يسجّل ملاحظة صوتية قصيرة (M4A/AAC). */
class VoiceRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    /** يبدأ التسجيل. يُعيد true عند نجاح البدء (تحتاج صلاحية RECORD_AUDIO). */
    fun start(): Boolean = try {
        val f = File.createTempFile("voice", ".m4a", context.cacheDir)
        file = f
        // The MediaRecorder(Context) constructor exists only from API 31, so older levels use the
        // deprecated no-argument one.
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setAudioEncodingBitRate(40000)
        r.setAudioSamplingRate(22050)
        r.setOutputFile(f.absolutePath)
        r.prepare()
        r.start()
        recorder = r
        startedAt = System.currentTimeMillis()
        true
    } catch (e: Exception) {
        // Any failure in creating the file, prepare() or start() releases the recorder and deletes
        // the temp file.
        release()
        false
    }

    /** المدّة المنقضية بالثواني. */
    val seconds: Int get() = ((System.currentTimeMillis() - startedAt) / 1000).toInt()

    /** يوقف التسجيل. يُعيد بايتات الصوت والمدّة، أو null إن فشل/لم يُسجَّل صوت كافٍ. */
    fun finish(keep: Boolean): Pair<ByteArray, Int>? {
        // The duration is taken before stopping, and it truncates, so 900 ms gives 0 and the bytes
        // are discarded.
        val dur = seconds
        // stop() throws if no valid audio was captured; the file is then dropped and null
        // returned.
        try { recorder?.stop() } catch (e: Exception) { release(); return null }
        val bytes = if (keep && dur >= 1) file?.readBytes() else null
        release()
        return if (bytes != null && bytes.isNotEmpty()) bytes to dur else null
    }

    private fun release() {
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        // The temp file is deleted on every release, so finish() must read the bytes before
        // calling it.
        file?.delete()
        file = null
    }
}
