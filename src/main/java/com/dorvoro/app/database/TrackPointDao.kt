/*
 * Room access to track_points: insert one fix, read a session's points in fix-time order as a Flow
 * or a one-shot list, count points per session or in total, and clear the table.
 */
package com.dorvoro.app.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackPointDao {
    /**
     * With no conflict strategy the default is ABORT; an id of 0 lets Room generate a new key on
     * each call.
     */
    @Insert
    suspend fun insert(point: TrackPoint)

    @Query("SELECT * FROM track_points WHERE sessionId = :sessionId ORDER BY timeMillis ASC")
    fun observeSession(sessionId: Long): Flow<List<TrackPoint>>

    @Query("SELECT * FROM track_points WHERE sessionId = :sessionId ORDER BY timeMillis ASC")
    suspend fun getSession(sessionId: Long): List<TrackPoint>

    @Query("SELECT COUNT(*) FROM track_points WHERE sessionId = :sessionId")
    suspend fun countSession(sessionId: Long): Int

    @Query("SELECT COUNT(*) FROM track_points")
    suspend fun countAll(): Int

    @Query("DELETE FROM track_points")
    suspend fun deleteAll()
}
