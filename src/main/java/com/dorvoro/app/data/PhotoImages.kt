package com.dorvoro.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.LruCache
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.util.PhotoOrientation
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Server image retrieval through [ApiClient.http]: fetched off the main thread, decoded off the
 * main thread, turned upright from its EXIF orientation, and kept in in-memory caches.
 *
 * Null means nothing was loaded, and nothing is negative-cached: an image that failed once can
 * succeed the next time it is asked for.
 */
object PhotoImages {

    private const val TILE_ENTRIES = 256

    private const val FULL_ENTRIES = 3

    private const val FULL_MAX_PX = 2048

    private val tiles = LruCache<Long, Bitmap>(TILE_ENTRIES)
    private val full = LruCache<Long, Bitmap>(FULL_ENTRIES)

    /** Avatars, keyed by the path the bitmap was loaded from. */
    private val avatars = LruCache<String, Bitmap>(TILE_ENTRIES)

    /** Map marker images, keyed by the path the bitmap was loaded from; separate from the tiles. */
    private val markers = LruCache<String, Bitmap>(TILE_ENTRIES)

    /**
     * The absolute URL of [path] on [baseUrl], or null when either is blank. A path that is
     * already an http(s) URL is returned as it is.
     */
    fun url(baseUrl: String?, path: String?): String? {
        if (baseUrl.isNullOrBlank() || path.isNullOrBlank()) return null
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        return "${baseUrl.trimEnd('/')}/${path.trimStart('/')}"
    }

    /** A decoded tile, if it is already in memory. */
    fun cachedTile(photoId: Long): Bitmap? = tiles.get(photoId)

    /** A tile, decoded at its full size. */
    suspend fun loadTile(context: Context, photoId: Long, thumbPath: String?): Bitmap? =
        load(context, photoId, thumbPath, tiles, Int.MAX_VALUE)

    fun cachedMarker(path: String): Bitmap? = markers.get(path)

    /** A marker image, in a cache of its own, decoded at its full size. */
    suspend fun loadMarker(context: Context, path: String): Bitmap? =
        load(context, path, path, markers, Int.MAX_VALUE)

    fun cachedAvatar(path: String): Bitmap? = avatars.get(path)

    /** An avatar, decoded at its full size. */
    suspend fun loadAvatar(context: Context, path: String): Bitmap? =
        load(context, path, path, avatars, Int.MAX_VALUE)

    /** A full image, decoded with its longest edge at most [FULL_MAX_PX]. */
    suspend fun loadFull(context: Context, photoId: Long, filePath: String?): Bitmap? =
        load(context, photoId, filePath, full, FULL_MAX_PX)

    private suspend fun <K : Any> load(
        context: Context,
        key: K,
        path: String?,
        cache: LruCache<K, Bitmap>,
        maxPx: Int
    ): Bitmap? {
        cache.get(key)?.let { return it }
        val url = url(ServerConfig.baseUrl(context), path) ?: return null
        val http = runCatching { ApiClient.http(context) }.getOrNull() ?: return null
        val bytes = withContext(Dispatchers.IO) {
            // Network first; when that gives nothing, fall back to the HTTP client's cache.
            fetch(http, Request.Builder().url(url).build())
                ?: fetch(http, Request.Builder().url(url).cacheControl(CacheControl.FORCE_CACHE).build())
        } ?: return null
        val bitmap = withContext(Dispatchers.Default) {
            runCatching { decode(bytes, maxPx) }.getOrNull()
        } ?: return null
        cache.put(key, bitmap)
        return bitmap
    }

    /**
     * Decodes, at a power-of-two sample that keeps the longest edge at most [maxPx] (no sampling
     * when [maxPx] is [Int.MAX_VALUE]), and turns the result upright from its EXIF orientation.
     */
    internal fun decode(bytes: ByteArray, maxPx: Int): Bitmap? {
        val opts = BitmapFactory.Options()
        val bitmap = if (maxPx == Int.MAX_VALUE) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } else {
            opts.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            var sample = 1
            val longest = maxOf(opts.outWidth, opts.outHeight)
            while (longest > 0 && longest / sample > maxPx) sample *= 2
            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts)
        } ?: return null
        return upright(bitmap, bytes)
    }

    private fun upright(bitmap: Bitmap, bytes: ByteArray): Bitmap {
        val exifOrientation = runCatching {
            ExifInterface(ByteArrayInputStream(bytes))
                .getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val orientation = PhotoOrientation.of(exifOrientation)
        if (orientation.isIdentity) return bitmap
        val matrix = Matrix().apply {
            if (orientation.mirrored) postScale(-1f, 1f)
            if (orientation.rotationDegrees != 0) {
                postRotate(orientation.rotationDegrees.toFloat())
            }
        }
        return runCatching {
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                .also { if (it !== bitmap) bitmap.recycle() }
        }.getOrDefault(bitmap)
    }

    internal fun fetch(http: OkHttpClient, request: Request): ByteArray? = runCatching {
        http.newCall(request).execute()
            .use { response -> if (response.isSuccessful) response.body?.bytes() else null }
    }.getOrNull()

    /** Wires a strip cell tile and returns the in-flight load, so a recycled cell can cancel it. */
    fun tileInto(target: ImageView, photoId: Long, thumbPath: String?, scope: CoroutineScope): Job? {
        cachedTile(photoId)?.let { target.setImageBitmap(it); return null }
        val context = target.context.applicationContext
        return scope.launch {
            val bitmap = loadTile(context, photoId, thumbPath) ?: return@launch
            // Only paint a view that is still part of a hierarchy.
            if (target.isAttachedToWindow || target.parent != null) target.setImageBitmap(bitmap)
        }
    }

    /** Drops one photo's cached tile and full image. */
    fun forget(photoId: Long) {
        tiles.remove(photoId)
        full.remove(photoId)
    }

}
