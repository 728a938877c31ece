package com.dorvoro.app.data

import androidx.exifinterface.media.ExifInterface

/**
 * The position a photo carries, resolved once for the upload request.
 */
object PhotoPositions {

    /**
     * Where the image says it was taken, read from its EXIF GPS block.
     *
     * Reads the byte stream rather than a path, so it works on any content the caller
     * has already read. Any failure while parsing yields null.
     */
    fun fromExif(bytes: ByteArray): PhotoPosition? =
        runCatching { of(ExifInterface(bytes.inputStream()).latLong) }.getOrNull()

    /**
     * A position from a pair of coordinates, or null when either is missing or both are zero.
     */
    private fun of(lat: Double?, lng: Double?): PhotoPosition? {
        // (0, 0) is the unset sentinel, not a place anyone picks a photo at.
        if (lat == null || lng == null) return null
        // Only the pair (0, 0) is rejected; a single zero, such as (0.0, 12.5) on the equator, is
        // still a real position.
        if (lat == 0.0 && lng == 0.0) return null
        return PhotoPosition(lat, lng)
    }

    /**
     * What the image attests to, and the fallback coordinates only when the image says
     * nothing at all.
     */
    fun resolve(exif: PhotoPosition?, fallbackLat: Double?, fallbackLng: Double?): PhotoPosition? =
        exif ?: of(fallbackLat, fallbackLng)

    // ExifInterface's latLong: either both coordinates or null.
    private fun of(latLong: DoubleArray?): PhotoPosition? {
        // Anything but exactly two entries is treated as no position, so the indexing below never
        // goes out of bounds.
        if (latLong == null || latLong.size != 2) return null
        // ExifInterface puts latitude first and longitude second.
        return of(latLong[0], latLong[1])
    }
}
