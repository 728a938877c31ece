package com.dorvoro.app.database

import androidx.room.ColumnInfo

/**
 * An activity as the map shows it: the activity_summary columns read by
 * [ActivitySummaryDao.observeMarkers], which only returns rows with a start position.
 */
data class CachedActivity(
    val id: Long,
    val title: String,
    val activityType: String?,
    val date: String?,
    val distanceKm: Double?,
    @ColumnInfo(name = "start_lat") val lat: Double,
    @ColumnInfo(name = "start_lng") val lng: Double,
    val routeKey: String?,
    val source: String?,
)
