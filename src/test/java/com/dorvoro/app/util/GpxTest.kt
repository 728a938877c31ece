/*
 * Round-trips a recorded session through GpxWriter and GpxParser. It also checks that the parser
 * reads route points when there is no track, and that it refuses HTML, plain text and a gpx
 * element without the GPX namespace.
 */
package com.dorvoro.app.util

import com.dorvoro.app.database.TrackPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The GPX a session is uploaded as (M15) and the GPX import preview (D23). */
@RunWith(RobolectricTestRunner::class)
class GpxTest {

    @Test
    fun writtenSessionParsesBackWithItsPointsSegmentsAndDistance() {
        val lats = listOf(52.000, 52.001, 52.002, 52.003, 52.004)
        // Points 0 to 2 are in segment 0 and points 3 and 4 are in segment 1. Point 1 has no
        // altitude, so the writer must cope with a null altitude.
        val session = lats.mapIndexed { i, lat ->
            TrackPoint(
                sessionId = 7, latitude = lat, longitude = 4.5, altitude = if (i == 1) null else 3.0 + i,
                timeMillis = 1_700_000_000_000L + i * 5_000L, segment = if (i < 3) 0 else 1,
            )
        }
        // A name holding & and < checks that the writer escapes XML and the parser unescapes it.
        val gpx = GpxWriter.write("Dawn & <dusk>", session)
        // Two segments give two trkseg elements, and split yields one more piece than there are
        // matches.
        assertEquals(2, gpx.split("<trkseg>").size - 1)

        val preview = GpxParser.parse(gpx.toByteArray())
        assertEquals("Dawn & <dusk>", preview.name)
        // The points come back as one flat list across both segments. The distance below counts
        // all four steps, including the one from point 2 to point 3 across the segment break.
        assertEquals(lats.map { GpxParser.Point(it, 4.5) }, preview.points)
        // Four steps of 0.001° latitude, 111.2 m each.
        assertEquals(0.4448, preview.distanceKm, 0.001)
    }

    @Test
    fun routePointsServeWithoutATrack_andAnythingElseIsNotGpx() {
        val route = """<gpx xmlns="http://www.topografix.com/GPX/1/1"><rte><name>Ridge</name>
            <rtept lat="45.0" lon="6.0"/><rtept lat="45.0" lon="6.01"/></rte></gpx>"""
        val preview = GpxParser.parse(route.toByteArray())
        assertEquals("Ridge", preview.name)
        assertEquals(2, preview.points.size)
        // 0.01° of longitude at 45° latitude is about 0.786 km, so route points count toward the
        // distance.
        assertEquals(0.786, preview.distanceKm, 0.002)

        val refused = listOf(
            "<html><body>hello</body></html>",
            "just some text",
            """<gpx><trk><trkseg><trkpt lat="1" lon="2"/></trkseg></trk></gpx>""",
        )
        refused.forEach { text ->
            assertThrows(text, GpxParser.NotGpxException::class.java) { GpxParser.parse(text.toByteArray()) }
        }
    }
}
