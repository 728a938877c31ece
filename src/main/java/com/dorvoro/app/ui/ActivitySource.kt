package com.dorvoro.app.ui

/** Where an activity came from: uploaded to Dorvoro, or imported from Strava. */
enum class ActivitySource {
    UPLOAD,
    STRAVA;

    companion object {
        /** The wire `source` value "strava" is STRAVA; anything else, or none, is an upload. */
        fun of(source: String?): ActivitySource =
            if (source.equals("strava", ignoreCase = true)) STRAVA else UPLOAD
    }
}
