/*
 * Turns GPX bytes into a name, a point list and that line's great-circle length, or throws
 * NotGpxException. parse walks the XML with a pull parser and keeps a stack of open element names,
 * so each name can be credited to metadata, trk or rte by its parent. point reads each trkpt or
 * rtept, and lengthKm sums haversineKm over consecutive pairs.
 */
package com.dorvoro.app.util

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.ByteArrayInputStream
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Reads a GPX file for the import preview: its name, its line (track points, or route points
 * when it has no track) and the length of that line.
 */
object GpxParser {

    data class Point(val lat: Double, val lng: Double)

    data class Preview(val name: String?, val points: List<Point>, val distanceKm: Double)

    /** The file is not GPX or holds no line; a null message leaves the wording to the screen. */
    class NotGpxException(message: String? = null) : Exception(message)

    fun parse(bytes: ByteArray): Preview {
        val parser = Xml.newPullParser()
        val trackPoints = mutableListOf<Point>()
        val routePoints = mutableListOf<Point>()
        var metadataName: String? = null
        var lineName: String? = null
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            parser.setInput(ByteArrayInputStream(bytes), null)
            val path = ArrayDeque<String>()
            var event = parser.next()
            // The first event must open a gpx root; any other document is refused before a point
            // is read.
            if (event != XmlPullParser.START_TAG || parser.name != "gpx") throw NotGpxException()
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        val tag = parser.name
                        val parent = path.lastOrNull()
                        path.addLast(tag)
                        when {
                            tag == "trkpt" -> point(parser)?.let { trackPoints += it }
                            tag == "rtept" -> point(parser)?.let { routePoints += it }
                            tag == "name" && parent == "metadata" ->
                                metadataName = parser.nextText().trim().ifEmpty { null }.also { path.removeLast() }
                            // Only the first trk or rte name is kept; the metadata name is used
                            // only when there is none.
                            tag == "name" && (parent == "trk" || parent == "rte") && lineName == null ->
                                lineName = parser.nextText().trim().ifEmpty { null }.also { path.removeLast() }
                        }
                    }
                    XmlPullParser.END_TAG -> path.removeLastOrNull()
                }
                event = parser.next()
            }
        } catch (e: XmlPullParserException) {
            // Malformed XML reaches the screen as the same not-GPX error.
            throw NotGpxException()
        }
        /**
         * Track points win; route points are used only when no trkpt could be read.
         */
        val points = trackPoints.ifEmpty { routePoints }
        // A line needs two points to be drawn or saved.
        if (points.size < 2) throw NotGpxException()
        return Preview(lineName ?: metadataName, points, lengthKm(points))
    }

    private fun point(parser: XmlPullParser): Point? {
        // A missing or non-numeric lat or lon skips that point rather than failing the whole file.
        val lat = parser.getAttributeValue(null, "lat")?.trim()?.toDoubleOrNull() ?: return null
        val lng = parser.getAttributeValue(null, "lon")?.trim()?.toDoubleOrNull() ?: return null
        return Point(lat, lng)
    }

    private fun lengthKm(points: List<Point>): Double =
        points.zipWithNext().sumOf { (a, b) -> haversineKm(a, b) }

    private fun haversineKm(a: Point, b: Point): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLng = Math.toRadians(b.lng - a.lng)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLng / 2) * sin(dLng / 2)
        // For example, two points 0.001° of latitude apart give about 0.111 km.
        return 2 * EARTH_RADIUS_KM * asin(sqrt(h))
    }

    private const val EARTH_RADIUS_KM = 6371.0
}
