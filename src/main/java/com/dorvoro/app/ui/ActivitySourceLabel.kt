package com.dorvoro.app.ui

/** Whether an activity's wire `source` says this app recorded it on the phone. */
object ActivitySourceLabel {
    /**
     * The app sends what it records as an upload ("upload"); imports such as "strava", and rows
     * with no source, are not labelled.
     */
    fun isMeasuredHere(source: String?): Boolean = source.equals("upload", ignoreCase = true)
}
