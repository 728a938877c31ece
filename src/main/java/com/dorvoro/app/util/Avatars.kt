package com.dorvoro.app.util

/**
 * Avatar URL sizing. Callers pass the largest pixel width they render and get the
 * smallest servable size that still covers it.
 */
object Avatars {

    /** The servable square sizes, ascending. */
    val SIZES = intArrayOf(64, 128, 256)

    /** The smallest servable size ≥ [px], or the largest when everything is smaller. */
    fun sizeFor(px: Int): Int = SIZES.firstOrNull { it >= px } ?: SIZES.last()

    /**
     * The avatar URL to render at roughly [px] wide, or null when there is no photo
     * (or only a blank string). An existing query string is kept and the size
     * parameter is appended to it.
     */
    fun path(avatarUrl: String?, px: Int): String? {
        if (avatarUrl.isNullOrBlank()) return null
        val separator = if ('?' in avatarUrl) '&' else '?'
        return "$avatarUrl${separator}size=${sizeFor(px)}"
    }
}
