package com.dorvoro.app.util

import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.core.content.ContextCompat

/**
 * A type dot: a small circle in [TypeColors]' colour for the type — filled, or a hollow ring
 * when not filled.
 */
internal object TypeDot {
    fun paint(dot: View, type: String?, filled: Boolean) {
        val color = ContextCompat.getColor(dot.context, TypeColors.of(type))
        dot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // A hollow dot gets a 2.5 dp ring, truncated to whole pixels. For example, density 3
            // gives 7 px.
            if (filled) setColor(color)
            else setStroke((2.5f * dot.resources.displayMetrics.density).toInt(), color)
        }
    }
}
