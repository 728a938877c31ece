package com.dorvoro.app.api

/** The values the feed's kind field can take. */
object FeedKind {
    /**
     * Each value matches the FeedEntryDto field that holds that piece.
     */
    const val ACTIVITY = "activity"
    const val ROUTE = "route"
    const val POI = "poi"
    const val PHOTO = "photo"
    const val BUNDLE = "bundle"
}
