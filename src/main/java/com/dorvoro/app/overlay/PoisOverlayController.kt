/*
 * Draws cached points of interest on the osmdroid map as emoji markers held in one folder overlay,
 * which is added to the map when the controller is built. setPois empties and refills that folder,
 * centring each marker on its point and passing taps to onPoiTap. Setting visible turns the whole
 * folder on or off at once.
 */
package com.dorvoro.app.overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable

import com.dorvoro.app.database.CachedPoi

import kotlin.math.roundToInt

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Marker

/**
 * Cached points of interest drawn as small emoji markers, shown or hidden as one group
 * through [visible]. Built from [setPois].
 */
class PoisOverlayController(
    private val mapView: MapView,
    private val onPoiTap: (CachedPoi) -> Unit,
) {

    private val folder = FolderOverlay()
    private val density = mapView.context.resources.displayMetrics.density
    var visible = true
        set(value) {
            field = value
            // Enabling or disabling the folder shows or hides all markers together.
            folder.isEnabled = value
        }

    init {
        mapView.overlays.add(folder)
    }

    /** Replaces the marker set. */
    fun setPois(pois: List<CachedPoi>) {
        // Clearing first means each call replaces the markers instead of adding to them; an empty
        // list leaves none.
        folder.items?.clear()
        for (poi in pois) {
            folder.add(
                Marker(mapView).apply {
                    position = GeoPoint(poi.lat, poi.lng)
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    // A category with no entry falls back to the "other" emoji, so that key must
                    // stay in CATEGORY_ICONS or getValue throws.
                    icon = BitmapDrawable(
                        mapView.context.resources,
                        emojiBitmap(CATEGORY_ICONS[poi.category] ?: CATEGORY_ICONS.getValue("other")),
                    )
                    setOnMarkerClickListener { _, _ ->
                        onPoiTap(poi)
                        // Returning true consumes the tap.
                        true
                    }
                },
            )
        }
        mapView.invalidate()
    }

    /** The emoji drawn on a transparent 26dp bitmap. */
    private fun emojiBitmap(emoji: String): Bitmap {
        // For example, at density 2.0 the icon is 52px wide and the text size is 41.6px.
        val sizePx = (26 * density).roundToInt()
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sizePx * 0.8f
            textAlign = Paint.Align.CENTER
            setShadowLayer(3f, 0f, 1.5f, 0x99000000.toInt())
        }
        // Subtracting half of descent plus ascent (which is negative) moves the baseline so the
        // glyph is vertically centred.
        Canvas(bitmap).drawText(emoji, sizePx / 2f, sizePx / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        return bitmap
    }

    companion object {
        /** Emoji per POI category, falling back to "other". */
        val CATEGORY_ICONS = mapOf(
            "viewpoint" to "\uD83D\uDD2D",
            "bench" to "\uD83E\uDE91",
            "food" to "\uD83C\uDF74",
            "nature" to "\uD83C\uDF33",
            "other" to "\uD83D\uDCCD",
        )
    }
}
