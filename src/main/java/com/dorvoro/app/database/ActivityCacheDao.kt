/*
 * Room access to the activity_cache table. It offers a newest-first stream of all rows and a bulk
 * write that swaps the whole cache for a new list.
 */
package com.dorvoro.app.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ActivityCacheDao {

    /** Everything cached, newest first. */
    @Query("SELECT * FROM activity_cache ORDER BY date DESC")
    fun observeAll(): Flow<List<CachedActivity>>

    @Insert(
        onConflict = OnConflictStrategy.REPLACE, entity = CachedActivity::class
    )
    suspend fun insertAll(activities: List<CachedActivity>)

    @Query("DELETE FROM activity_cache")
    suspend fun deleteAll()

    /**
     * Delete and insert run in one transaction, so a failed insert rolls back the delete. An empty
     * list leaves the cache empty.
     */
    @Transaction
    suspend fun replaceAll(activities: List<CachedActivity>) {
        deleteAll()
        insertAll(activities)
    }
}
