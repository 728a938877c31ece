package com.dorvoro.app.ui

import com.dorvoro.app.api.Visibility
import com.dorvoro.app.data.Audience
import com.dorvoro.app.data.RouteRepository

/** Change who can see this POI, and say what it did about what was on it. */
internal suspend fun PoiPageActivity.setOwnVisibility(
    repository: RouteRepository,
    poiId: Long,
    to: Visibility,
): Audience.Outcome = repository.setPoiVisibility(this, poiId, to)
