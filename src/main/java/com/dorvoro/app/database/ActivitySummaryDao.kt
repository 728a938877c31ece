/*
 * Room access to activity_summary. The Flow queries emit again whenever the table changes, so
 * writes through insertAll, setVisibility or replaceAll reach their observers without a manual
 * reload.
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
interface ActivitySummaryDao {

    /** Newest first. The calendar/list feed. */
    @Query(
        """
        SELECT *
        FROM activity_summary
        ORDER BY date DESC
        """
    )
    fun observeListed(): Flow<List<ActivitySummary>>

    /** Activities with a start position, newest first. */
    @Query(
        """
        SELECT * FROM activity_summary
        WHERE start_lat IS NOT NULL
          AND start_lng IS NOT NULL
        ORDER BY date DESC
        """
    )
    /**
     * A row is left out when either coordinate is null, the same test as
     * ActivitySummary.hasPosition.
     */
    fun observeMarkers(): Flow<List<CachedActivity>>

    /** Null when no row has this id. */
    @Query(
        """
        SELECT *
        FROM activity_summary
        WHERE id = :id
    """
    )
    suspend fun getById(id: Long): ActivitySummary?

    @Insert(
        onConflict = OnConflictStrategy.REPLACE, entity = ActivitySummary::class
    )
    suspend fun insertAll(activities: List<ActivitySummary>)

    /** Updates the visibility and share lock of one activity. */
    @Query(
        """
        UPDATE activity_summary
        SET visibility = :visibility, share_lock = :shareLock
        WHERE id = :id
    """
    )
    /**
     * Only the visibility and share_lock columns change; an id with no row updates nothing and
     * raises no error. Passing null clears either column.
     */
    suspend fun setVisibility(id: Long, visibility: Visibility?, shareLock: String?)

    @Query("DELETE FROM activity_summary")
    suspend fun deleteAll()

    /**
     * Delete and insert commit as one transaction, so Flow observers are notified after the commit
     * with the new set rather than an empty table.
     */
    @Transaction
    suspend fun replaceAll(activities: List<ActivitySummary>) {
        deleteAll()
        insertAll(activities)
    }
}
