// Stands in for the Dorvoro server's GPX handling: reading uploads and imports (trk/trkseg/trkpt,
// else rte/rtept, with ele, time and heart-rate/cadence extensions matched by local name) and
// writing GPX 1.1 exports.
package com.dorvoro.stub

import java.io.ByteArrayInputStream
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

object Gpx {
    class Parsed(val name: String?, val points: List<Sample>)

    /** The points of a GPX file, track points first, else route points; 422 when it isn't GPX. */
    fun parse(data: ByteArray): Parsed {
        val doc = try {
            DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
                .newDocumentBuilder().parse(ByteArrayInputStream(data))
        } catch (e: Exception) {
            throw ApiException(422, "invalid_gpx", "The file is not readable GPX: ${e.message}")
        }
        val root = doc.documentElement
        if (root?.localName != "gpx") throw ApiException(422, "invalid_gpx", "The file is not GPX")
        val trackPoints = descendants(root, "trkpt")
        val points = (trackPoints.ifEmpty { descendants(root, "rtept") }).mapNotNull(::sample)
        val owner = if (trackPoints.isNotEmpty()) "trk" else "rte"
        val name = descendants(root, owner).firstNotNullOfOrNull { child(it, "name")?.textContent?.trim() }
            ?: descendants(root, "metadata").firstNotNullOfOrNull { child(it, "name")?.textContent?.trim() }
        return Parsed(name?.takeIf { it.isNotEmpty() }, points)
    }

    private fun sample(e: Element): Sample? {
        val lat = e.getAttribute("lat").toDoubleOrNull() ?: return null
        val lng = e.getAttribute("lon").toDoubleOrNull() ?: return null
        fun number(vararg names: String) =
            names.firstNotNullOfOrNull { n -> descendants(e, n).firstOrNull()?.textContent?.trim()?.toDoubleOrNull() }
        return Sample(
            lat, lng, child(e, "ele")?.textContent?.trim()?.toDoubleOrNull(),
            child(e, "time")?.textContent?.trim()?.let(::time),
            number("hr", "heartrate", "HeartRateBpm"), number("cad", "cadence", "RunCadence"),
        )
    }

    /** ISO times with an offset or `Z`; a bare local time is taken as UTC. */
    fun time(text: String): Instant? =
        runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(text).toInstant(ZoneOffset.UTC) }.getOrNull()

    private fun descendants(e: Element, localName: String): List<Element> {
        val nodes = e.getElementsByTagNameNS("*", localName)
        return (0 until nodes.length).map { nodes.item(it) as Element }
    }

    private fun child(e: Element, localName: String): Element? {
        var n: Node? = e.firstChild
        while (n != null) {
            if (n is Element && n.localName == localName) return n
            n = n.nextSibling
        }
        return null
    }

    /** A GPX 1.1 document holding [points] as one track named [title]. */
    fun write(title: String, points: List<Sample>): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        append("<gpx version=\"1.1\" creator=\"Dorvoro\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        append("  <metadata><name>").append(esc(title)).append("</name></metadata>\n")
        append("  <trk><name>").append(esc(title)).append("</name><trkseg>\n")
        for (p in points) {
            append("    <trkpt lat=\"%.7f\" lon=\"%.7f\">".format(Locale.ROOT, p.lat, p.lng))
            p.ele?.let { append("<ele>%.1f</ele>".format(Locale.ROOT, it)) }
            isoTime(p.time)?.let { append("<time>").append(it).append("</time>") }
            append("</trkpt>\n")
        }
        append("  </trkseg></trk>\n</gpx>\n")
    }
}
