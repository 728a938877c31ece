package com.dorvoro.app.ui

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.RelatedDto

/** Fetches the related-routes block from the server. */
internal suspend fun loadRelatedOnline(activity: RouteDetailActivity, routeId: Long): RelatedDto =
    ApiClient.get(activity).related("routes", routeId)
