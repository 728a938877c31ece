package com.dorvoro.app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Point
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Draws a route's end markers and direction chevrons at their map positions.
 */
class EndMarkersOverlay(
    private val context: Context,
    private val large: Boolean = false,
) : Overlay() {

    data class Item(
        val point: GeoPoint,
        val kind: EndMarkers.Kind,
        /** Rotation in degrees; only ARROW items use it. */
        val bearing: Float = 0f,
    )

    /** The markers to draw, sorted arrows first so the chevrons are drawn beneath the end markers. */
    var items: List<Item> = emptyList()
        set(value) { field = value.sortedBy { if (it.kind == EndMarkers.Kind.ARROW) 0 else 1 } }

    /**
     * Reused for every item; toPixels writes into it, so nothing is allocated per frame.
     */
    private val screen = Point()
    /**
     * Read once when the overlay is built; the badge offset uses it.
     */
    private val density = context.resources.displayMetrics.density

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // Skipping the shadow pass keeps each marker from being drawn twice.
        if (shadow || items.isEmpty()) return
        val projection = mapView.projection
        for (item in items) {
            projection.toPixels(item.point, screen)
            val bmp = EndMarkers.bitmap(context, item.kind, large)
            var px = screen.x.toFloat()
            var py = screen.y.toFloat()
            if (item.kind == EndMarkers.Kind.BADGE) {
                px += BADGE_OFFSET_DP * density
                // Screen y grows downward, so subtracting moves the badge up.
                py -= BADGE_OFFSET_DP * density
            }
            if (item.kind == EndMarkers.Kind.ARROW) {
                // The chevron points up in the bitmap, so rotate it by the bearing.
                canvas.save()
                // Rotating about the item's own point keeps the chevron centred on it. Positive
                // degrees turn clockwise, so a bearing of 90 points it right.
                canvas.rotate(item.bearing, px, py)
                canvas.drawBitmap(bmp, px - bmp.width / 2f, py - bmp.height / 2f, null)
                // Restoring here keeps the rotation from carrying over to later items.
                canvas.restore()
                continue
            }
            canvas.drawBitmap(bmp, px - bmp.width / 2f, py - bmp.height / 2f, null)
        }
    }

    private companion object {
        /** How far right and up a badge is drawn from its point. */
        const val BADGE_OFFSET_DP = 10f
    }
}
