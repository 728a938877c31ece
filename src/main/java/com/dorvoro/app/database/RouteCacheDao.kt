/*
 * Room access to the cached_routes table: a Flow of routes ordered newest first, lookup by id, a
 * row count, bulk insert that replaces rows with a matching key, and an update of visibility with
 * its share lock. replaceAll clears and refills the table in one transaction.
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
interface RouteCacheDao {

    /**
     * Newest routes come first; id orders routes that share a creation date.
     */
    @Query("SELECT * FROM cached_routes ORDER BY createdAt DESC, id DESC")
    fun observeAll(): Flow<List<CachedRoute>>

    @Query("SELECT * FROM cached_routes WHERE id = :id")
    suspend fun getById(id: Long): CachedRoute?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(routes: List<CachedRoute>)

    @Query("DELETE FROM cached_routes")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM cached_routes")
    suspend fun count(): Int

    /** Rewrite a route's visibility and share lock. */
    @Query("UPDATE cached_routes SET visibility = :visibility, shareLock = :shareLock WHERE id = :id")
    suspend fun setVisibility(id: Long, visibility: Visibility?, shareLock: String?)

    /**
     * Both steps share one transaction, so readers never see a half-replaced cache; an empty list
     * empties the table.
     */
    @Transaction
    suspend fun replaceAll(routes: List<CachedRoute>) {
        deleteAll()
        insertAll(routes)
    }
}
