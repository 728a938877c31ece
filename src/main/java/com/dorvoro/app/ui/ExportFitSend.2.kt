package com.dorvoro.app.ui

import com.dorvoro.app.data.GpxExporter

/**
 * Unlike the GPX export, this takes no username, only the route id and title.
 */
private class ExportFitSend(
    private val activity: SharedItemActivity,
    private val id: Long,
    private val title: String,
) {
    /** Build the FIT share intent for the friend's route shown here. */
    suspend fun prepare() = GpxExporter.exportRouteFit(activity, id, title)
}
