package com.dorvoro.app.ui

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.KudosListDto

/** Fetches the kudos on the route for the given user. */
internal suspend fun loadKudos(activity: RouteDetailActivity, me: String, routeId: Long): KudosListDto =
    ApiClient.social(activity).kudos(me, "routes", routeId)
