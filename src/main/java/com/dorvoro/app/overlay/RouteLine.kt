package com.dorvoro.app.overlay

import android.graphics.DashPathEffect

import com.dorvoro.app.util.TypeColors

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline

/**
 * Dashed route lines, as osmdroid polylines with a [DashPathEffect].
 */
object RouteLine {

    /**
     * A dashed polyline through [points] with the given [dash] pattern and no info window.
     */
    fun dashed(mapView: MapView, points: List<GeoPoint>, dash: FloatArray): Polyline =
        Polyline(mapView, true).apply {
            // Phase 0 starts the dash pattern at the line's first point.
            outlinePaint.pathEffect = DashPathEffect(dash, 0f)
            setPoints(points)
            // With no info window, a tap on the line opens no popup.
            setInfoWindow(null)
        }

    /**
     * Reapplies a line's dash pattern for the given zoom level.
     */
    fun restyle(line: Polyline, zoom: Double) {
        // A DashPathEffect is immutable, so a new one replaces the old.
        line.outlinePaint.pathEffect = DashPathEffect(TypeColors.routeDash(zoom), 0f)
    }
}
