// Stands in for the Dorvoro server's FIT export: a minimal FIT course file (14-byte header, file_id,
// course, one lap and a record per point, closed by the CRC-16), for GPS devices.
package com.dorvoro.stub

import java.io.ByteArrayOutputStream
import java.time.Instant
import kotlin.math.roundToLong

object Fit {
    /** Seconds between the Unix epoch and FIT's (1989-12-31T00:00:00Z). */
    private const val FIT_EPOCH = 631_065_600L

    private const val ENUM = 0x00
    private const val STRING = 0x07
    private const val UINT16 = 0x84
    private const val SINT32 = 0x85
    private const val UINT32 = 0x86
    private const val UINT32Z = 0x8C

    /** FIT sport per activity type; anything else is generic. */
    private val SPORTS = mapOf("run" to 1, "cycle" to 2, "walk" to 11, "hike" to 17)

    /** Speeds (m/s) that time a course whose points carry no times. */
    private val SPEEDS = mapOf("run" to 2.8, "cycle" to 5.5, "hike" to 1.2)

    /** A course file for [points]; their own times are used when every point has one, else times at the type's pace from [created]. */
    fun course(name: String, type: String?, points: List<Sample>, created: Instant): ByteArray {
        val kind = type?.lowercase()
        var metres = 0.0
        val distances = points.mapIndexed { i, p -> if (i > 0) metres += Geo.metres(points[i - 1], p); metres }
        val times = if (points.isNotEmpty() && points.all { it.time != null }) points.map { it.time!!.epochSecond }
        else distances.map { created.epochSecond + (it / (SPEEDS[kind] ?: 1.4)).roundToLong() }
        val out = Messages()
        val start = times.firstOrNull() ?: created.epochSecond
        val end = times.lastOrNull() ?: start

        out.define(0, 0, listOf(Triple(0, 1, ENUM), Triple(1, 2, UINT16), Triple(2, 2, UINT16), Triple(3, 4, UINT32Z), Triple(4, 4, UINT32)))
        out.data(0) { u8(6); u16(255); u16(0); u32(1); u32(fitTime(created.epochSecond)) }

        val title = fitString(name)
        out.define(1, 31, listOf(Triple(4, 1, ENUM), Triple(5, title.size, STRING)))
        out.data(1) { u8(SPORTS[kind] ?: 0); bytes(title) }

        out.define(2, 19, listOf(253, 2, 3, 4, 5, 6, 7, 8, 9).map { Triple(it, 4, if (it in 3..6) SINT32 else UINT32) })
        out.data(2) {
            u32(fitTime(end)); u32(fitTime(start))
            u32(semicircles(points.firstOrNull()?.lat)); u32(semicircles(points.firstOrNull()?.lng))
            u32(semicircles(points.lastOrNull()?.lat)); u32(semicircles(points.lastOrNull()?.lng))
            u32((end - start) * 1000); u32((end - start) * 1000); u32((metres * 100).roundToLong())
        }

        out.define(3, 20, listOf(Triple(253, 4, UINT32), Triple(0, 4, SINT32), Triple(1, 4, SINT32), Triple(2, 2, UINT16), Triple(5, 4, UINT32)))
        points.forEachIndexed { i, p ->
            out.data(3) {
                u32(fitTime(times[i])); u32(semicircles(p.lat)); u32(semicircles(p.lng))
                u16(p.ele?.let { ((it + 500) * 5).roundToLong().coerceIn(0, 0xFFFE).toInt() } ?: 0xFFFF)
                u32((distances[i] * 100).roundToLong())
            }
        }

        val data = out.bytes.buf.toByteArray()
        val header = Writer().apply {
            u8(14); u8(0x20); u16(2100); u32(data.size.toLong()); bytes(".FIT".toByteArray(Charsets.US_ASCII))
        }.buf.toByteArray()
        val file = header + le16(crc(header)) + data
        return file + le16(crc(file))
    }

    private fun fitTime(unixSeconds: Long) = unixSeconds - FIT_EPOCH

    /** Degrees as FIT semicircles (2^31 per 180°); 0x7FFFFFFF when unknown. */
    private fun semicircles(deg: Double?): Long =
        deg?.let { (it * (1L shl 31) / 180.0).roundToLong() and 0xFFFFFFFFL } ?: 0x7FFFFFFFL

    /** UTF-8, NUL-terminated, at most 64 bytes. */
    private fun fitString(text: String): ByteArray {
        var t = text
        while (t.toByteArray().size > 63) t = t.dropLast(1)
        return t.toByteArray() + 0
    }

    private fun le16(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte())

    /** FIT's CRC-16 (polynomial 0xA001, reflected, starting at 0). */
    fun crc(data: ByteArray): Int {
        var crc = 0
        for (b in data) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
        }
        return crc
    }

    private open class Writer {
        val buf = ByteArrayOutputStream()
        fun u8(v: Int) = buf.write(v and 0xFF)
        fun u16(v: Int) { u8(v); u8(v shr 8) }
        fun u32(v: Long) { u16((v and 0xFFFF).toInt()); u16(((v shr 16) and 0xFFFF).toInt()) }
        fun bytes(b: ByteArray) = buf.write(b)
    }

    /** Definition and data messages, little-endian. */
    private class Messages {
        val bytes = Writer()

        /** [fields]: (field number, size in bytes, base type). */
        fun define(local: Int, global: Int, fields: List<Triple<Int, Int, Int>>) = bytes.run {
            u8(0x40 or local); u8(0); u8(0); u16(global); u8(fields.size)
            fields.forEach { (num, size, type) -> u8(num); u8(size); u8(type) }
        }

        fun data(local: Int, write: Writer.() -> Unit) {
            bytes.u8(local)
            bytes.write()
        }
    }
}
