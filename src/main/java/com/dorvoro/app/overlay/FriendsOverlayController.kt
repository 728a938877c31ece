/*
 * Draws friends' shared data on an osmdroid map: tracks become polylines, and route starts,
 * activity starts, POIs, photos and server-side clusters become bitmap markers carrying an owner
 * badge. All lines and markers go into one FolderOverlay, while end markers and arrows go into a
 * separate overlay inserted just above it. show and setDrawMode store state and call draw, which
 * clears and rebuilds everything from the stored result. onZoomChanged redraws only when a key
 * built from draw mode and zoom changes. Thumbnails missing from the cache load in coroutines
 * whose jobs are cancelled at the start of every redraw, and taps go to the constructor callbacks.
 */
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
import com.dorvoro.app.api.FriendClusterDto
import com.dorvoro.app.api.FriendPhotoDto
import com.dorvoro.app.api.FriendPoiDto
import com.dorvoro.app.api.FriendTrackDto
import com.dorvoro.app.api.FriendsLayerDto
import com.dorvoro.app.data.PhotoImages
import com.dorvoro.app.util.DrawMode
import com.dorvoro.app.util.MarkerClusterer
import com.dorvoro.app.util.OwnerBadge
import com.dorvoro.app.util.PhotoTile
import com.dorvoro.app.util.TypeColors
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

class FriendsOverlayController(
    private val mapView: MapView,
    private val scope: CoroutineScope,
    private val onPhoto: (FriendPhotoDto) -> Unit,
    private val onTrack: (FriendTrackDto) -> Unit,
    private val onPoi: (FriendPoiDto) -> Unit,
    // Called with a route-start cluster's members when zooming cannot split it.
    private val onChooseTrack: (List<FriendTrackDto>) -> Unit = {},
) {
    // Holds every polyline and marker from the latest draw; draw empties it before refilling.
    private val folder = FolderOverlay()

    /** Line ends and direction arrows, kept in their own overlay right above the folder. */
    private val ends = EndMarkersOverlay(mapView.context)
    // Screen density that every dp constant is multiplied by to get pixels.
    private val density = mapView.context.resources.displayMetrics.density
    // Last result given to show, kept so mode and zoom redraws can rebuild from it without new
    // data.
    private var shown: FriendsLayerDto? = null
    // Key of the last draw. It stays null until show or setDrawMode first draws, so onZoomChanged
    // does nothing before then.
    private var drawnKey: String? = null
    // Thumbnail loads started by the current draw; draw cancels them all and replaces the list.
    private var loads = mutableListOf<Job>()
    private var drawMode = DrawMode.PINS

    init {
        // Index 0 puts the folder before any overlays already added, so they are drawn over it;
        // the end markers at index 1 are drawn right above the lines.
        mapView.overlays.add(0, folder)
        mapView.overlays.add(1, ends)
    }

    /** [result] null hides everything. */
    fun show(result: FriendsLayerDto?) {
        shown = result
        draw()
    }

    /** Switches how tracks are drawn; redraws only on a change. */
    fun setDrawMode(mode: DrawMode) {
        if (mode == drawMode) return
        drawMode = mode
        draw()
    }

    fun onZoomChanged() {
        // Example: zooming from 13.2 to 13.4 keeps the whole zoom at 13, so with the same lines
        // flag and dash nothing redraws. Going on to 13.6 rounds to 14, so the key changes and
        // draw runs.
        if (drawnKey != null && drawnKey != key()) draw()
    }

    // Rounds to the nearest level, so 12.5 becomes 13, and never goes below 0.
    private fun wholeZoom(): Int = mapView.zoomLevelDouble.roundToInt().coerceAtLeast(0)

    /** A redraw is needed only when the lines toggle, the whole zoom
     *  or the route dash pattern changes. */
    private fun key(): String {
        val zoom = mapView.zoomLevelDouble
        // Only the first element of the dash pattern goes into the key, so a change in its other
        // elements alone does not trigger a redraw.
        return "${drawMode.linesAt(zoom)}|${wholeZoom()}|" +
            TypeColors.routeDash(zoom).first()
    }

    private fun draw() {
        val data = shown
        val zoom = mapView.zoomLevelDouble
        // Stored before drawing, so the next onZoomChanged compares against the state this draw
        // used.
        drawnKey = key()
        val lines = drawMode.linesAt(zoom)
        // Cancelling first stops loads from a previous draw from swapping icons into markers that
        // are about to be discarded.
        loads.forEach { it.cancel() }
        loads = mutableListOf()
        folder.items?.clear()
        val friendEnds = mutableListOf<EndMarkersOverlay.Item>()
        // A null result skips all of this, leaving the folder and the end overlay empty, which
        // hides the layer.
        if (data != null) {
            val routes = data.routes?.items ?: emptyList()
            val activities = data.activities?.items ?: emptyList()
            // Tracks before points, so the markers stay on top of the lines.
            (routes + activities).forEach { addLine(it, lines, friendEnds) }
            // Route starts go through on-screen clustering, while each activity start is drawn on
            // its own.
            addRouteStarts(routes, lines)
            activities.forEach { addStart(it, lines) }
            // Server clusters of routes, activities and POIs get a plain count icon, since no
            // preview URL is passed.
            data.routes?.clusters?.forEach { addCluster(it, null) }
            data.activities?.clusters?.forEach { addCluster(it, null) }
            data.pois?.items?.forEach { addPoi(it) }
            data.pois?.clusters?.forEach { addCluster(it, null) }
            data.photos?.items?.forEach { addPhoto(it) }
            // Photo clusters preview their thumbnail.
            data.photos?.clusters?.forEach { addCluster(it, it.thumbUrl) }
        }
        // End markers from every line are thinned together at the current whole zoom before being
        // handed to the overlay.
        ends.items = EndMarkers.thin(friendEnds, wholeZoom(), density)
        mapView.invalidate()
    }

    private fun linePoints(item: FriendTrackDto): List<GeoPoint> =
        item.track.filter { it.size >= 2 }.map { GeoPoint(it[0], it[1]) }

    private fun addLine(
        item: FriendTrackDto,
        lines: Boolean,
        endItems: MutableList<EndMarkersOverlay.Item>,
    ) {
        val points = linePoints(item)
        // When lines are off or fewer than two points remain, the track adds no line, no end
        // markers and no arrows.
        if (!lines || points.size < 2) return
        // Routes are dashed, activities stay solid.
        val line: Polyline = if (item.isRoute) RouteLine.dashed(
            mapView,
            points,
            TypeColors.routeDash(mapView.zoomLevelDouble),
        ) else Polyline(mapView).apply {
            setPoints(points)
            infoWindow = null
        }
        // These paint settings apply to both the dashed route line and the solid activity line.
        line.outlinePaint.color = ContextCompat.getColor(mapView.context, TypeColors.of(item.type))
        line.outlinePaint.alpha = TRACK_ALPHA
        line.outlinePaint.strokeWidth = 5f
        line.outlinePaint.strokeCap = Paint.Cap.ROUND
        // Returning true consumes the tap, so it goes only to onTrack.
        line.setOnClickListener { _, _, _ ->
            onTrack(item)
            true
        }
        folder.add(line)
        // End markers and direction arrows.
        EndMarkers.backgroundEnd(points.first(), points.last())?.let(endItems::add)
        endItems += EndMarkers.arrows(points, wholeZoom(), density)
    }

    private fun addStart(
        item: FriendTrackDto,
        lines: Boolean,
    ) {
        val point = item.startPoint ?: return
        // Repeats addLine's own test, so the start shows just a badge exactly when a line is
        // drawn. Otherwise it shows a type-coloured dot with the badge.
        val drawnAsLine = lines && linePoints(item).size >= 2
        val bitmap = if (drawnAsLine) {
            // The line carries the geometry; the marker only names the author.
            badgeOnly(item.owner.username)
        } else {
            withBadge(dotBitmap(item.type), item.owner.username)
        }
        folder.add(marker(GeoPoint(point.first, point.second), bitmap) { onTrack(item) })
    }

    /** Route starts are clustered on screen: a lone start is drawn as usual,
     *  several nearby ones merge into a count marker with the first owner's badge.
     */
    private fun addRouteStarts(
        routes: List<FriendTrackDto>,
        lines: Boolean,
    ) {
        // Starts without a point are dropped here, so the selectors below only ever see non-null
        // start points.
        val starts = routes.filter { it.startPoint != null }
        val level = wholeZoom()
        // 40 dp at density 2.625 is 105 px.
        val radiusPx = CLUSTER_RADIUS_DP * density
        // Falls back to 256 px tiles if reading the tile size throws.
        val tile = runCatching { mapView.tileProvider.tileSource.tileSizePixels }.getOrDefault(256)
        MarkerClusterer.cluster(
            starts,
            level,
            radiusPx.toDouble(),
            tile,
            { it.startPoint!!.first },
            { it.startPoint!!.second },
        ).forEach { cluster ->
            if (cluster.members.size == 1) {
                addStart(cluster.members.first(), lines)
            } else {
                // Example: three routes by two owners give a marker counting 3, with the first
                // owner's initial followed by a plus.
                val owners = cluster.members.map { it.owner.username }.distinct()
                val icon = withBadge(countBitmap(cluster.members.size), owners.first(), owners = owners.size)
                folder.add(marker(GeoPoint(cluster.lat, cluster.lng), icon) { onClusterTap(cluster.members) })
            }
        }
    }

    /** Zooms to the members' starts while there is room to zoom and they
     *  are spread out; otherwise lets the user pick one of the tracks. */
    private fun onClusterTap(members: List<FriendTrackDto>) {
        // Members without a start point are left out of the box.
        val points = members.mapNotNull { m -> m.startPoint?.let { GeoPoint(it.first, it.second) } }
        val box = BoundingBox.fromGeoPointsSafe(points)
        // Uses the tile source's maximum zoom, or the map's own maximum if reading it throws.
        val max = runCatching { mapView.tileProvider.tileSource.maximumZoomLevel.toDouble() }.getOrDefault(mapView.maxZoomLevel)
        // The 0.01 margin treats a zoom within a hundredth of the maximum as already fully zoomed
        // in.
        val roomToZoom = mapView.zoomLevelDouble < max - 0.01
        // Starts at the same spot give zero spans, so zooming could never separate them and the
        // picker is offered instead.
        val spreadOut = box.latitudeSpan > 0 && box.longitudeSpanWithDateLine > 0
        if (roomToZoom && spreadOut) {
            mapView.zoomToBoundingBox(
                box,
                /* animated */ true,
                /* paddingPx */ (ZOOM_PADDING_DP * density).roundToInt(),
                max,
                null,
            )
        } else {
            // Zooming would not split the cluster, so the user chooses.
            onChooseTrack(members)
        }
    }

    private fun addPoi(item: FriendPoiDto) {
        // Same category icons as the POI layer, plus the owner's badge.
        val emoji = PoisOverlayController.CATEGORY_ICONS[item.category]
            ?: PoisOverlayController.CATEGORY_ICONS.getValue("other")
        val icon = withBadge(emojiBitmap(emoji), item.owner.username)
        folder.add(marker(GeoPoint(item.lat, item.lng), icon) { onPoi(item) })
    }

    private fun addPhoto(item: FriendPhotoDto) {
        val thumb = item.thumbUrl
        val point = GeoPoint(item.lat, item.lng)
        // A cached thumbnail is drawn at once; otherwise the pin starts with the camera glyph and
        // fill replaces it.
        val cached = thumb?.let(PhotoImages::cachedMarker)
        val m = marker(point, photoBitmap(cached, item.owner.username), onTap = { onPhoto(item) })
        folder.add(m)
        if (thumb != null && PhotoImages.cachedMarker(thumb) == null) fill(m, thumb, item.owner.username)
    }

    private fun addCluster(
        item: FriendClusterDto,
        previewUrl: String?,
    ) {
        // The badge shows the first owner.
        val owner = item.owners.firstOrNull().orEmpty()
        val cached = previewUrl?.let(PhotoImages::cachedMarker)
        val icon = when {
            // Photo clusters draw the preview photo with a count chip. Other clusters draw a grey
            // count circle with the same badge.
            previewUrl != null -> photoBitmap(cached, owner, item.count, item.owners.size)
            else -> withBadge(countBitmap(item.count), owner, owners = item.owners.size)
        }
        val m = marker(GeoPoint(item.lat, item.lng), icon, onTap = { zoomInto(item) })
        folder.add(m)
        if (previewUrl != null && cached == null) fill(m, previewUrl, owner, item.count, item.owners.size)
    }

    /** Loads the thumbnail and swaps it into the marker's icon. */
    private fun fill(
        m: Marker,
        url: String,
        owner: String,
        count: Int = 0,
        owners: Int = 1,
    ) {
        loads.add(scope.launch {
            // If loading yields null, the marker keeps its placeholder icon.
            val thumb = PhotoImages.loadMarker(mapView.context.applicationContext, url) ?: return@launch
            // Sets the icon on the marker already in the folder, then invalidates so the map
            // repaints it.
            m.icon = BitmapDrawable(mapView.context.resources, photoBitmap(thumb, owner, count, owners))
            mapView.invalidate()
        })
    }

    private fun zoomInto(item: FriendClusterDto) {
        val bbox = item.bbox
        // osmdroid's BoundingBox takes north, east, south, west in that order.
        val box = BoundingBox(bbox.maxLat, bbox.maxLng, bbox.minLat, bbox.minLng)
        val max = mapView.maxZoomLevel
        if (box.latitudeSpan > 0 && box.longitudeSpanWithDateLine > 0) {
            mapView.zoomToBoundingBox(box, true, (ZOOM_PADDING_DP * density).roundToInt(), max, null)
        } else {
            // For a cluster with a flat box, this centres on the cluster and zooms two levels
            // closer, capped at the map's maximum.
            mapView.controller.animateTo(GeoPoint(item.lat, item.lng), (mapView.zoomLevelDouble + 2).coerceAtMost(max), null)
        }
    }

    private fun marker(
        at: GeoPoint,
        bitmap: Bitmap,
        onTap: () -> Unit,
    ): Marker =
        Marker(mapView).apply {
            position = at
            // Centring the anchor keeps the icon centred on its point rather than resting its
            // bottom edge there.
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            icon = BitmapDrawable(mapView.context.resources, bitmap)
            // Without an info window, a tap shows no popup, and the listener's true return keeps
            // the tap from reaching other overlays.
            infoWindow = null
            setOnMarkerClickListener { _, _ ->
                onTap()
                true
            }
        }

    private fun px(dp: Float) = dp * density

    /** The photo pin: photo cover-cropped inside a thin white frame,
     *  owner badge on the corner, count chip on top for clusters.
     *  Null shows a camera glyph until the thumbnail is loaded. */
    private fun photoBitmap(
        thumb: Bitmap?,
        owner: String,
        count: Int = 0,
        owners: Int = 1,
    ): Bitmap {
        // At density 2 the pin is 88 px square with a 4 px white frame.
        val size = px(PHOTO_DP)
        val frameWidth = px(BORDER_DP)
        val bitmap = Bitmap.createBitmap(size.roundToInt(), size.roundToInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val all = RectF(0f, 0f, size, size)
        canvas.drawRoundRect(all, px(CORNER_DP), px(CORNER_DP), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
        val inner = RectF(frameWidth, frameWidth, size - frameWidth, size - frameWidth)
        if (thumb != null) {
            // Cover-crop the photo into the inner frame.
            val crop = PhotoTile.cover(thumb.width, thumb.height, inner.width().roundToInt(), inner.height().roundToInt())
            // When the crop scale is not positive, nothing is drawn inside the white frame.
            if (crop.scale > 0f) {
                val shader = BitmapShader(thumb, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                val matrix = Matrix()
                matrix.setScale(crop.scale, crop.scale)
                // The translate is applied after scaling, so the offsets are in pixels of the
                // scaled photo, measured from the inner frame's corner.
                matrix.postTranslate(inner.left + crop.offsetX, inner.top + crop.offsetY)
                shader.setLocalMatrix(matrix)
                // The inner corner radius is 6 − 2 = 4 dp, so the photo's rounding follows the
                // outer frame.
                canvas.drawRoundRect(inner, px(CORNER_DP - BORDER_DP), px(CORNER_DP - BORDER_DP), Paint(Paint.ANTI_ALIAS_FLAG).apply { setShader(shader) })
            }
        } else {
            val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = size * 0.5f
                textAlign = Paint.Align.CENTER
            }
            // Subtracting half of descent + ascent moves the baseline so the glyph is centred
            // vertically on the pin.
            canvas.drawText("📷", size / 2f, size / 2f - (glyph.descent() + glyph.ascent()) / 2, glyph)
        }
        return withBadge(bitmap, owner, count, owners)
    }

    private fun countBitmap(count: Int): Bitmap {
        // A 30 dp circle: a white disc with a dark grey disc 2 dp smaller on top, leaving a white
        // ring.
        val size = px(30f).roundToInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val cx = size / 2f
        canvas.drawCircle(cx, cx, cx, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
        canvas.drawCircle(cx, cx, cx - px(2f), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY })
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = px(12f)
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        canvas.drawText(count.toString(), cx, cx - (text.descent() + text.ascent()) / 2, text)
        return bitmap
    }

    private fun dotBitmap(type: String?): Bitmap {
        val size = px(24f).roundToInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val cx = size / 2f
        val pad = px(2.5f)
        canvas.drawCircle(cx, cx, cx - pad, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(mapView.context, TypeColors.of(type)) })
        // The white stroke is centred on the fill's edge, so half of its width spills outside the
        // coloured disc.
        canvas.drawCircle(
            cx,
            cx,
            cx - pad,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                style = Paint.Style.STROKE
                strokeWidth = pad
            },
        )
        return bitmap
    }

    private fun emojiBitmap(emoji: String): Bitmap {
        val size = px(28f).roundToInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size * 0.8f
            textAlign = Paint.Align.CENTER
            setShadowLayer(3f, 0f, 1.5f, 0x99000000.toInt())
        }
        val canvas = Canvas(bitmap)
        canvas.drawText(emoji, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        return bitmap
    }

    private fun badgeOnly(owner: String): Bitmap {
        val size = px(BADGE_DP).roundToInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        drawBadge(Canvas(bitmap), size / 2f, size / 2f, owner, owners = 1)
        return bitmap
    }

    private fun withBadge(base: Bitmap, owner: String, count: Int = 0, owners: Int = 1): Bitmap {
        // Example at density 2 with a 24 dp dot: base and badge are both 48 px and the overhang is
        // 24. The output is 72 × 72, with the base drawn 24 px down and the badge centred at (48,
        // 48), so it hangs over the bottom-right corner.
        val badge = px(BADGE_DP)
        val overhang = badge / 2
        val width = (base.width + overhang).roundToInt()
        val height = (maxOf(base.height.toFloat(), badge) + overhang).roundToInt()
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawBitmap(base, 0f, overhang, null)
        drawBadge(canvas, width - badge / 2, height - badge / 2, owner, owners)
        // The count chip is centred 9 dp in from the top-right corner and is drawn only for counts
        // above 1.
        if (count > 1) drawCount(canvas, width - px(9f), px(9f), count)
        return out
    }

    /** Owner circle at ([cx], [cy]) with the owner's initial;
     *  [owners] > 1 adds a plus. */
    private fun drawBadge(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        owner: String,
        owners: Int,
    ) {
        val badge = px(BADGE_DP)
        val ring = badge / 2
        canvas.drawCircle(cx, cy, ring, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
        canvas.drawCircle(cx, cy, ring - px(1.5f), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = OwnerBadge.color(owner) })
        val letter = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = px(11f)
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        // The badge label is the owner's initial, with a plus when the group has more than one
        // owner.
        val label = OwnerBadge.initial(owner) + if (owners > 1) "+" else ""
        canvas.drawText(label, cx, cy - (letter.descent() + letter.ascent()) / 2, letter)
    }

    private fun drawCount(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        count: Int,
    ) {
        val chip = px(9f)
        canvas.drawCircle(cx, cy, chip, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            textSize = px(10f)
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        // Counts above 99 show as "99+" so the text fits in the 9 dp chip.
        canvas.drawText(if (count > 99) "99+" else count.toString(), cx, cy - (text.descent() + text.ascent()) / 2, text)
    }

    private companion object {
        const val BADGE_DP = 24f

        const val BORDER_DP = 2f

        const val CORNER_DP = 6f

        // Side of a photo pin.
        const val PHOTO_DP = 44f

        // Radius within which route starts merge into one cluster.
        const val CLUSTER_RADIUS_DP = 40f

        // Alpha of the friends' track strokes.
        const val TRACK_ALPHA = 180
        /**
         * Padding in dp kept around the box when zooming to route starts or a cluster.
         */
        const val ZOOM_PADDING_DP = 48f
        const val PIN = "📷"
    }
}
