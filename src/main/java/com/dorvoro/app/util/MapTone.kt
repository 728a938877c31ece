/*
 * Builds a filter that first scales saturation to 0.88, then multiplies each colour channel by
 * 1.04 and adds 6, leaving alpha unchanged.
 */
package com.dorvoro.app.util

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter

/** Slightly desaturates and brightens the street tiles. */
object MapTone {
    fun filter() = ColorMatrixColorFilter(
        ColorMatrix().apply {
            setSaturation(0.88f)
            val lift = 6f
            // postConcat runs this after the saturation step, so a channel of 200 becomes 200 ×
            // 1.04 + 6 = 214.
            postConcat(ColorMatrix(floatArrayOf(
                1.04f, 0f, 0f, 0f, lift,
                0f, 1.04f, 0f, 0f, lift,
                0f, 0f, 1.04f, 0f, lift,
                0f, 0f, 0f, 1f, 0f
            )))
        }
    )
}
