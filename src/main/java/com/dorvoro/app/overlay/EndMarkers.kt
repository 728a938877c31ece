package com.dorvoro.app.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.dorvoro.app.util.FlowArrows
import com.dorvoro.app.util.ScreenThinning
import kotlin.math.roundToInt
import org.osmdroid.util.GeoPoint

/**
 * Chooses the end markers and direction chevrons for a route, and draws (and caches) their bitmaps.
 */
object EndMarkers {

    /** What each end of the line looks like. */
    enum class Kind { START, END, LOOP, BADGE, ARROW }

    /** Ends closer together than this count as a loop and are marked once, not as start and finish. */
    const val LOOP_METRES = 80.0

    /** Minimum on-screen spacing between kept finish flags. */
    const val FLAG_CELL_DP = 16f

    /** Size of the loop badge. */
    private const val BADGE_DP = 12f

    // Size of the start, end and loop markers.
    private const val SMALL_DP = 18f
    private const val LARGE_DP = 28f

    // Direction chevrons: spacing along the line and chevron sizes.
    const val ARROW_FIRST_DP = 110f
    const val ARROW_SPACING_DP = 220f
    private const val ARROW_SMALL_DP = 12f
    private const val ARROW_LARGE_DP = 16f
    /**
     * Ground distance, so selected-segment chevrons keep the same spacing at every zoom.
     */
    const val SELECTED_ARROW_METRES = 750.0

    private val GREEN = Color.parseColor("#2E9C6B")
    private val RED = Color.parseColor("#D6453F")
    private val DARK_RED = Color.parseColor("#8F1D19")
    /** Fill of the direction chevrons. */
    private val NAVY = Color.parseColor("#12374f")

    /** True when the pair closes into a loop rather than naming a real destination. */
    fun isLoop(start: GeoPoint, end: GeoPoint): Boolean =
        start.distanceToAsDouble(end) < LOOP_METRES

    /** Start and end markers, or a single loop marker when the ends meet. */
    fun items(start: GeoPoint, end: GeoPoint): List<EndMarkersOverlay.Item> =
        if (isLoop(start, end)) listOf(EndMarkersOverlay.Item(start, Kind.LOOP))
        else listOf(
            EndMarkersOverlay.Item(start, Kind.START),
            EndMarkersOverlay.Item(end, Kind.END),
        )

    /**
     * The end for the shared background overlay: the finish flag for a line, or a badge at the start
     * for a loop (null when [badge] is false).
     */
    fun backgroundEnd(start: GeoPoint, end: GeoPoint, badge: Boolean = true): EndMarkersOverlay.Item? =
        when {
            // A loop has no separate destination, so its single background mark sits at the start.
            isLoop(start, end) -> if (badge) EndMarkersOverlay.Item(start, Kind.BADGE) else null
            else -> EndMarkersOverlay.Item(end, Kind.END)
        }

    /**
     * Drops finish flags that would crowd each other on screen at this zoom; all other items are kept.
     */
    fun thin(items: List<EndMarkersOverlay.Item>, zoom: Int, density: Float): List<EndMarkersOverlay.Item> {
        // Only END flags take part in thinning. The result puts all other items first and loses
        // the original mix of ordering.
        val (flags, others) = items.partition { it.kind == Kind.END }
        val kept = ScreenThinning.thin(
            items = flags,
            zoom = zoom,
            cellPx = (FLAG_CELL_DP * density).toDouble(),
            latOf = { it.point.latitude },
            lngOf = { it.point.longitude },
        )
        return others + kept
    }

    /** Direction chevrons spaced by screen distance at the given zoom. */
    fun arrows(points: List<GeoPoint>, zoom: Int, density: Float): List<EndMarkersOverlay.Item> =
        FlowArrows
            .placeByScreen(
                points = points,
                zoom = zoom,
                spacingPx = (ARROW_SPACING_DP * density).toDouble(),
                firstPx = (ARROW_FIRST_DP * density).toDouble(),
                latOf = { it.latitude },
                lngOf = { it.longitude },
            )
            .map(::arrowItem)

    /** Direction chevrons spaced by distance along the selected segment. */
    fun selectedArrows(points: List<GeoPoint>): List<EndMarkersOverlay.Item> =
        FlowArrows.placeByMetres(
            points = points,
            spacingMetres = SELECTED_ARROW_METRES,
            latOf = { it.latitude },
            lngOf = { it.longitude },
        ).map(::arrowItem)

    private fun arrowItem(arrow: FlowArrows.Arrow): EndMarkersOverlay.Item =
        EndMarkersOverlay.Item(
            point = org.osmdroid.util.GeoPoint(arrow.lat, arrow.lng),
            kind = Kind.ARROW,
            bearing = arrow.bearing.toFloat(),
        )

    private val cache = HashMap<String, Bitmap>()

    /**
     * The bitmap for an end marker, cached per kind, size and screen density.
     *
     * BADGE is a small chequered square.
     *
     * ARROW is a direction chevron pointing up; the overlay rotates it by the item's bearing.
     */
    fun bitmap(context: Context, kind: Kind, large: Boolean): Bitmap {
        val density = context.resources.displayMetrics.density
        // Density is part of the key because the same kind and size flag need a different pixel
        // size on another display. Entries are never evicted, so the cache holds at most one
        // bitmap per kind, size flag and density.
        val key = "$kind|$large|$density"
        return cache.getOrPut(key) {
            // BADGE ignores [large]; START, END and LOOP share one pair of sizes.
            val dp = when (kind) {
                Kind.BADGE -> BADGE_DP
                Kind.ARROW -> if (large) ARROW_LARGE_DP else ARROW_SMALL_DP
                else -> (if (large) LARGE_DP else SMALL_DP)
            }
            // Marker size in pixels, e.g. LARGE_DP 28 at density 2.75 gives 77 px; the bitmap is
            // square.
            val size = (dp * density).roundToInt()
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            val cx = size / 2f
            val stroke = 2f * density
            // Inset by the stroke so the white disc or square drawn at full size stays visible as
            // a ring around the fill. At 77 px and density 2.75 the inset is 5.5 px on each side.
            val inner = RectF(stroke, stroke, size - stroke, size - stroke)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
            when (kind) {
                Kind.ARROW -> {
                    val chevron = Path().apply {
                        moveTo(cx, size * 0.06f)        // tip, pointing up; callers rotate it
                        lineTo(size * 0.9f, size * 0.94f)
                        lineTo(cx, size * 0.68f)
                        lineTo(size * 0.1f, size * 0.94f)
                        close()
                    }
                    // A white halo, then the navy fill.
                    val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.WHITE
                        style = Paint.Style.STROKE
                        strokeWidth = 2.5f * density
                        strokeJoin = Paint.Join.ROUND
                    }
                    // The stroke goes first and is half covered by the fill, leaving a white edge
                    // about 1.25 dp wide outside the chevron.
                    canvas.drawPath(chevron, outline)
                    paint.color = NAVY
                    canvas.drawPath(chevron, paint)
                }
                Kind.BADGE -> {
                    // A small chequer with a thinner white border.
                    chequer(canvas, size.toFloat(), corner = 2f * density,
                        inner = RectF(1f * density, 1f * density, size - 1f * density, size - 1f * density),
                        halo = halo, paint = paint)
                }
                Kind.START -> {
                    canvas.drawCircle(cx, cx, cx, halo)
                    paint.color = GREEN
                    canvas.drawCircle(cx, cx, cx - stroke, paint)
                    val play = Path().apply {
                        // The triangle runs from 12% of the size left of centre to 20% right of
                        // it, which roughly centres its visual weight in the disc.
                        moveTo(cx - size * 0.12f, cx - size * 0.20f)
                        lineTo(cx + size * 0.20f, cx)
                        lineTo(cx - size * 0.12f, cx + size * 0.20f)
                        close()
                    }
                    canvas.drawPath(play, halo)
                }
                Kind.END -> chequer(canvas, size.toFloat(), corner = 3f * density, inner = inner, halo = halo, paint = paint)
                Kind.LOOP -> {
                    canvas.drawCircle(cx, cx, cx, halo)
                    paint.color = GREEN
                    // Angles run clockwise from 3 o'clock, so 90 to 270 is the left half (green)
                    // and 270 to 450 is the right half (red). useCenter makes each one a filled
                    // half disc.
                    canvas.drawArc(inner, 90f, 180f, true, paint)
                    paint.color = RED
                    canvas.drawArc(inner, 270f, 180f, true, paint)
                }
            }
            bmp
        }
    }

    private fun chequer(canvas: Canvas, size: Float, corner: Float, inner: RectF, halo: Paint, paint: Paint) {
        canvas.drawRoundRect(RectF(0f, 0f, size, size), corner, corner, halo)
        val cells = 3
        // Cells are square because [inner] is square; one width serves for both axes. The four
        // corners and the centre are dark red, the other four cells white.
        val w = inner.width() / cells
        for (row in 0 until cells) for (col in 0 until cells) {
            paint.color = if ((row + col) % 2 == 0) DARK_RED else Color.WHITE
            canvas.drawRect(
                inner.left + col * w, inner.top + row * w,
                inner.left + (col + 1) * w, inner.top + (row + 1) * w, paint,
            )
        }
    }
}
