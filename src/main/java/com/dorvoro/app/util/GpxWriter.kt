package com.dorvoro.app.util

import com.dorvoro.app.database.TrackPoint
import java.time.Instant
import java.util.Locale

/** Writes a recorded session as a GPX 1.1 track; each recording segment becomes a trkseg. */
object GpxWriter {

    fun write(title: String, points: List<TrackPoint>): String = buildString {
        val name = escape(title)
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        append("<gpx version=\"1.1\" creator=\"Dorvoro\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        append("  <metadata><name>").append(name).append("</name>")
        points.firstOrNull()?.let { append("<time>").append(Instant.ofEpochMilli(it.timeMillis)).append("</time>") }
        append("</metadata>\n")
        append("  <trk><name>").append(name).append("</name>\n")
        // A pause starts a new segment, so no line is drawn across the gap.
        var segment: Int? = null
        for (p in points) {
            if (p.segment != segment) {
                if (segment != null) append("    </trkseg>\n")
                append("    <trkseg>\n")
                segment = p.segment
            }
            append("      <trkpt lat=\"").append(coordinate(p.latitude))
                .append("\" lon=\"").append(coordinate(p.longitude)).append("\">")
            p.altitude?.let { append("<ele>").append(String.format(Locale.ROOT, "%.1f", it)).append("</ele>") }
            append("<time>").append(Instant.ofEpochMilli(p.timeMillis)).append("</time></trkpt>\n")
        }
        if (segment != null) append("    </trkseg>\n")
        append("  </trk>\n</gpx>\n")
    }

    // Fixed notation: GPX coordinates are xsd:decimal, which has no exponent form.
    private fun coordinate(value: Double) = String.format(Locale.ROOT, "%.7f", value)

    private fun escape(s: String) = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
