package com.dorvoro.app.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.dorvoro.app.api.Visibility
import kotlinx.coroutines.flow.Flow

@Dao
interface PhotoCacheDao {

    /**
     * Sorting by id after takenAt keeps photos with the same time in a stable order.
     */
    @Query("SELECT * FROM cached_photos ORDER BY takenAt ASC, id ASC")
    fun observeAll(): Flow<List<CachedPhoto>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(photos: List<CachedPhoto>)

    @Query("DELETE FROM cached_photos")
    suspend fun deleteAll()

    @Query("DELETE FROM cached_photos WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("UPDATE cached_photos SET caption = :caption WHERE id = :id")
    suspend fun setCaption(id: Long, caption: String?)

    @Query("UPDATE cached_photos SET visibility = :visibility, followsParent = :followsParent WHERE id = :id")
    suspend fun setVisibility(id: Long, visibility: Visibility?, followsParent: Boolean)

    /** Apply the given visibility to the photos that follow the given activity's share. */
    @Query("UPDATE cached_photos SET visibility = :visibility, followsParent = 1 "
        + "WHERE activityId = :activityId AND followsParent = 1")
    /**
     * Only rows still following the share change; photos given their own visibility keep it.
     */
    suspend fun followActivity(activityId: Long, visibility: Visibility?)

    /** Drop every photo attached to the given place. */
    @Query("DELETE FROM cached_photos WHERE poiId = :poiId")
    suspend fun detachFromPoi(poiId: Long)

    /**
     * The delete and insert commit together, so a failed insert leaves the old photos in place. An
     * empty list clears the table.
     */
    @Transaction
    suspend fun replaceAll(photos: List<CachedPhoto>) {
        deleteAll()
        insertAll(photos)
    }
}
