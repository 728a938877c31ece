/*
 * Renders a fixed-size map picture for a feed card by drawing OpenStreetMap tiles, then the track
 * and an attribution label, onto one bitmap. render checks the in-memory cache first, draws on the
 * IO dispatcher, and stores only successful results. draw fits the track's bounding box to the
 * picture and fetches every covering tile. All tile requests go through one lazily built OkHttp
 * client with a disk cache.
 */
package com.dorvoro.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.LruCache
import com.dorvoro.app.util.MapTone
import com.dorvoro.app.util.StaticMap
import com.dorvoro.app.util.TypeColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import org.osmdroid.config.Configuration
import java.io.File

/**
 * Map pictures for feed cards: real OSM tiles drawn under a recorded track.
 *
 * Rendered off the card (IO) into a bitmap, memory LRU-cached by key.
 * Attribution is drawn into the image: OSM's tile terms are part of using
 * their tiles.
 */
object FeedMaps {
    private const val WIDTH_DP = 360
    private const val HEIGHT_DP = 160
    private const val PADDING_DP = 24
    private const val TILE_URL = "https://tile.openstreetmap.org"
    private const val ATTRIBUTION = "© OpenStreetMap contributors"

    /**
     * The limit is counted in bitmap bytes, not entries. At density 2 a picture is 720×320×4 =
     * 921,600 bytes, so about nine pictures fit in 8 MiB.
     */
    private val pictures = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    fun cached(key: String): Bitmap? = pictures.get(key)

    /**
     * Draws the track over OSM tiles (HTTP-cached in cacheDir); returns null if
     * the track has fewer than two points or no tile could be fetched.
     * [track] is the item's full polyline; the camera fits it.
     */
    internal suspend fun render(
        context: Context,
        key: String,
        track: List<StaticMap.Point>,
        type: String,
        dashed: Boolean,
    ): Bitmap? {
        pictures.get(key)?.let { return it }
        if (track.size < 2) return null
        val bitmap = withContext(Dispatchers.IO) {
            draw(context.applicationContext, track, type, dashed)
        } ?: return null
        pictures.put(key, bitmap)
        return bitmap
    }

    private fun draw(context: Context, track: List<StaticMap.Point>, type: String, dashed: Boolean): Bitmap? {
        val density = context.resources.displayMetrics.density
        val width = (WIDTH_DP * density).toInt()
        val height = (HEIGHT_DP * density).toInt()
        val padding = (PADDING_DP * density).toInt()
        val zoom = StaticMap.zoomFor(track, width, height, padding)
        // The center is the midpoint of the track's bounding box in world pixels at the chosen
        // zoom. The origin is the viewport's top-left corner, so world minus origin gives bitmap
        // pixels.
        val centerX = (track.maxOf { StaticMap.worldX(it.lng, zoom) } +
            track.minOf { StaticMap.worldX(it.lng, zoom) }) / 2
        val centerY = (track.maxOf { StaticMap.worldY(it.lat, zoom) } +
            track.minOf { StaticMap.worldY(it.lat, zoom) }) / 2
        val originX = centerX - width / 2
        val originY = centerY - height / 2
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.parseColor("#E8EDF2"))

        val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG).apply { colorFilter = MapTone.filter() }
        var tilesDrawn = 0
        val (columns, rows) = StaticMap.tileRange(originX, originY, width, height, zoom)
        for (tileX in columns) {
            for (tileY in rows) {
                val tile = fetchTile(context, zoom, tileX, tileY) ?: continue
                // Each tile's left edge is its index times TILE_PX minus the origin. Tiles that
                // hang past the edges are clipped by the canvas.
                canvas.drawBitmap(tile, (tileX * StaticMap.TILE_PX - originX).toFloat(),
                    (tileY * StaticMap.TILE_PX - originY).toFloat(), tilePaint)
                // The tile's pixels are already copied onto the canvas, so it is freed at once.
                tile.recycle()
                tilesDrawn++
            }
        }
        // If every fetch failed, the background-only bitmap is dropped and null is returned.
        if (tilesDrawn == 0) return null

        val path = Path()
        track.forEachIndexed { index, point ->
            val x = (StaticMap.worldX(point.lng, zoom) - originX).toFloat()
            val y = (StaticMap.worldY(point.lat, zoom) - originY).toFloat()
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // The wide white stroke is drawn first. The same Paint is then changed into the narrower
        // colored stroke, leaving a 1.5dp white border on each side.
        val casing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
            color = 0xFFFFFFFF.toInt(); strokeWidth = 7f * density
        }
        canvas.drawPath(path, casing)
        canvas.drawPath(path, casing.apply {
            color = context.getColor(TypeColors.of(type)); strokeWidth = 4f * density
            pathEffect = if (dashed) {
                // Dash lengths depend on zoom and are scaled by density/2. For example, a length
                // of 8 at density 3 becomes 12 px.
                val pattern = TypeColors.routeDash(zoom.toDouble()).map { (it * density / 2) }.toFloatArray()
                DashPathEffect(pattern, 0f)
            } else null
        })

        val credit = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#41566B"); textSize = 9f * density; textAlign = Paint.Align.RIGHT
        }
        val backing = Paint().apply { color = Color.argb(200, 255, 255, 255) }
        val textWidth = credit.measureText(ATTRIBUTION)
        // The translucent backing runs from 10dp left of the text to the right edge, and covers
        // the bottom 15dp. The right-aligned text sits 4dp in from the right with its baseline 4dp
        // above the bottom.
        canvas.drawRect(width - textWidth - 10 * density, height - 15 * density,
            width.toFloat(), height.toFloat(), backing)
        canvas.drawText(ATTRIBUTION, width - 4 * density, height - 4 * density, credit)
        return bitmap
    }

    /**
     * Double-checked locking builds the client only once. Its cache directory comes from the
     * context passed on the first call.
     */
    @Volatile private var client: OkHttpClient? = null
    private const val TILE_CACHE_BYTES = 24L * 1024 * 1024

    private fun http(context: Context): OkHttpClient = client ?: synchronized(this) {
        client ?: OkHttpClient.Builder()
            .cache(Cache(File(context.cacheDir, "feed-map-tiles"), TILE_CACHE_BYTES))
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder()
                    .header("User-Agent", Configuration.getInstance().userAgentValue).build())
            }
            .build()
            .also { client = it }
    }

    /**
     * Any exception during the request or decoding becomes null, and that tile is skipped.
     */
    private fun fetchTile(context: Context, zoom: Int, x: Int, y: Int): Bitmap? = runCatching {
        val request = Request.Builder().url("$TILE_URL/$zoom/$x/$y.png").build()
        // use closes the response. A non-success status gives null, and so does a body
        // BitmapFactory cannot decode.
        http(context).newCall(request).execute().use { response ->
            if (!response.isSuccessful) null else response.body?.byteStream()?.let(BitmapFactory::decodeStream)
        }
    }.getOrNull()
}
