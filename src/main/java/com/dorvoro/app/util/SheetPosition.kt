package com.dorvoro.app.util

/** The positions the bottom sheet can rest at. */
internal enum class SheetPosition {
    /**
     * Declared from least to most expanded.
     */
    COLLAPSED, HALF_EXPANDED, EXPANDED,
}
