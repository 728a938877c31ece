/*
 * Opens a file-backed Room database under Robolectric before each test and closes it after. The
 * test then writes rows through each DAO and reads them back, so the queries are checked against
 * the schema. It covers ordering, the replaceAll semantics and the partial updates: visibility,
 * place details and photos following their activity. It also covers the marker projection and
 * track points per session.
 */
package com.dorvoro.app.database

import androidx.room.Room
import com.dorvoro.app.api.ModerationState
import com.dorvoro.app.api.Visibility
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Room schema and every DAO query the repository, the map and the recorder run, on a database file. */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private lateinit var db: AppDatabase

    @Before
    fun open() {
        // A named file rather than an in-memory build, so the queries run on a database file.
        db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java, "test.db").build()
    }

    @After
    fun close() = db.close()

    @Test
    fun cacheQueriesRunAgainstTheSchema() = runBlocking {
        val routes = db.routeCacheDao()
        routes.replaceAll(listOf(route(1, "2024-01-05"), route(2, "2024-03-01"), route(3, null)))
        // Routes come out newest createdAt first, with the null createdAt last, giving 2, 1, 3.
        assertEquals(listOf(2L, 1L, 3L), routes.observeAll().first().map { it.id })
        // Passing null for both values after the id leaves the route's visibility null.
        routes.setVisibility(2, null, null)
        assertNull(routes.getById(2)!!.visibility)
        // replaceAll keeps only the new list: route 4 replaces the three rows, so count is 1.
        routes.replaceAll(listOf(route(4, null)))
        assertEquals(1, routes.count())

        // Places go through the committed implementation, enums stored by name as Room reads them.
        val pois = db.poiCacheDao()
        assertTrue(pois is PoiCacheDao_Impl)
        pois.replaceAll(listOf(poi(9), poi(5)))
        pois.setVisibility(9, null)
        // setDetails changes title, category and description only; the copy comparison below shows
        // every other field of place 5 is kept.
        pois.setDetails(5, "Mill", "sight", null)
        // Place 5 is listed before 9, although 9 was inserted first.
        assertEquals(listOf(5L, 9L), pois.observeAll().first().map { it.id })
        assertEquals(poi(5).copy(title = "Mill", category = "sight", description = null), pois.getById(5))
        assertNull(pois.getById(9)!!.visibility)

        // Only photos of the activity that still follow its share take the new audience.
        val photos = db.photoCacheDao()
        photos.replaceAll(listOf(photo(1, 7, "2024-02", true), photo(2, 7, "2024-01", false), photo(3, 8, "2024-03", true)))
        // Photo 1 (activity 7, following) takes FRIENDS. Photo 2 is on activity 7 but does not
        // follow, so it stays PRIVATE. Photo 3 belongs to activity 8 and is untouched until its
        // own setVisibility to null.
        photos.followActivity(7, Visibility.FRIENDS)
        photos.setVisibility(3, null, false)
        // Photos come out oldest takenAt first, which gives 2, 1, 3.
        assertEquals(
            listOf(2L to Visibility.PRIVATE, 1L to Visibility.FRIENDS, 3L to null),
            photos.observeAll().first().map { it.id to it.visibility },
        )

        // Map markers: rows with a start position, newest first, start_lat/start_lng as lat/lng.
        val activities = db.activitySummaryDao()
        // Summary 3 has no start position, so it yields no marker. The other two come out newest
        // date first as CachedActivity rows, which carry only some of the summary's columns.
        activities.replaceAll(listOf(summary(1, "2024-01-01", 52.1, 4.3), summary(2, "2024-02-01", 51.9, 4.5), summary(3, "2024-03-01", null, null)))
        // Clearing activity 1's visibility does not take it off the markers.
        activities.setVisibility(1, null, null)
        assertEquals(
            listOf(CachedActivity(2, "Walk 2", "hike", "2024-02-01", 3.5, 51.9, 4.5, "r2", "strava"), CachedActivity(1, "Walk 1", "hike", "2024-01-01", 3.5, 52.1, 4.3, "r1", "strava")),
            activities.observeMarkers().first(),
        )
        assertNull(activities.getById(1)!!.visibility)

        val points = db.trackPointDao()
        points.insert(TrackPoint(sessionId = 4, latitude = 52.0, longitude = 4.0, altitude = null, timeMillis = 2_000))
        points.insert(TrackPoint(sessionId = 4, latitude = 52.1, longitude = 4.1, altitude = 3.0, timeMillis = 1_000))
        // getSession orders points by timeMillis, not by insertion, and a null altitude is stored
        // as is.
        assertEquals(listOf(1_000L, 2_000L), points.getSession(4).map { it.timeMillis })
        assertEquals(2, points.countAll())
    }

    /**
     * Every seeded route has the same fields except id, title and createdAt, which is what the
     * ordering check varies.
     */
    private fun route(id: Long, createdAt: String?) =
        CachedRoute(id, "Route $id", "General", "hike", 4.0, "[]", 1L, createdAt = createdAt, visibility = Visibility.PUBLIC, shareLock = "strava")

    private fun poi(id: Long) = CachedPoi(id, "Place $id", "cafe", "old", 52.0, 4.0, 1L, Visibility.PUBLIC, ModerationState.HIDDEN)

    /**
     * follows becomes the last constructor value that followActivity looks at.
     */
    private fun photo(id: Long, activityId: Long, takenAt: String, follows: Boolean) =
        CachedPhoto(id, activityId, null, null, 52.0, 4.0, takenAt, null, 1L, Visibility.PRIVATE, follows)

    /**
     * Only the id, date and start position vary, so the marker check depends on those alone.
     */
    private fun summary(id: Long, date: String, lat: Double?, lng: Double?) = ActivitySummary(
        id, "Walk $id", null, "hike", date, 3.5, 600.0, 12.0, lat, lng, "r$id",
        syncedAt = 1L, visibility = Visibility.FRIENDS, shareLock = "strava", source = "strava",
    )
}
