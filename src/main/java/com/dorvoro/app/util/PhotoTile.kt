package com.dorvoro.app.util

import kotlin.math.max

object PhotoTile {

    // The strip tile aspect.
    const val ASPECT_WIDTH = 92
    /**
     * The map (68×46) and strip (120×81) sizes approximate this 92:62 aspect.
     */
    const val ASPECT_HEIGHT = 62

    const val MAP_WIDTH_DP = 68
    const val MAP_HEIGHT_DP = 46
    const val STRIP_WIDTH_DP = 120
    const val STRIP_HEIGHT_DP = 81

    data class Cover(val scale: Float, val offsetX: Float, val offsetY: Float)

    /**
     * Uniform scale so the tile is FULLY covered by the source, with the
     * remaining excess split symmetrically. Returns a zero cover for
     * degenerate source sizes.
     */
    fun cover(
        sourceWidth: Int,
        sourceHeight: Int,
        tileWidth: Int,
        tileHeight: Int,
    ): Cover {
        if (sourceWidth <= 0 || sourceHeight <= 0) return Cover(0f, 0f, 0f)
        /**
         * The larger ratio covers both axes. For example, a 200×100 source in a 120×81 tile gives
         * scale max(0.6, 0.81) = 0.81, a scaled width of 162, offsetX −21 and offsetY 0.
         */
        val scale = max(
            tileWidth.toFloat() / sourceWidth,
            tileHeight.toFloat() / sourceHeight,
        )
        /**
         * Offsets are never positive, so the crop is split evenly on both sides.
         */
        val offsetX = (tileWidth - sourceWidth * scale) / 2f
        val offsetY = (tileHeight - sourceHeight * scale) / 2f
        return Cover(scale, offsetX, offsetY)
    }
}
