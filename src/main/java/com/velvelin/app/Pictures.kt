package com.velvelin.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL

/**
 * Loads remote pictures over https, decoded down-sampled to roughly the display
 * size and LRU-cached, so showing one again never re-downloads or re-decodes.
 * Callbacks arrive on the main thread.
 */
object Pictures {

    /** "url#maxPx" -> decoded bitmap, capped at 24 MB. */
    private val cache = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        // Cost is counted in bytes, so the 24 MB cap limits pixel memory rather than the number of
        // entries.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private val main = Handler(Looper.getMainLooper())

    /** A bitmap ALREADY cached for this url, or null. Never touches the network. */
    fun cached(url: String, maxPx: Int): Bitmap? = cache[url + "#" + maxPx]

    fun load(url: String, maxPx: Int, onLoaded: (Bitmap) -> Unit) {
        // maxPx is part of the key, so each requested size of the same url is cached separately.
        val key = url + "#" + maxPx
        cache[key]?.let { onLoaded(it); return }
        // Non-https urls are dropped without ever calling onLoaded.
        if (!url.startsWith("https://")) return
        Thread {
            val bmp = fetch(url, maxPx)
            if (bmp != null) {
                cache.put(key, bmp)
                main.post { onLoaded(bmp) }
            }
        }.start()
    }

    private fun fetch(url: String, maxPx: Int): Bitmap? = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 15000
        }
        val bytes = if (conn.responseCode in 200..299) conn.inputStream.use { it.readBytes() } else null
        conn.disconnect()
        // Non-2xx replies and bodies over 3,000,000 bytes give null, so onLoaded never fires.
        if (bytes == null || bytes.size > 3_000_000) null else {
            // Two-pass: read the bounds, compute a power-of-two sample, then decode.
            var sample = 1
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // Doubles while both sides still reach maxPx after the next halving; 4000x3000 at
            // maxPx 1000 gives sample 2, a 2000x1500 bitmap.
            while (bounds.outWidth / (sample * 2) >= maxPx &&
                   bounds.outHeight / (sample * 2) >= maxPx) sample *= 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample })
        }
    } catch (_: Exception) { null }
}
