package com.dorvoro.app.overlay

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import androidx.core.content.ContextCompat
import com.dorvoro.app.data.PhotoImages
import com.dorvoro.app.database.CachedPhoto
import com.dorvoro.app.util.MarkerClusterer
import com.dorvoro.app.util.PhotoTile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import kotlin.math.roundToInt

/**
 * Owns the OSMdroid markers for the filtered photos.
 *
 * Photos are clustered by screen distance at the current integer zoom level,
 * and the clustering is redone whenever that zoom level changes.
 *
 * The face of a marker:
 *  - A plain 📷 pin with a count badge while the marker's photo tile isn't
 *    cached yet.
 *  - A small photo tile of the cluster's newest photo once that tile has been
 *    loaded. Tiles are loaded off the main thread, and only for markers that
 *    are inside the visible map area.
 *
 * Tapping a cluster of several photos zooms in to separate it, as long as the
 * photos are spread out and the map's tiles allow zooming further. Otherwise
 * (a single photo, or photos at one point) the photos are handed to onPhotosTap.
 */
class PhotosOverlayController(
    private val mapView: MapView,
    private val scope: CoroutineScope,
    /** Receives the photos behind a tapped marker that zooming can't separate. */
    private val onPhotosTap: (List<CachedPhoto>) -> Unit,
) {
    private val density = mapView.context.resources.displayMetrics.density

    private val folder = FolderOverlay()

    private val tileWidth = (PhotoTile.MAP_WIDTH_DP * density).roundToInt()
    private val tileHeight = (PhotoTile.MAP_HEIGHT_DP * density).roundToInt()

    private var photos: List<CachedPhoto> = emptyList()
    private var clusteredZoom: Int? = null
    var visible: Boolean = true
        set(value) {
            field = value
            folder.isEnabled = value
            // Hiding stops pending decodes. Showing again fills in whatever is on screen now.
            if (value) loadVisibleTiles() else cancelLoads()
            mapView.invalidate()
        }

    /** cluster pins, kept so the thumbnail pass can swap a pin to a photo tile. */
    private val drawn = mutableListOf<Pair<Marker, MarkerClusterer.Cluster<CachedPhoto>>>()
    private val loading = mutableSetOf<Long>()
    private var loads = mutableListOf<Job>()

    /** Small map pins, cached by count so we don't rebuild the same bitmap per marker. */
    private val pinCache = mutableMapOf<Int, Bitmap>()

    init {
        mapView.overlays.add(folder)
    }

    fun setPhotos(photos: List<CachedPhoto>) {
        this.photos = photos
        clusteredZoom = null
        rebuildMarkers()
    }

    /** Rebuild only when the integer zoom actually changes - pan/zoom is free. */
    fun onZoomChanged() {
        val z = currentZoom()
        val built = clusteredZoom
        if (built == null || z != built) rebuildMarkers()
    }

    /** The map settled on a new view - fill in whichever tiles are now on screen. */
    fun onViewportChanged() {
        if (visible) loadVisibleTiles()
    }

    fun photoCount(): Int = photos.size

    private fun rebuildMarkers() {
        val zoom = currentZoom()
        clusteredZoom = zoom
        // In-flight loads target markers that are about to be discarded, so they are cancelled
        // before the folder is emptied.
        cancelLoads()
        folder.items?.clear()
        drawn.clear()

        val clusters = MarkerClusterer.cluster(
            items = photos,
            zoom = zoom,
            radiusPx = (CLUSTER_RADIUS_DP * density).toDouble(),
            tileSizePx = tileSize(),
            latOf = { it.lat },
            lngOf = { it.lng },
        )

        for (cluster in clusters) {
            val marker = Marker(mapView)
            marker.position = GeoPoint(cluster.lat, cluster.lng)
            // Pivot in the middle so the tile (or the sticker pin) sits centred on the spot.
            marker.setAnchor(0.5f, 0.5f)
            // Returning true consumes the tap, so the marker's own click handling doesn't run.
            marker.setOnMarkerClickListener { _, _ -> onTap(cluster); true }
            paint(marker, cluster)
            folder.add(marker)
            drawn += marker to cluster
        }

        // New markers pick up the current visibility, including when photos are set while hidden.
        folder.isEnabled = visible
        mapView.invalidate()
        if (visible) loadVisibleTiles()
    }

    /** The photo a marker shows: the newest one in the cluster. */
    private fun face(cluster: MarkerClusterer.Cluster<CachedPhoto>): CachedPhoto =
        cluster.members.maxByOrNull { it.takenAt ?: "" } ?: cluster.members.first()

    private fun paint(marker: Marker, cluster: MarkerClusterer.Cluster<CachedPhoto>) {
        val tile = PhotoImages.cachedTile(face(cluster).id)
        marker.icon = BitmapDrawable(
            mapView.context.resources,
            if (tile != null) tileBitmap(tile, cluster.members.size) else pin(cluster.members.size),
        )
    }

    /** Decode (off the main thread) the photo behind every unpainted marker on screen. */
    private fun loadVisibleTiles() {
        // Reading the bounding box can throw before the map has been laid out; in that case no
        // tiles load until the next viewport change.
        val view = kotlin.runCatching { mapView.boundingBox }.getOrNull() ?: return
        // Drops finished jobs so the list holds only live loads and doesn't grow across viewport
        // changes.
        loads.removeAll { it.isCompleted }

        for ((marker, cluster) in drawn.toList()) {
            val photo = face(cluster)
            // The loading set stops a second pass from launching a duplicate decode for a photo
            // that is already in flight.
            if (PhotoImages.cachedTile(photo.id) != null || photo.id in loading) continue
            if (!view.contains(GeoPoint(cluster.lat, cluster.lng))) continue
            loading += photo.id
            loads += scope.launch {
                try {
                    val tile = PhotoImages.loadTile(
                        mapView.context.applicationContext, photo.id, photo.thumbPath,
                    ) ?: return@launch
                    // drawn (not the photo list) can have changed while we were working
                    if (drawn.none { it.first === marker }) return@launch
                    marker.icon = BitmapDrawable(
                        mapView.context.resources, tileBitmap(tile, cluster.members.size),
                    )
                    mapView.invalidate()
                } finally {
                    // Runs on success, on a null result and on cancellation, so a failed or
                    // cancelled photo can be retried on the next pass.
                    loading.remove(photo.id)
                }
            }
        }
    }

    private fun cancelLoads() {
        loads.forEach { it.cancel() }
        loads = mutableListOf()
        // Cleared here as well, so markers rebuilt right after a cancel can request their tiles at
        // once.
        loading.clear()
    }

    /** Tapping a bundle zooms in to separate it where the map allows it. */
    private fun onTap(cluster: MarkerClusterer.Cluster<CachedPhoto>) {
        // A single photo goes straight to onPhotosTap.
        if (cluster.members.size == 1) {
            onPhotosTap(cluster.members)
            return
        }

        val box = BoundingBox.fromGeoPointsSafe(
            cluster.members.map { GeoPoint(it.lat, it.lng) },
        )

        // The deepest zoom the map's own tiles have pixels for. Zooming past
        // this pulls in nothing new, so a bundle can't usefully separate beyond it.
        val detailLimit = detailLimit()
        // The 0.01 margin treats a zoom just under the limit as already at it, e.g. 17.995 against
        // a limit of 18.
        val roomToZoom = mapView.zoomLevelDouble < detailLimit - 0.01
        // Both spans must be non-zero, so photos that share a latitude or a longitude also go to
        // onPhotosTap. The date-line span keeps a cluster straddling the antimeridian from reading
        // as a huge width.
        val realSpan = box.latitudeSpan > 0.0 && box.longitudeSpanWithDateLine > 0.0

        if (roomToZoom && realSpan) {
            // Allow the fit to zoom in as far as the tile source has detail.
            mapView.zoomToBoundingBox(box, true, (ZOOM_PADDING_DP * density).roundToInt(), detailLimit, null)
            mapView.invalidate()
        } else {
            // Photos at one point, or no zoom left: zooming can't separate them,
            // so hand them over instead.
            onPhotosTap(cluster.members)
        }
    }

    /** How far in the map's own tiles can go - from the tile source, falling back to the map's max zoom. */
    private fun detailLimit(): Double = kotlin.runCatching {
        mapView.tileProvider.tileSource.maximumZoomLevel.toDouble()
    }.getOrElse { mapView.maxZoomLevel }

    /**
     * Rounds to the nearest level, so the clustering switches at the x.5 marks (12.4 clusters as
     * 12, 12.5 as 13).
     */
    private fun currentZoom(): Int = mapView.zoomLevelDouble.roundToInt().coerceAtLeast(0)

    private fun tileSize(): Int = kotlin.runCatching {
        // Falls back to 256 px when the tile source can't be read.
        mapView.tileProvider.tileSource.tileSizePixels
    }.getOrDefault(256)

    /**
     * The thumbnail mounted like a photo: white plate, soft shadow, the photo
     * cover-fit inside it, and a count badge when it stands for several.
     * Returned bitmap is centred on the marker's geographic spot.
     */
    private fun tileBitmap(photo: Bitmap, count: Int): Bitmap {
        val shadow = SHADOW_DP * density
        val border = BORDER_DP * density
        val corner = CORNER_DP * density

        // The shadow margin is added on every side. At density 2: 136 + 12 = 148 wide and 92 + 12
        // = 104 high.
        val width = (tileWidth + shadow * 2).roundToInt()
        val height = (tileHeight + shadow * 2).roundToInt()
        val bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bm)

        // The plate is inset by the shadow so the blur has room inside the bitmap.
        val frame = RectF(shadow, shadow, tileWidth + shadow, tileHeight + shadow)

        // white plate + shadow
        val plate = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            setShadowLayer(SHADOW_DP * density, 0f, 1f * density, 0x66000000.toInt())
        }
        canvas.drawRoundRect(frame, corner, corner, plate)

        // the photo, inset from the plate edge, cover-fit (centre-crop) like a CSS "cover"
        val inset = RectF(frame.left + border, frame.top + border, frame.right - border, frame.bottom - border)
        val fit = PhotoTile.cover(photo.width, photo.height, inset.width().roundToInt(), inset.height().roundToInt())
        // With no usable scale the photo is skipped and only the white plate is drawn.
        if (fit.scale > 0f) {
            val shader = BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            val matrix = Matrix().apply {
                setScale(fit.scale, fit.scale)
                postTranslate(inset.left + fit.offsetX, inset.top + fit.offsetY)
            }
            shader.setLocalMatrix(matrix)
            val photoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader }
            // The inner radius is reduced by the border so the photo's corners follow the plate's.
            // At density 2 this is 10 − 3 = 7 px.
            canvas.drawRoundRect(inset, corner - border, corner - border, photoPaint)
        }

        // The badge centre sits 7dp in from the bitmap's right edge and 7dp below the top of the
        // plate.
        if (count > 1) drawBadge(canvas, bm.width - 7 * density, 7 * density + shadow, count)
        return bm
    }

    /** A small 📷 pin for the overview; clusters get a count badge. */
    private fun pin(count: Int): Bitmap = pinCache.getOrPut(count) { pinBitmap(count) }

    private fun pinBitmap(count: Int): Bitmap {
        val sizePx = (30 * density).roundToInt()
        val bm = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bm)

        val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sizePx * 0.66f
            textAlign = Paint.Align.CENTER
            // a drop shadow so the glyph stays legible over the map
            setShadowLayer(3f, 0f, 1.5f, 0x99000000.toInt())
        }
        // ascent is negative, so this moves the baseline down and puts the glyph's vertical middle
        // at the centre.
        val baseline = sizePx / 2f - (glyph.descent() + glyph.ascent()) / 2f
        canvas.drawText(PIN, sizePx / 2f, baseline, glyph)

        if (count > 1) drawBadge(canvas, sizePx - 7 * density, 7 * density, count)
        return bm
    }

    private fun drawBadge(canvas: Canvas, cx: Float, cy: Float, count: Int) {
        val radius = 7 * density
        canvas.drawCircle(cx, cy, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(mapView.context, com.dorvoro.app.R.color.type_other)
            textSize = 9f * density
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        canvas.drawText(count.toString(), cx, cy - (text.descent() + text.ascent()) / 2f, text)
    }

    companion object {
        private const val PIN = "📷"
        private const val CLUSTER_RADIUS_DP = 40f

        /** Padding around a cluster's bounds when a tap zooms in to it. */
        private const val ZOOM_PADDING_DP = 48f

        private const val SHADOW_DP = 3f
        private const val BORDER_DP = 1.5f
        private const val CORNER_DP = 5f
    }
}
