/*
 * Downloads a track sketch's text from the server, parses it with TrackSketch.parse and keeps up
 * to 128 parsed sketches in a process-wide LRU cache keyed by path; cached only reads that cache,
 * while load checks it before fetching.
 */
package com.dorvoro.app.data

import android.content.Context
import android.util.LruCache

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.ServerConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

object TrackSketches {
    private val cache = LruCache<String, TrackSketch>(128)

    internal fun cached(path: String): TrackSketch? = cache.get(path)

    /** Fetches, parses and caches the sketch at [path], null when unavailable. */
    internal suspend fun load(context: Context, path: String): TrackSketch? {
        cache.get(path)?.let { return it }
        val url = PhotoImages.url(ServerConfig.baseUrl(context), path) ?: return null
        val client = runCatching { ApiClient.http(context) }.getOrNull() ?: return null
        // The request runs on the IO dispatcher, and any exception or unsuccessful response
        // becomes null.
        val body = withContext(Dispatchers.IO) {
            runCatching {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) response.body?.string() else null
                }
            }.getOrNull()
        } ?: return null
        val sketch = TrackSketch.parse(body) ?: return null
        // Only parsed sketches are stored, so failed fetches are retried by the next load.
        cache.put(path, sketch)
        return sketch
    }
}
