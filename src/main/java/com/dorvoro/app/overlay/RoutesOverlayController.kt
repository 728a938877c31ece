package com.dorvoro.app.overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import androidx.core.content.ContextCompat
import com.dorvoro.app.database.CachedRoute
import com.dorvoro.app.util.DrawMode
import com.dorvoro.app.util.MarkerClusterer
import com.dorvoro.app.util.RouteFocus
import com.dorvoro.app.util.TypeColors
import com.dorvoro.app.util.ZoomStep
import com.dorvoro.app.util.selectedAmong
import kotlin.math.roundToInt
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/** Draws the cached routes on the map as markers or lines and handles picking one.
 * Reports selection changes through [onSelectionChanged]. */
class RoutesOverlayController(
    private val mapView: MapView,
    private val focus: RouteFocus,
    private val onChooseRoute: (List<CachedRoute>, (CachedRoute) -> Unit) -> Unit,
    private val onSelectionChanged: (CachedRoute?) -> Unit = {},
) {
    /** The selected route id, stored in [focus]. */
    private var selectedRouteId: Long?
        get() = focus.selectedId
        set(value) = if (value == null) focus.clearSelection() else focus.select(value)
    private val folder = FolderOverlay()
    private val linesFolder = FolderOverlay()
    // A/B ends and direction arrows for the unselected lines; toggled together with the lines.
    private val endsOverlay = EndMarkersOverlay(mapView.context)
    // Fixed A/B arrows for the selected route, owned and cleared as one unit.
    private val selectedEnds = EndMarkersOverlay(mapView.context, true)
    // Whether routes draw as lines at the current zoom; the cut-over is DrawMode.linesAt.
    private var drawMode: DrawMode = DrawMode.PINS
    // Each route with its start point and parsed track.
    private var parsedRoutes: List<Triple<CachedRoute, GeoPoint, List<List<Double>>>> = emptyList()
    private var selectedLine: Polyline? = null
    // The followed route's line, kept apart from the selected one.
    private var followedLine: Polyline? = null
    // The followed route currently drawn, so an unchanged route isn't redrawn.
    private var followedLineId: Long? = null
    // The routes the followed one is looked up in.
    private var followedSource: List<CachedRoute> = emptyList()
    private val json = Json { ignoreUnknownKeys = true }
    // Pixels per dp, used to turn every dp size into pixels.
    private val density: Float = mapView.context.resources.displayMetrics.density
    private val zoomStep = ZoomStep()
    // A marker icon depends only on the activity type and the cluster size, both tiny
    // key spaces, so built once and reused across marker rebuilds.
    private val iconCache = LinkedHashMap<String, Bitmap>()

    // Each layer is toggled on its own; the selected and followed lines aren't in either folder.
    var visible: Boolean = true
        set(value) {
            field = value
            folder.isEnabled = value
            linesFolder.isEnabled = value
            endsOverlay.isEnabled = value
            selectedEnds.isEnabled = value
            selectedLine?.isEnabled = value
            followedLine?.isEnabled = value
            mapView.invalidate()
        }
    private var drawnKey: String? = null

    // Ids of the routes shown as lone pins rather than inside a cluster; recomputed with
    // the markers on each zoom-step change.
    private var lonePins: Set<Long> = emptySet()

    init {
        // The lines folder paints below the markers, the A/B arrows above both.
        mapView.overlays.add(linesFolder)
        mapView.overlays.add(folder)
        mapView.overlays.add(endsOverlay)
    }

    fun setRoutes(routes: List<CachedRoute>) {
        // Parse each route's track once, keeping the point list alongside the start; skip
        // bad or too-short tracks here rather than re-parsing them in every pass below.
        parsedRoutes = routes.mapNotNull { route ->
            val pts = try {
                json.decodeFromString<List<List<Double>>>(route.trackJson)
            } catch (e: Exception) {
                // A malformed track drops the route rather than failing the whole set.
                return@mapNotNull null
            }
            // Each point is [lat, lon]. The start is the first point, and one-point tracks are
            // dropped because a line needs two.
            if (pts.size < 2) null else Triple(route, GeoPoint(pts[0][0], pts[0][1]), pts)
        }
        // Keep the selection if its route is still present, updating its line to the new
        // geometry; otherwise clear it.
        val kept = parsedRoutes.firstOrNull {
            selectedRouteId != null && it.first.id == selectedRouteId
        }
        if (kept == null) {
            clearSelection()
        } else {
            val geo = kept.third.map { GeoPoint(it[0], it[1]) }
            selectedLine?.setPoints(geo)
            selectedEnds.items = EndMarkers.items(geo.first(), geo.last()) + EndMarkers.selectedArrows(geo)
        }

        // New route set: reset the zoom threshold and force the line/marker redraw.
        zoomStep.changed(mapView.zoomLevelDouble)
        rebuildMarkers()
        // The order matters here. rebuildMarkers recomputes lonePins, which rebuildLines reads for
        // the background ends. Clearing drawnKey stops rebuildLines returning early on an
        // unchanged key.
        drawnKey = null
        rebuildLines()
    }

    private fun rebuildMarkers() {
        folder.items?.clear()
        // Clustering uses the whole zoom, so the groups match the zoom step that triggers a
        // rebuild.
        val clusters = MarkerClusterer.cluster(
            parsedRoutes, ZoomStep.whole(mapView.zoomLevelDouble),
            (density * CLUSTER_RADIUS_DP).toDouble(), tileSize(), { it.second.latitude }, { it.second.longitude },
        )
        clusters.forEach { cluster ->
            folder.add(
                if (cluster.members.size == 1) routeMarker(cluster.members.first())
                else clusterMarker(cluster),
            )
        }
        // Lone pins are the routes that render as single markers rather than in a cluster.
        lonePins = clusters.filter { it.members.size == 1 }
            .map { it.members.first().first.id }.toSet()
        mapView.invalidate()
    }

    /** A single route pinned at its start, tinted by its activity type. */
    private fun routeMarker(entry: Triple<CachedRoute, GeoPoint, List<List<Double>>>): Marker =
        Marker(mapView).apply {
            position = entry.second
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            icon = BitmapDrawable(mapView.context.resources, markerIcon(entry.first.activityType))
            title = entry.first.title
            setOnMarkerClickListener { _, _ -> onMarkerTap(listOf(entry)); true }
        }

    /** A cluster pin showing how many routes are stacked on this spot. */
    private fun clusterMarker(
        cluster: MarkerClusterer.Cluster<Triple<CachedRoute, GeoPoint, List<List<Double>>>>,
    ): Marker =
        Marker(mapView).apply {
            position = GeoPoint(cluster.lat, cluster.lng)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            val types = cluster.members.map { it.first.activityType }.distinct()
            icon = BitmapDrawable(
                mapView.context.resources,
                clusterIcon(types.singleOrNull(), cluster.members.size),
            )
            setOnMarkerClickListener { _, _ -> onClusterTap(cluster.members); true }
        }

    /** Zoom the map to the cluster's footprint where that can separate its members;
     * otherwise treat the tap as a multi-route pick. */
    private fun onClusterTap(members: List<Triple<CachedRoute, GeoPoint, List<List<Double>>>>) {
        val box = BoundingBox.fromGeoPointsSafe(members.map { it.second })
        // Cap at the tile source's maximum zoom.
        val maxZoom = runCatching { mapView.tileProvider.tileSource.maximumZoomLevel.toDouble() }
            .getOrDefault(mapView.maxZoomLevel)
        // The 0.01 margin absorbs fractional zoom. At, or just under, the maximum zoom, zooming
        // cannot spread the members further.
        val canSeparate = mapView.zoomLevelDouble < maxZoom - 0.01 &&
            // A degenerate box (all members on one coordinate) has zero span: pick instead.
            box.latitudeSpan > 0 && box.longitudeSpanWithDateLine > 0
        if (canSeparate) {
            // Animated zoom-to-fit. 48dp at density 2 gives 96px padding, and the zoom is capped
            // at maxZoom.
            mapView.zoomToBoundingBox(box, true, (ZOOM_PADDING_DP * density).roundToInt(), maxZoom, null)
        } else {
            onMarkerTap(members)
        }
        mapView.invalidate()
    }

    private fun tileSize(): Int =
        runCatching { mapView.tileProvider.tileSource.tileSizePixels }.getOrDefault(256)

    // ============================================================ DRAWN LINES

    /** Whether the current zoom draws lines (else activity-coloured markers). */
    private fun linesShown(): Boolean = drawMode.linesAt(mapView.zoomLevelDouble)

    /** Switch how routes are drawn and redraw the lines. */
    fun setDrawMode(mode: DrawMode) {
        // An unchanged mode does nothing.
        if (mode == drawMode) return
        drawMode = mode
        rebuildLines()
    }

    /** Redraw the lines; only recreate the markers when the zoom step changes. */
    fun onZoomChanged() {
        if (zoomStep.changed(mapView.zoomLevelDouble)) rebuildMarkers()
        rebuildLines()
    }

    /** Redraws the background lines only when line visibility, the whole zoom or the
     * dash pattern changes, so fractional zoom changes while panning stay cheap. */
    private fun rebuildLines() {
        val zoom = mapView.zoomLevelDouble
        val lines = linesShown()
        val whole = ZoomStep.whole(zoom)
        // The key changes only with line visibility, the whole zoom and the first dash length,
        // e.g. "true|14|<dash>". Pan-only fractional zoom keeps the same key.
        val key = "$lines|$whole|${TypeColors.routeDash(zoom).first()}"
        if (key == drawnKey) return
        drawnKey = key
        // The followed and selected lines follow the zoom too.
        followedLine?.let { RouteLine.restyle(it, zoom) }
        selectedLine?.let { RouteLine.restyle(it, zoom) }

        linesFolder.items?.clear()
        // The background ends are cleared even when lines are hidden, so no stale arrows remain in
        // marker mode.
        endsOverlay.items = emptyList()
        if (!lines) {
            mapView.invalidate()
            return
        }
        val ends = ArrayList<EndMarkersOverlay.Item>()
        for (entry in parsedRoutes) {
            val route = entry.first
            // The selected and followed routes are drawn as their own overlays.
            if (selectedRouteId == route.id) continue
            if (followedLineId == route.id) continue
            val geo = entry.third.map { GeoPoint(it[0], it[1]) }
            val line = RouteLine.dashed(mapView, geo, TypeColors.routeDash(zoom)).apply {
                // Coloured by activity type on the outline.
                outlinePaint.color = typeColor(route.activityType)
                outlinePaint.strokeWidth = 5f
                // Returning true consumes the tap so the overlays beneath don't also react.
                setOnClickListener { _, _, _ ->
                    onLineTap(route, entry.third)
                    true
                }
            }
            linesFolder.add(line)
            // A background A/B end, depending on whether the route shows as a lone pin.
            EndMarkers.backgroundEnd(geo.first(), geo.last(), lonePins.contains(route.id))
                ?.let { ends.add(it) }
            // Direction arrows along the line.
            ends.addAll(EndMarkers.arrows(geo, whole, density))
        }
        // Thin the ends and arrows for the current zoom.
        endsOverlay.items = EndMarkers.thin(ends, whole, density)
        mapView.invalidate()
    }

    private fun onLineTap(route: CachedRoute, points: List<List<Double>>) {
        // Tapping the selected line again deselects it.
        if (selectedRouteId == route.id) {
            clearSelection()
        } else {
            select(route, points)
        }
        mapView.invalidate()
    }

    // ==================================================== PICK (overview tap)

    /** How many routes have a drawable track. */
    fun routeCount(): Int = parsedRoutes.size

    private fun onMarkerTap(members: List<Triple<CachedRoute, GeoPoint, List<List<Double>>>>) {
        // Tapping a pin does what tapping the equivalent line would: toggles the
        // selection — so tapping a selected route (or a cluster containing it) clears it.
        if (selectedAmong(selectedRouteId, members) { it.first.id }) {
            clearSelection()
            return
        }
        if (members.size == 1) {
            val e = members.first()
            select(e.first, e.third)
        } else {
            // Stacked routes share a pin: pick one, then select it that way.
            onChooseRoute(members.map { it.first }) { pick ->
                members.firstOrNull { it.first.id == pick.id }?.let { select(it.first, it.third) }
            }
        }
        mapView.invalidate()
    }

    // ============================================================== SELECTION

    private fun select(route: CachedRoute, points: List<List<Double>>) {
        // Clearing first removes the previous line and ends. If a route was already selected, the
        // listener sees null here and then the new route below.
        clearSelection()
        selectedRouteId = route.id
        // A full-weight polyline for the selected route.
        selectedLine = routeLine(route, points)
        // The line is appended, so it paints above the lines folder, markers and background ends.
        mapView.overlays.add(selectedLine)
        // A/B ends and direction arrows for the selected route.
        val geo = points.map { GeoPoint(it[0], it[1]) }
        selectedEnds.items = EndMarkers.items(geo.first(), geo.last()) + EndMarkers.selectedArrows(geo)
        // selectedEnds is added after its line so the A/B arrows sit on top of it. clearSelection
        // removes it, so it is never in the list twice.
        mapView.overlays.add(selectedEnds)
        // Force a redraw so the background layer drops the selected route.
        drawnKey = null
        rebuildLines()
        onSelectionChanged(route)
    }

    /** Build a full-weight route polyline coloured by activity type. */
    private fun routeLine(route: CachedRoute, points: List<List<Double>>): Polyline {
        val geo = points.map { GeoPoint(it[0], it[1]) }
        return RouteLine.dashed(mapView, geo, TypeColors.routeDash(mapView.zoomLevelDouble)).apply {
            outlinePaint.color = typeColor(route.activityType)
            outlinePaint.strokeWidth = 7f
            // This copies the current visibility, so a line built while hidden stays hidden.
            isEnabled = visible
            // Don't consume the tap: returning false lets it reach the overlays below.
            setOnClickListener { _, _, _ -> false }
        }
    }

    /** Draw the followed route's line, found among [allRoutes] through [RouteFocus.followedFrom].
     * It never touches the selection. */
    fun showFollowed(allRoutes: List<CachedRoute>) {
        followedSource = allRoutes
        syncFollowedLine()
    }

    private fun syncFollowedLine() {
        val route = focus.followedFrom(followedSource) { it.id }
        // Return early when the same route is already drawn, or when nothing is followed and
        // nothing is drawn. followedLineId is only set together with followedLine, so a matching
        // non-null id always means the line exists.
        if (route?.id == followedLineId && (route == null || followedLine != null)) return
        followedLine?.let { mapView.overlays.remove(it) }
        followedLine = null
        followedLineId = null
        if (route != null) {
            val pts = try {
                json.decodeFromString<List<List<Double>>>(route.trackJson)
            } catch (e: Exception) {
                null
            }
            if (pts != null && pts.size >= 2) {
                val line = routeLine(route, pts)
                followedLine = line
                followedLineId = route.id
                // Right above the background ends layer.
                mapView.overlays.add(mapView.overlays.indexOf(endsOverlay) + 1, line)
            }
        }
        // The background lines skip the followed route, so redraw them for the new one.
        drawnKey = null
        rebuildLines()
        mapView.invalidate()
    }

    /** Select the route with this id, drawn like a tap. Returns its start for the caller
     * to fly to, or null if it's missing/too short to draw. */
    fun selectById(routeId: Long): GeoPoint? {
        // Routes dropped during parsing (bad JSON or fewer than two points) return null here.
        val entry = parsedRoutes.firstOrNull { it.first.id == routeId } ?: return null
        select(entry.first, entry.third)
        mapView.invalidate()
        return entry.second
    }

    fun clearSelection() {
        selectedLine?.let { mapView.overlays.remove(it) }
        mapView.overlays.remove(selectedEnds)
        // This is captured before the reset; only a real deselection triggers the redraw and the
        // null callback.
        val had = selectedRouteId != null
        selectedLine = null
        selectedRouteId = null
        // The deselected route rejoins the background lines.
        if (had) {
            drawnKey = null
            rebuildLines()
            onSelectionChanged(null)
            mapView.invalidate()
        }
    }

    // ============================================================ ICONS

    private fun typeColor(type: String?): Int =
        ContextCompat.getColor(mapView.context, TypeColors.of(type))

    // A dot filled with the type colour inside a white ring.
    private fun markerBitmap(type: String?): Bitmap {
        // A 28dp square, e.g. 84px at density 3.
        val px = (28 * density).roundToInt()
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val cx = px / 2f
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = typeColor(type) }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 2.5f * density
        }
        // A stroke is centred on its path, so insetting the radius by the full width leaves half a
        // width of margin. At density 3: 84px bitmap, cx 42, stroke 7.5, radius 34.5.
        canvas.drawCircle(cx, cx, cx - stroke.strokeWidth, fill)
        canvas.drawCircle(cx, cx, cx - stroke.strokeWidth, stroke)
        return bmp
    }

    /** A cluster badge: a white roundel ringed in the type's colour, with the count in the
     * middle. Bigger counts get a bigger badge. */
    private fun clusterBitmap(type: String?, count: Int): Bitmap {
        // Under 10 routes the badge is 36dp, under 100 it is 42dp, otherwise 50dp.
        val sizeDp = when {
            count < 10 -> 36f
            count < 100 -> 42f
            else -> 50f
        }
        val px = (sizeDp * density).roundToInt()
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val cx = px / 2f
        val ring = 4f * density
        // Alpha 235 of 255 leaves the roundel slightly translucent.
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; alpha = 235 }
        // Inset by half the ring so its outer edge meets the bitmap edge. At 36dp and density 2:
        // px 72, ring 8, radius 32, outer edge 36.
        canvas.drawCircle(cx, cx, cx - ring / 2f, bg)
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = typeColor(type); style = Paint.Style.STROKE; strokeWidth = ring
        }
        canvas.drawCircle(cx, cx, cx - ring / 2f, stroke)
        val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = CLUSTER_TEXT
            // The text scales with the badge, e.g. 36dp gives about 13dp text.
            textSize = 0.36f * sizeDp * density
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        // ascent is negative, so this puts the middle of the glyph box on cx.
        val y = cx - (label.descent() + label.ascent()) / 2f
        canvas.drawText(count.toString(), cx, y, label)
        return bmp
    }

    private fun markerIcon(type: String?): Bitmap =
        iconCache.getOrPut("route|$type") { markerBitmap(type) }

    // A null type is keyed as the text "null", so it shares one entry.
    private fun clusterIcon(type: String?, count: Int): Bitmap =
        iconCache.getOrPut("cluster|$type|$count") { clusterBitmap(type, count) }

    private companion object {
        /** Cluster neighbourhood radius and the fit-bounds padding, in dp. */
        const val CLUSTER_RADIUS_DP = 40f
        const val ZOOM_PADDING_DP = 48f
        /** Dark ink for the cluster count. */
        const val CLUSTER_TEXT = 0xFF1B2A41.toInt()
    }
}
