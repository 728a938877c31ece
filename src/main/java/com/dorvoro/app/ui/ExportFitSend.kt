package com.dorvoro.app.ui

import android.content.Intent

import com.dorvoro.app.data.GpxExporter

/** Builds the FIT export intent for the route. */
internal suspend fun exportFitSend(activity: RouteDetailActivity, routeId: Long, title: String): Intent =
    GpxExporter.exportRouteFit(activity, routeId, title)

/**
 * Unlike the GPX export, this takes no username, only the route id and title.
 */
internal class ExportFitSend(
    private val activity: SharedItemActivity,
    private val id: Long,
    private val title: String,
) {
    /** Build the FIT share intent for the friend's route shown here. */
    suspend fun prepare() = GpxExporter.exportRouteFit(activity, id, title)
}
