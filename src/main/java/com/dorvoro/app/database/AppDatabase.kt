package com.dorvoro.app.database

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * The device database of one account. Room generates the DAOs except [PoiCacheDao], whose
 * implementation is [PoiCacheDao_Impl]. Enums are stored by name.
 *
 * track_points holds recordings not yet uploaded, so no destructive migration is allowed: a new
 * version must come with a Migration.
 */
@Database(
    entities = [TrackPoint::class, ActivitySummary::class, CachedRoute::class, CachedPoi::class, CachedPhoto::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun trackPointDao(): TrackPointDao
    abstract fun routeCacheDao(): RouteCacheDao
    abstract fun activitySummaryDao(): ActivitySummaryDao
    abstract fun photoCacheDao(): PhotoCacheDao

    private val poiDao: PoiCacheDao by lazy { PoiCacheDao_Impl(this) }

    open fun poiCacheDao(): PoiCacheDao = poiDao
}
