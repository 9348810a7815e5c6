package online.evrania.tetekelly

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** Minimal async image loader with an in-memory cache. */
object ImageLoader {
    private val pool = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())
    // Written from the pool's threads, read on the main thread.
    private val cache = java.util.Collections.synchronizedMap(HashMap<String, Bitmap>())

    fun load(iv: ImageView, rel: String?, fallback: Int) {
        if (fallback != 0) iv.setImageResource(fallback) else iv.setImageDrawable(null)
        // Reset the tag so a pending load for an earlier binding does not overwrite this one
        iv.tag = null
        val url = Api.mediaUrl(rel) ?: return
        // The tag holds the URL this view wants now; a download that finishes later shows its
        // bitmap only if the view still carries that URL.
        iv.tag = url
        cache[url]?.let { iv.setImageBitmap(it); return }
        pool.execute {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000; conn.readTimeout = 20000
                conn.inputStream.use { stream ->
                    val bmp = BitmapFactory.decodeStream(stream) ?: return@use
                    cache[url] = bmp
                    // The view is touched only on the main thread, and a recycled view now bound
                    // to another URL keeps its newer image.
                    main.post { if (iv.tag == url) iv.setImageBitmap(bmp) }
                }
            } catch (_: Exception) { /* keep fallback */ }
        }
    }
}
