package com.dorvoro.app.util

/**
 * Pure EXIF-orientation → display-transform mapping.
 */
object PhotoOrientation {

    /**
     * Rotation is only 0, 90, 180 or 270. Mirrored adds a horizontal flip.
     */
    data class Transform(val rotationDegrees: Int, val mirrored: Boolean) {
        val isIdentity get() = rotationDegrees == 0 && !mirrored
    }

    // ExifInterface.ORIENTATION_* values.
    private const val NORMAL = 1
    private const val FLIP_HORIZONTAL = 2
    private const val ROTATE_180 = 3
    private const val FLIP_VERTICAL = 4
    private const val TRANSPOSE = 5
    private const val ROTATE_90 = 6
    private const val TRANSVERSE = 7
    private const val ROTATE_270 = 8

    /**
     * One shared identity instance.
     */
    private val NONE = Transform(0, false)

    /**
     * Undefined or unknown orientation values, including 0, fall back to no transform.
     */
    fun of(exifOrientation: Int): Transform = when (exifOrientation) {
        NORMAL -> NONE
        FLIP_HORIZONTAL -> Transform(0, true)
        ROTATE_180 -> Transform(180, false)
        // A vertical flip equals a 180° rotation plus a horizontal flip.
        FLIP_VERTICAL -> Transform(180, true)    // mirror across the row AXIS
        TRANSPOSE -> Transform(90, true)         // mirror across main diagonal = R90 + horizontal flip
        ROTATE_90 -> Transform(90, false)
        TRANSVERSE -> Transform(270, true)       // mirror across anti-diagonal = R270 + horizontal flip
        ROTATE_270 -> Transform(270, false)
        else -> NONE
    }
}
