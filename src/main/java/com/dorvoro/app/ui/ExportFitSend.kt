package com.dorvoro.app.ui

import android.content.Intent

import com.dorvoro.app.data.GpxExporter

/** Builds the FIT export intent for the route. */
private suspend fun exportFitSend(activity: RouteDetailActivity, routeId: Long, title: String): Intent =
    GpxExporter.exportRouteFit(activity, routeId, title)
