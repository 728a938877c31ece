package com.dorvoro.app.ui

import android.content.Context
import com.dorvoro.app.R
import com.dorvoro.app.util.Figures

/** Small formatters shared by the catalogue screens. */
internal object CatalogLabels {

    /** A range as it is written in a chip; empty when neither end is set. */
    fun range(context: Context, bounds: Bounds): String {
        val min = bounds.min?.let(Figures::number)
        val max = bounds.max?.let(Figures::number)
        // Both ends use the combined form, and a single end picks the min-only or max-only string.
        return when {
            min != null && max != null -> context.getString(R.string.chip_range_both, min, max)
            min != null -> context.getString(R.string.chip_range_min, min)
            max != null -> context.getString(R.string.chip_range_max, max)
            else -> ""
        }
    }
}
