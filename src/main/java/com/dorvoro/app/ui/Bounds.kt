package com.dorvoro.app.ui

/** A numeric filter range; a null end is open. */
data class Bounds(
    val min: Double? = null,
    val max: Double? = null,
) {
    /** True when at least one end is set. */
    val isSet: Boolean get() = min != null || max != null

    /**
     * Both ends are inclusive. An unset range keeps everything, while a set range drops a missing
     * value.
     */
    fun contains(value: Double?): Boolean {
        if (!isSet) return true
        if (value == null) return false
        return (min == null || value >= min) && (max == null || value <= max)
    }
}
