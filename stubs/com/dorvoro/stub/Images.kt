// Stands in for the Dorvoro server's image handling: the EXIF capture time and orientation of an
// upload, photo thumbnails and avatar sizes (javax.imageio; what it can't read is served as it is),
// and cacheable image replies.
package com.dorvoro.stub

import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** The EXIF fields the server uses: `DateTimeOriginal` (with `OffsetTimeOriginal`, else UTC) and `Orientation`. */
class Exif(val takenAt: Instant?, val orientation: Int) {
    companion object {
        private val NONE = Exif(null, 1)

        /** Reads a JPEG's APP1 Exif block; anything else (or anything malformed) gives no time and orientation 1. */
        fun read(data: ByteArray): Exif = runCatching { parse(data) }.getOrNull() ?: NONE

        private fun parse(b: ByteArray): Exif? {
            fun u8(i: Int) = b[i].toInt() and 0xFF
            if (u8(0) != 0xFF || u8(1) != 0xD8) return null
            var i = 2
            while (i + 4 < b.size && u8(i) == 0xFF) {
                val marker = u8(i + 1)
                if (marker == 0xDA || marker == 0xD9) return null
                val len = (u8(i + 2) shl 8) or u8(i + 3)
                if (marker == 0xE1 && String(b, i + 4, 6, Charsets.ISO_8859_1) == "Exif\u0000\u0000") return tiff(b, i + 10)
                i += 2 + len
            }
            return null
        }

        private fun tiff(b: ByteArray, base: Int): Exif {
            val little = b[base] == 'I'.code.toByte()
            fun u16(at: Int): Int {
                val x = b[base + at].toInt() and 0xFF
                val y = b[base + at + 1].toInt() and 0xFF
                return if (little) x or (y shl 8) else (x shl 8) or y
            }
            fun u32(at: Int): Int = if (little) u16(at) or (u16(at + 2) shl 16) else (u16(at) shl 16) or u16(at + 2)
            /** tag → offset of its 4-byte value field, for the IFD at [at]. */
            fun entries(at: Int): Map<Int, Int> = (0 until u16(at)).associate { n -> u16(at + 2 + n * 12) to at + 2 + n * 12 + 8 }
            fun ascii(field: Int, count: Int): String {
                val at = if (count > 4) u32(field) else field
                return String(b, base + at, count, Charsets.ISO_8859_1).trimEnd('\u0000', ' ')
            }
            val ifd0 = entries(u32(4))
            val orientation = ifd0[0x0112]?.let { u16(it) } ?: 1
            val exif = ifd0[0x8769]?.let { entries(u32(it)) } ?: emptyMap()
            val taken = exif[0x9003]?.let { ascii(it, 19) }?.let { text ->
                runCatching { LocalDateTime.parse(text, EXIF_TIME) }.getOrNull()
            }
            val offset = exif[0x9011]?.let { runCatching { ZoneOffset.of(ascii(it, 6)) }.getOrNull() } ?: ZoneOffset.UTC
            return Exif(taken?.toInstant(offset), orientation)
        }

        private val EXIF_TIME = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss")
    }
}

/** The image type by its first bytes: JPEG, PNG, WebP or GIF; null for anything else. */
fun imageType(data: ByteArray): String? {
    fun at(i: Int, text: String) = data.size >= i + text.length && String(data, i, text.length, Charsets.ISO_8859_1) == text
    return when {
        data.size > 2 && data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte() -> "image/jpeg"
        at(1, "PNG") -> "image/png"
        at(0, "RIFF") && at(8, "WEBP") -> "image/webp"
        at(0, "GIF8") -> "image/gif"
        else -> null
    }
}

/**
 * [data] scaled so its longest side is at most [maxEdge], turned upright for the EXIF [orientation]
 * (1, 3, 6 or 8), written as [format] (`jpg` or `png`); null when ImageIO can't read it.
 */
fun scaledImage(data: ByteArray, maxEdge: Int, orientation: Int = 1, format: String = "jpg"): ByteArray? {
    val src = runCatching { ImageIO.read(ByteArrayInputStream(data)) }.getOrNull() ?: return null
    val turned = orientation == 6 || orientation == 8
    val (w0, h0) = if (turned) src.height to src.width else src.width to src.height
    val s = min(1.0, maxEdge.toDouble() / max(w0, h0))
    val w = max(1, (w0 * s).roundToInt())
    val h = max(1, (h0 * s).roundToInt())
    val out = BufferedImage(w, h, if (format == "png") BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB)
    val g = out.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    if (format != "png") {
        g.color = Color.WHITE
        g.fillRect(0, 0, w, h)
    }
    val t = AffineTransform()
    when (orientation) {
        3 -> t.rotate(PI, w / 2.0, h / 2.0)
        6 -> { t.translate(w.toDouble(), 0.0); t.rotate(PI / 2) }
        8 -> { t.translate(0.0, h.toDouble()); t.rotate(-PI / 2) }
    }
    t.scale(s, s)
    g.drawImage(src, t, null)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(out, format, it) }.toByteArray()
}

/** An image reply the app's cache may keep (`Cache-Control: private` + `ETag`); 304 when the ETag matches. */
fun Call.imageReply(data: ByteArray, mime: String): Reply {
    val etag = "\"" + sha256(data).take(16) + "\""
    val headers = mapOf("Cache-Control" to "private, max-age=86400", "ETag" to etag)
    if (header("If-None-Match") == etag) return Reply(304, headers = headers)
    return Reply(200, data, mime, headers)
}
