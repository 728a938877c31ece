package com.dorvoro.app.api

/** The closed kind set - the wire strings for report targets. */
object ReportTarget {
    /**
     * ReportForm.body matches USER exactly to choose username targeting over id.
     */
    const val USER = "user"
    const val POI = "poi"
    const val COMMENT = "comment"
    const val PHOTO = "photo"
    const val ROUTE = "route"
    const val ACTIVITY = "activity"
}
