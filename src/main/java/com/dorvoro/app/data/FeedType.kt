package com.dorvoro.app.data

import com.dorvoro.app.api.FeedSwitchesDto

/**
 * What the feed shows, one toggle per type. A missing flag counts as on.
 */
enum class FeedType {
    OWN_ACTIVITIES,
    ACTIVITIES,
    ROUTES,
    POIS,
    PHOTOS;

    fun isOn(dto: FeedSwitchesDto): Boolean = when (this) {
        OWN_ACTIVITIES -> dto.ownActivities ?: true
        ACTIVITIES -> dto.activities ?: true
        ROUTES -> dto.routes ?: true
        POIS -> dto.pois ?: true
        PHOTOS -> dto.photos ?: true
    }

    /** A switches body that sets this one switch and leaves the others unset. */
    fun change(on: Boolean): FeedSwitchesDto = when (this) {
        // isOn reads an unset flag as on, so reading back a body from change(false) shows only
        // this type as off.
        OWN_ACTIVITIES -> FeedSwitchesDto(ownActivities = on)
        ACTIVITIES -> FeedSwitchesDto(activities = on)
        ROUTES -> FeedSwitchesDto(routes = on)
        POIS -> FeedSwitchesDto(pois = on)
        PHOTOS -> FeedSwitchesDto(photos = on)
    }
}
