package com.dorvoro.app.util

import java.util.Locale

// Map-only identity color: a deterministic color per username. One source so
// badge, pin and row color can never drift apart.
object OwnerBadge {
    /**
     * Palette order and size fix each user's color. Reordering or resizing it recolors everyone.
     * Lowercasing makes names that differ only in case share a color.
     */
    private val PALETTE = intArrayOf(
        0xFFF0561C.toInt(), 0xFF37A093.toInt(), 0xFF7B5EA7.toInt(),
        0xFF2680BC.toInt(), 0xFFC2185B.toInt(), 0xFF00897B.toInt()
    )

    /** Stable across launches (String.hashCode is spec-defined), floorMod handles negatives. */
    fun color(username: String): Int =
        PALETTE[Math.floorMod(username.lowercase(Locale.ROOT).hashCode(), PALETTE.size)]

    /** Avatar glyph: first letter, uppercased. */
    fun initial(username: String): String = username.firstOrNull()?.uppercase() ?: "?"
}
