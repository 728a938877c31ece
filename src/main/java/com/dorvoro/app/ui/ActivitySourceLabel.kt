package com.dorvoro.app.ui

/** Where an activity's `source` says it was measured. */
object ActivitySourceLabel {
    /**
     * The app's own recordings reach the server through the activity upload
     * (`POST api/activities/`, see ActivityUploader), which stores them with the source "upload";
     * imports carry their service's name instead. An unknown or missing source claims nothing.
     */
    fun isMeasuredHere(source: String?): Boolean = source.equals("upload", ignoreCase = true)
}
