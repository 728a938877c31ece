package com.dorvoro.app.ui

import android.content.Intent

import com.dorvoro.app.data.GpxExporter

/** Builds the GPX export intent for the route. */
internal suspend fun exportGpxSend(activity: RouteDetailActivity, routeId: Long, title: String): Intent =
    GpxExporter.exportRoute(activity, routeId, title)

/**
 * Needs the friend's username as well as the route id and title, unlike the FIT export.
 */
internal class ExportGpxSend(
    private val activity: SharedItemActivity,
    private val username: String,
    private val id: Long,
    private val title: String,
) {
    /** Build the GPX share intent for the friend's route shown here. */
    suspend fun prepare() = GpxExporter.exportFriendRoute(
        activity,
        username,
        id,
        title,
    )
}
