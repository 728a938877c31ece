package com.dorvoro.app.ui

import android.content.Intent

import com.dorvoro.app.data.GpxExporter

/** Builds the GPX export intent for the route. */
private suspend fun exportGpxSend(activity: RouteDetailActivity, routeId: Long, title: String): Intent =
    GpxExporter.exportRoute(activity, routeId, title)
