package com.dorvoro.app.overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable

import androidx.core.content.ContextCompat

import com.dorvoro.app.R
import com.dorvoro.app.api.ViewportTrackDto
import com.dorvoro.app.database.CachedActivity
import com.dorvoro.app.util.DrawMode
import com.dorvoro.app.util.MarkerClusterer
import com.dorvoro.app.util.TypeColors
import com.dorvoro.app.util.selectedAmong

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * Builds the activities map layer on osmdroid: one marker per route, clustered
 * by zoom, route lines drawn when the [DrawMode] asks for them.
 *
 * A route is either a **route group** (uploads sharing one `routeKey`) or a
 * **single upload**. Either becomes ONE cluster item. Coloured [Polyline]s per
 * trace share a [FolderOverlay] (toggled by layer visibility); selection adds a
 * wider polyline with start/end + arrow markers on top, removed again when
 * deselected.
 *
 * Polyline geometry arrives async per trace; a selection is only applied if it is
 * still the active one when its geometry lands.
 */
class ActivitiesOverlayController(
    private val mapView: MapView,
    /** Ask the user to choose one of several co-located routes. */
    private val onChooseActivity: (List<CachedActivity>, (CachedActivity) -> Unit) -> Unit,
    /** Fetches one trace's geometry (null = unavailable). */
    private val loadTrack: (CachedActivity, (List<GeoPoint>?) -> Unit) -> Unit,
    /** Fires whenever a route is selected or deselected (null). */
    private val onSelectionChanged: (CachedActivity?) -> Unit = {},
) {
    private val density = mapView.context.resources.displayMetrics.density
    private val folder = FolderOverlay() // markers / clusters
    private val linesFolder = FolderOverlay() // route lines
    private val endsOverlay = EndMarkersOverlay(mapView.context) // end markers and arrows of the route lines
    private var lonePins: Set<Long> = emptySet()
    private val iconCache = mutableMapOf<String, Bitmap>()

    private var groups: List<List<CachedActivity>> = emptyList()
    private var clusteredZoom: Int? = null
    private var linesDrawn = false

    private var selectedId: Long? = null
    private var selectedLine: Polyline? = null
    // Added to the map only while a selection's geometry is shown.
    private val selectedEnds = EndMarkersOverlay(mapView.context, true)

    /** Fetches the traces crossing the view as `(bbox, zoom, cb)`. */
    var loadViewport: ((BoundingBox, Int, (List<ViewportTrackDto>?) -> Unit) -> Unit)? = null

    private var drawMode = DrawMode.PINS
    private var linesSeq = 0

    init {
        // Overlays draw in list order, so route lines sit under the markers and end markers sit on
        // top. The selection overlays are appended later, which puts them above all three.
        mapView.overlays.add(linesFolder)
        mapView.overlays.add(folder)
        mapView.overlays.add(endsOverlay)
    }

    var visible: Boolean = true
        set(value) {
            field = value
            folder.isEnabled = value
            linesFolder.isEnabled = value
            endsOverlay.isEnabled = value
            selectedEnds.isEnabled = value
            selectedLine?.isEnabled = value
            mapView.invalidate()
        }

    // -- Routes ----------------------------------------------------------------

    /** Lines live only when the mode asks for them at this exact zoom. */
    private fun linesShown(): Boolean = drawMode.linesAt(mapView.zoomLevelDouble)

    fun setDrawMode(mode: DrawMode) {
        // Re-selecting the current mode doesn't trigger another fetch.
        if (mode == drawMode) return
        drawMode = mode
        refreshLines()
    }

    /** Fetch the routes crossing the view and draw them. */
    fun refreshLines() {
        if (!linesShown()) {
            clearLines()
            return
        }
        // Without a loader the lines stay as they are.
        val load = loadViewport ?: return
        // Each request takes a new sequence number. A response is drawn only while its number is
        // still the latest, so a slow earlier fetch can't overwrite a newer viewport or a cleared
        // layer.
        val seq = ++linesSeq
        // The request covers exactly the viewport the map is showing.
        load(mapView.boundingBox, mapView.zoomLevelDouble.roundToInt()) { tracks ->
            if (seq != linesSeq || tracks == null || !linesShown()) return@load
            // Reached only when no newer refresh or clear has happened, the fetch returned data
            // and lines still apply at the current zoom.
            drawLines(tracks)
        }
    }

    private fun clearLines() {
        linesSeq++ // drop any fetch still in flight
        linesFolder.items?.clear()
        endsOverlay.items = emptyList()
        linesDrawn = false
        folder.isEnabled = visible
        mapView.invalidate()
    }

    private fun drawLines(tracks: List<ViewportTrackDto>) {
        val byId = groups.flatten().associateBy { it.id }
        val zoom = currentZoom()
        val endMarks = mutableListOf<EndMarkersOverlay.Item>()
        val endsSeen = HashSet<Long>() // each route's end markers only once
        linesFolder.items?.clear()
        for (t in tracks) {
            // Only traces of activities in the current groups are drawn. Others in the response
            // are ignored.
            val activity = byId[t.id] ?: continue
            val geo = t.track
                .filter { it.size >= 2 }
                .map { GeoPoint(it[0], it[1]) }
            // Coordinate pairs shorter than two values are dropped as they're read. A trace needs
            // at least two usable points to form a line, e.g. [[51.5, -0.1], [51.6]] leaves one
            // point and is skipped.
            if (geo.size < 2) continue
            linesFolder.add(
                Polyline(mapView).apply {
                    // The trace's own type wins; the cached activity's type is the fallback.
                    outlinePaint.color = typeColor(t.type ?: activity.activityType)
                    // Raw pixel width, not scaled by density. The selected line uses 7f so it
                    // stands out.
                    outlinePaint.strokeWidth = 5f
                    setPoints(geo)
                    infoWindow = null
                    // A line tap selects like a marker tap (toggles off when
                    // it's already selected) and consumes the tap.
                    setOnClickListener { _, _, _ ->
                        if (selectedId == activity.id) clearSelection() else select(activity)
                        mapView.invalidate()
                        true
                    }
                },
            )
            // Background end markers come only from the track's own start/end
            // (halo for lone pins); arrows follow the geometry. The selected
            // trace's own ends draw on top via selectedEnds instead.
            val start = t.start?.takeIf { it.size >= 2 }
            val end = t.end?.takeIf { it.size >= 2 }
            // Skips the selected trace, whose ends come from selectedEnds. endsSeen.add is false
            // for an id seen earlier, so a route listed more than once gets one set of markers.
            if (t.id != selectedId && endsSeen.add(t.id)) {
                if (start != null && end != null) {
                    EndMarkers.backgroundEnd(
                        GeoPoint(start[0], start[1]),
                        GeoPoint(end[0], end[1]),
                        t.id in lonePins,
                    )?.let { endMarks += it }
                }
                endMarks += EndMarkers.arrows(geo, zoom, density)
            }
        }
        endsOverlay.items = EndMarkers.thin(endMarks, zoom, density)
        linesDrawn = true
        folder.isEnabled = visible
        mapView.invalidate()
    }

    // -- Activities (clustered) ------------------------------------------------

    fun setActivities(activities: List<CachedActivity>) {
        // A selection whose route is still listed is kept, along with its line. One that
        // disappeared is cleared and reported as null.
        if (selectedId != null && activities.none { it.id == selectedId }) {
            clearSelection()
        } else if (selectedId == null) {
            clearSelection()
        }
        // One cluster item per route: uploads sharing a routeKey form one group,
        // kept in fetch order.
        val byRoute = LinkedHashMap<String, MutableList<CachedActivity>>()
        for (a in activities) {
            // Uploads without a routeKey get a key of their own, so each stays a separate route.
            byRoute.getOrPut(a.routeKey ?: "single_${a.id}") { mutableListOf() }
                .add(a)
        }
        groups = byRoute.values.toList()
        clusteredZoom = null // force rebuild
        rebuildMarkers()
        // The drawn lines only cover ids from the previous groups, so they are fetched again to
        // match.
        if (linesShown()) refreshLines()
    }

    fun onZoomChanged() {
        val zoom = currentZoom()
        // Clusters depend only on the rounded zoom. Fractional zoom changes within the same step
        // don't rebuild.
        if (zoom != clusteredZoom) rebuildMarkers()
        // Crossing to a non-route zoom drops the lines.
        if (!linesShown() && linesDrawn) clearLines()
    }

    /**
     * Number of **activities** across all routes — route groups summed by
     * member uploads.
     */
    fun activityCount() = groups.sumOf { it.size }

    // -- Marker internals ------------------------------------------------------

    private fun rebuildMarkers() {
        val zoom = currentZoom()
        clusteredZoom = zoom
        folder.items?.clear()
        val clusters = MarkerClusterer.cluster(
            groups,
            zoom,
            (CLUSTER_RADIUS_DP * density).toDouble(),
            tileSize(),
            { route -> route.first().lat },
            { route -> route.first().lng },
        )
        for (cluster in clusters) {
            folder.add(
                if (cluster.members.size == 1) activityMarker(cluster.members.first())
                else clusterMarker(cluster),
            )
        }
        // Uploads of routes shown as their own pin; their background end
        // markers get a halo.
        lonePins = clusters.filter { it.members.size == 1 }
            .flatMap { it.members.first() }
            .map { it.id }
            .toSet()
        folder.isEnabled = visible
        mapView.invalidate()
    }

    private fun activityMarker(members: List<CachedActivity>): Marker {
        val head = members.first()
        return Marker(mapView).apply {
            position = GeoPoint(head.lat, head.lng)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            icon = BitmapDrawable(mapView.context.resources, icon(head.activityType, members.size))
            title = if (members.size == 1) head.title else null
            setOnMarkerClickListener { _, _ -> onMarkerTap(members); true }
        }
    }

    private fun clusterMarker(cluster: MarkerClusterer.Cluster<List<CachedActivity>>): Marker {
        val all = cluster.members.flatten()
        // A cluster takes a type colour only when every upload shares one type, compared
        // case-insensitively. Mixed types give null.
        val type = all.map { it.activityType?.lowercase() }.distinct().singleOrNull()
        return Marker(mapView).apply {
            position = GeoPoint(cluster.lat, cluster.lng)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            icon = BitmapDrawable(mapView.context.resources, clusterIcon(type, all.size))
            setOnMarkerClickListener { _, _ -> onClusterTap(cluster.members, all); true }
        }
    }

    private fun onMarkerTap(members: List<CachedActivity>) {
        // Toggle: a second tap on the selected route's pin deselects it.
        if (selectedAmong(selectedId, members) { it.id }) {
            clearSelection()
            return
        }
        // A route with several uploads asks the user which one to show.
        if (members.size == 1) select(members.first())
        else onChooseActivity(members, ::select)
        mapView.invalidate()
    }

    private fun onClusterTap(members: List<List<CachedActivity>>, all: List<CachedActivity>) {
        // Uses each route's first upload, the same position the clusterer placed it by.
        val points = members.map { GeoPoint(it.first().lat, it.first().lng) }
        val bbox = BoundingBox.fromGeoPointsSafe(points)
        // Zoom into the cluster only while the map can still zoom and the
        // members are spread out; otherwise let the user choose.
        val maxZoom = detailLimit()
        // The 0.01 margin treats a fractional zoom just under the limit as already at the maximum.
        val canZoom = mapView.zoomLevelDouble < maxZoom - 0.01
        // When every member sits on one point the box has no span, and zooming would never
        // separate them. The chooser opens instead.
        val spreads = bbox.latitudeSpan > 0 && bbox.longitudeSpanWithDateLine > 0
        if (canZoom && spreads) {
            mapView.zoomToBoundingBox(
                bbox, true, (ZOOM_PADDING_DP * density).roundToInt(),
                maxZoom, null,
            )
        } else {
            onChooseActivity(all, ::select)
        }
        mapView.invalidate()
    }

    /** Highest zoom worth zooming into: the tile source's maximum, falling back
     *  to the map's maximum zoom. */
    private fun detailLimit(): Double = runCatching {
        // If the tile source can't be read, the map's own maximum zoom is used.
        mapView.tileProvider.tileSource.maximumZoomLevel.toDouble()
    }.getOrDefault(mapView.maxZoomLevel)

    // -- Selection -------------------------------------------------------------

    private fun select(activity: CachedActivity) {
        // Removes the previous line and end markers before the new id is set. A switch therefore
        // reports null first, then the new activity.
        clearSelection()
        selectedId = activity.id
        onSelectionChanged(activity)
        // The track loads asynchronously, so another route may have been selected, or the
        // selection cleared, before it arrives.
        loadTrack(activity) { geo ->
            // Apply only if this route is still selected and geometry is valid.
            if (selectedId != activity.id || geo == null || geo.size < 2) return@loadTrack
            selectedLine = Polyline(mapView).apply {
                outlinePaint.color = typeColor(activity.activityType)
                outlinePaint.strokeWidth = 7f
                setPoints(geo)
                // Takes the layer's visibility at creation. Later changes reach it through the
                // visible setter.
                isEnabled = visible
                infoWindow = null
                // Returning false lets the tap reach the lines beneath, including this trace's own
                // line in linesFolder, which toggles the selection off.
                setOnClickListener { _, _, _ -> false } // don't swallow taps
            }.also { mapView.overlays.add(it) }
            // Start/end markers and direction arrows on top of the selected line.
            selectedEnds.items = EndMarkers.items(geo.first(), geo.last()) + EndMarkers.selectedArrows(geo)
            // Added after selectedLine so the start/end markers draw above it. clearSelection
            // removes both again.
            mapView.overlays.add(selectedEnds)
            mapView.invalidate()
        }
    }

    /** Select + highlight an activity by id; returns its position. */
    fun selectById(activityId: Long): GeoPoint? {
        // An unknown id returns null and leaves the current selection as it is.
        val activity = groups.flatten().firstOrNull { it.id == activityId } ?: return null
        select(activity)
        mapView.invalidate()
        return GeoPoint(activity.lat, activity.lng)
    }

    fun clearSelection() {
        selectedLine?.let { mapView.overlays.remove(it) }
        mapView.overlays.remove(selectedEnds)
        // Captured before the fields are reset, so only an actual change is reported.
        val had = selectedId != null
        selectedLine = null
        selectedId = null
        // Only a real deselection notifies — rebuilds call this too.
        if (had) { onSelectionChanged(null); mapView.invalidate() }
    }

    // -- Helpers ---------------------------------------------------------------

    private fun currentZoom() = mapView.zoomLevelDouble.roundToInt().coerceAtLeast(0)
    private fun tileSize() = runCatching { mapView.tileProvider.tileSource.tileSizePixels }.getOrDefault(256)

    private fun typeColor(type: String?): Int =
        ContextCompat.getColor(mapView.context, TypeColors.of(type))

    // Bitmaps are shared per lowercased type and count. Entries are never removed, so the cache
    // grows with each distinct count shown.
    private fun icon(type: String?, count: Int): Bitmap =
        iconCache.getOrPut("${type?.lowercase()}|$count") { markerBitmap(type, count) }

    private fun clusterIcon(type: String?, count: Int): Bitmap =
        iconCache.getOrPut("cluster|$type|$count") { clusterBitmap(type, count) }

    /**
     * A type-coloured dot with the type's letter (W/H/R/C). With `count` > 1 a
     * white count badge overlays the corner.
     */
    private fun markerBitmap(type: String?, count: Int): Bitmap {
        // At density 2 this gives a 64 px bitmap with r = 26 px. Both circles use radius r minus
        // the stroke width, here 22 px.
        val sizePx = (32 * density).roundToInt()
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = sizePx / 2f
        val r = 13 * density

        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = typeColor(type) }
        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 2 * density
        }
        c.drawCircle(cx, cx, r - border.strokeWidth, fill)
        c.drawCircle(cx, cx, r - border.strokeWidth, border)

        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 11 * density
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        val label = TYPE_LABELS[type?.lowercase()] ?: "?"
        // Ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline until the glyph is centred on cx.
        c.drawText(label, cx, cx - (text.descent() + text.ascent()) / 2, text)

        if (count > 1) {
            // Badge centre is 8dp in from the top-right corner with a 7dp radius, leaving a 1dp
            // margin inside the bitmap.
            val bx = sizePx - 8 * density
            val by = 8 * density
            val badgeFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
            c.drawCircle(bx, by, 7 * density, badgeFill)
            val badgeText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = ContextCompat.getColor(mapView.context, R.color.type_other)
                textSize = 9 * density
                textAlign = Paint.Align.CENTER
                isFakeBoldText = true
            }
            c.drawText(count.toString(), bx, by - (badgeText.descent() + badgeText.ascent()) / 2, badgeText)
        }
        return bmp
    }

    /**
     * Cluster icon: translucent type-colour halo, a denser core and a white
     * count; the size grows with the count.
     */
    private fun clusterBitmap(type: String?, count: Int): Bitmap {
        // For example, 5 items give 36dp, 42 give 42dp and 150 give 50dp. At density 2 a 36dp icon
        // is 72 px, with a core radius of about 26.6 px and text of about 25.9 px.
        val diameterDp = when {
            count < 10 -> 36f
            count < 100 -> 42f
            else -> 50f
        }
        val sizePx = (diameterDp * density).roundToInt()
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = sizePx / 2f
        val color = typeColor(type)

        // Alpha has to be set after the colour, because setting the colour also replaces the
        // alpha.
        val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; alpha = 64 }
        c.drawCircle(cx, cx, cx, halo)
        val core = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; alpha = 216 }
        c.drawCircle(cx, cx, cx * 0.74f, core)

        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.WHITE
            textSize = diameterDp * 0.36f * density
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        c.drawText(count.toString(), cx, cx - (text.descent() + text.ascent()) / 2, text)
        return bmp
    }

    companion object {
        private const val CLUSTER_RADIUS_DP = 40f
        private const val ZOOM_PADDING_DP = 48f

        private val TYPE_LABELS = mapOf(
            "walk" to "W",
            "hike" to "H",
            "run" to "R",
            "cycle" to "C",
        )
    }
}
