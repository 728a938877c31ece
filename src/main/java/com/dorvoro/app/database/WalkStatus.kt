package com.dorvoro.app.database

/** Walk status, each with its wire value. */
enum class WalkStatus(val wire: String) {
    /**
     * These strings are what gets stored and compared. Changing one turns old values into
     * NOT_WALKED.
     */
    WALKED("walked"),
    PARTLY_WALKED("partly_walked"),
    NOT_WALKED("not_walked");

    companion object {
        /** Map a wire value back to a [WalkStatus]; anything unknown becomes [NOT_WALKED]. */
        fun fromWire(value: String?): WalkStatus =
            entries.firstOrNull { it.wire == value } ?: NOT_WALKED
    }
}
