package com.dorvoro.app.ui

import com.dorvoro.app.data.GpxExporter

/**
 * Needs the friend's username as well as the route id and title, unlike the FIT export.
 */
private class ExportGpxSend(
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
