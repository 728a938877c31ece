/*
 * Room access to the cached_pois table: a Flow of every cached place, lookup of one row, bulk
 * insert that overwrites rows with a matching key, deletes, and in-place updates of visibility or
 * details. replaceAll swaps the whole table contents inside one transaction.
 */
package com.dorvoro.app.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.dorvoro.app.api.Visibility
import kotlinx.coroutines.flow.Flow

@Dao
interface PoiCacheDao {

    /**
     * Places in id order.
     */
    @Query("SELECT * FROM cached_pois ORDER BY id")
    fun observeAll(): Flow<List<CachedPoi>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM cached_pois WHERE id = :id")
    suspend fun getById(id: Long): CachedPoi?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(pois: List<CachedPoi>)

    @Query("DELETE FROM cached_pois")
    suspend fun deleteAll()

    @Query("DELETE FROM cached_pois WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("UPDATE cached_pois SET visibility = :visibility WHERE id = :id")
    suspend fun setVisibility(id: Long, visibility: Visibility?)

    /** Rewrite a POI's title, category and description. */
    @Query("UPDATE cached_pois SET title = :title, category = :category, description = :description WHERE id = :id")
    suspend fun setDetails(id: Long, title: String, category: String, description: String?)

    /**
     * Delete then insert in one transaction, so observers of observeAll see only the refilled
     * table, never the empty one between; an empty list leaves the table empty.
     */
    @Transaction
    suspend fun replaceAll(pois: List<CachedPoi>) {
        deleteAll()
        insertAll(pois)
    }
}
