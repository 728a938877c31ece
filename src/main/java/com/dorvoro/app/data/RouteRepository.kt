package com.dorvoro.app.data

import android.content.Context
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.ModerationState
import com.dorvoro.app.api.PhotoDto
import com.dorvoro.app.api.PhotoUpdateDto
import com.dorvoro.app.api.PhotoVisibilityBody
import com.dorvoro.app.api.PoiCreateDto
import com.dorvoro.app.api.PoiDto
import com.dorvoro.app.api.PoiUpdateDto
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.api.VisibilityBody
import com.dorvoro.app.api.DorvoroApi
import com.dorvoro.app.database.ActivitySummary
import com.dorvoro.app.database.ActivitySummaryDao
import com.dorvoro.app.database.CachedActivity
import com.dorvoro.app.database.CachedPhoto
import com.dorvoro.app.database.CachedPoi
import com.dorvoro.app.database.CachedRoute
import com.dorvoro.app.database.PhotoCacheDao
import com.dorvoro.app.database.PoiCacheDao
import com.dorvoro.app.database.RouteCacheDao
import com.dorvoro.app.database.WalkStatus
import com.dorvoro.app.ui.NearPlace
import com.dorvoro.app.ui.PlaceOutcome
import com.dorvoro.app.util.PhotoSet
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

/**
 * Repository over the local cache; [refresh] pulls fresh data from the server
 * and overwrites it.
 */
class RouteRepository(
    private val dao: RouteCacheDao,
    private val poiDao: PoiCacheDao,
    private val activityDao: ActivitySummaryDao,
    private val photoDao: PhotoCacheDao,
) {

    fun observeAll(): Flow<List<CachedRoute>> = dao.observeAll()
    fun observePois(): Flow<List<CachedPoi>> = poiDao.observeAll()
    fun observePhotos(): Flow<List<CachedPhoto>> = photoDao.observeAll()
    fun observeActivities(): Flow<List<CachedActivity>> = activityDao.observeMarkers()
    fun observeActivityList(): Flow<List<ActivitySummary>> = activityDao.observeListed()
    suspend fun activitySummary(id: Long): ActivitySummary? = activityDao.getById(id)
    suspend fun cachedRoute(id: Long): CachedRoute? = dao.getById(id)

    /** Searches routes near a typed place. */
    suspend fun routesNear(context: Context, typed: String): PlaceOutcome =
        try {
            // Catching Exception would also catch coroutine cancellation, so it is rethrown first
            // rather than turned into a PlaceOutcome.
            NearPlace.of(typed, ApiClient.get(context).searchRoutes(typed.trim(), radiusKm = NearPlace.RADIUS_KM)).let { PlaceOutcome.Found(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            PlaceOutcome.of(e)
        }

    /** Pulls live data and caches it. Does nothing if no server is configured; network errors propagate. */
    suspend fun refresh(context: Context) {
        // Without a configured server this returns before any call, leaving every cached table as
        // it was.
        if (!ServerConfig.isConfigured(context)) return

        val api = ApiClient.get(context)
        // Route metadata is keyed by id for lookup while walking the tracks; with duplicate ids
        // the last one wins.
        val routesById = api.routes().associateBy { it.id }
        // One timestamp is shared by every row written in this pass.
        val now = System.currentTimeMillis()

        // The track list decides which routes are cached: a route with metadata but no track is
        // dropped. A track without metadata gets folder "General" and walkedCount 0.
        val tracks = api.routeTracks()
        dao.replaceAll(
            tracks.map { t ->
                val meta = routesById[t.id]
                CachedRoute(
                    id = t.id,
                    title = t.title,
                    folder = meta?.folder ?: "General",
                    activityType = t.type ?: meta?.type,
                    distanceKm = t.distanceKm ?: meta?.distanceKm,
                    trackJson = Json.encodeToString(t.track),
                    syncedAt = now,
                    walkStatus = WalkStatus.fromWire(meta?.walkStatus),
                    walkedCount = meta?.walkedCount ?: 0,
                    lastWalkedAt = meta?.lastWalkedAt,
                    bestCoveragePct = meta?.bestCoveragePct,
                    elevationGainM = meta?.elevationGainM,
                    description = meta?.description,
                    createdAt = meta?.createdAt,
                    visibility = Visibility.fromWire(meta?.visibility),
                    shareLock = meta?.shareLock,
                    moderation = ModerationState.fromWire(meta?.moderationState),
                )
            },
        )

        // Each table is replaced as soon as its fetch returns, so a failure here leaves routes
        // already replaced while the later tables keep their old rows.
        poiDao.replaceAll(
            api.pois().map { p ->
                CachedPoi(
                    p.id,
                    p.title,
                    p.category,
                    p.description,
                    p.lat,
                    p.lng,
                    now,
                    Visibility.fromWire(p.visibility),
                    ModerationState.fromWire(p.moderationState),
                )
            },
        )
        activityDao.replaceAll(
            api.activities().map { a ->
                ActivitySummary(
                    a.id,
                    a.title,
                    a.description,
                    a.type,
                    a.date,
                    a.distanceKm,
                    a.durationSec,
                    a.elevationGainM,
                    a.startLat,
                    a.startLng,
                    a.routeKey,
                    a.isFavorited,
                    a.isIgnored,
                    now,
                    Visibility.fromWire(a.visibility),
                    a.shareLock,
                    a.source,
                    ModerationState.fromWire(a.moderationState),
                )
            },
        )

        // Paged photos are filtered through PhotoLayer.onMap before replacing the photo table.
        photoDao.replaceAll(PhotoLayer.onMap(fetchAllPhotos(api), now))

        // Visibility defaults are best-effort; a failure here is ignored.
        runCatching { VisibilityDefaults.refresh(context, api) }
    }

    /** Changes an activity's audience on the server and mirrors it in the cache, its photos included. */
    suspend fun setActivityVisibility(
        context: Context,
        id: Long,
        to: Visibility,
    ): Audience.Outcome {
        // The mirrored value is the one the server returns, not the requested one.
        val outcome = Audience.change {
            val saved = ApiClient.get(context).setActivityVisibility(id, VisibilityBody(to.wire))
            Visibility.fromWire(saved.visibility).also { visibility ->
                activityDao.setVisibility(id, visibility, saved.shareLock)
                // Photos that follow this activity take on the committed visibility too.
                photoDao.followActivity(id, visibility)
            }
        }

        // When locked, keep the cached visibility and mark the row's share lock.
        if (outcome is Audience.Outcome.Locked) {
            // A Locked outcome keeps the cached visibility and only marks the share lock. If the
            // row is not cached, nothing is written.
            activityDao.getById(id)
                ?.let { activityDao.setVisibility(id, it.visibility, "strava") }
        }
        return outcome
    }

    suspend fun setRouteVisibility(
        context: Context,
        id: Long,
        to: Visibility,
    ): Audience.Outcome {
        val outcome = Audience.change {
            val saved = ApiClient.get(context).setRouteVisibility(id, VisibilityBody(to.wire))
            Visibility.fromWire(saved.visibility).also { visibility ->
                dao.setVisibility(id, visibility, saved.shareLock)
            }
        }
        if (outcome is Audience.Outcome.Locked) {
            // Same lock handling as for activities: keep the visibility and set the share lock to
            // "strava".
            dao.getById(id)?.let { dao.setVisibility(id, it.visibility, "strava") }
        }
        return outcome
    }

    /**
     * Move a POI's audience on the server, then mirror the committed value.
     */
    suspend fun setPoiVisibility(
        context: Context,
        id: Long,
        to: Visibility,
    ): Audience.Outcome = Audience.change {
        // POIs carry no share lock, so only the visibility is mirrored.
        Visibility.fromWire(
            ApiClient.get(context).setPoiVisibility(id, VisibilityBody(to.wire)).visibility,
        ).also { visibility -> poiDao.setVisibility(id, visibility) }
    }

    /**
     * Edits a POI and mirrors the saved values locally.
     */
    suspend fun editPoi(
        context: Context,
        id: Long,
        title: String,
        category: String,
        description: String?,
    ): SocialResult<Unit> = social {
        val saved = ApiClient.get(context).updatePoi(
            id,
            PoiUpdateDto(
                title = title,
                category = category,
                description = description,
            ),
        )
        // The cache stores what the server saved, which may differ from the arguments.
        poiDao.setDetails(id, saved.title, saved.category, saved.description)
    }

    /** DELETE the POI, then drop it from the local mirror. */
    suspend fun deletePoi(context: Context, id: Long): SocialResult<Unit> = social {
        ApiClient.get(context).deletePoi(id)
        // Its photos lose the spot; detach them locally.
        photoDao.detachFromPoi(id)
        poiDao.deleteById(id)
    }

    /**
     * Sets or clears (null = follow the parent) a photo's own audience, then
     * mirrors the server's answer.
     */
    suspend fun setPhotoVisibility(
        context: Context,
        id: Long,
        to: Visibility?,
    ): Audience.Outcome = Audience.change {
        val saved = ApiClient.get(context).setPhotoVisibility(
            id,
            if (to == null) PhotoVisibilityBody(followsParent = true) else PhotoVisibilityBody(visibility = to.wire),
        )
        Visibility.fromWire(saved.visibility).also { visibility ->
            photoDao.setVisibility(id, visibility, saved.followsParent)
        }
    }

    /** The parent's visibility for a photo, or null when it has no parent. */
    suspend fun parentVisibility(activityId: Long?, poiId: Long?): Visibility? {
        // An activity parent takes precedence. If the activity row is not cached, the POI's
        // visibility is used instead.
        activityId?.let { activityDao.getById(it)?.visibility }?.let { return it }
        return poiId?.let { poiDao.getById(it)?.visibility }
    }

    /** Pages through all photos on the server, up to 50 pages. */
    private suspend fun fetchAllPhotos(api: DorvoroApi): List<PhotoDto> {
        val all = mutableListOf<PhotoDto>()
        // The loop is capped at 50 requests of up to 500 photos each, so at most 25,000 photos
        // when the server honours the limit.
        for (page in 0 until PhotoLayer.MAX_PAGES) {
            val received = api.photos(limit = PhotoLayer.PAGE_SIZE, offset = PhotoLayer.offsetOfPage(page))
            all.addAll(received)
            if (!PhotoLayer.hasMorePagesAfter(received.size)) break
        }
        return all
    }

    /** Adds a freshly uploaded photo to the cache without waiting for a full refresh. */
    suspend fun cacheUploadedPhoto(photo: PhotoDto) {
        // The photo is inserted alongside the existing rows rather than replacing the table.
        photoDao.insertAll(PhotoLayer.onMap(listOf(photo), System.currentTimeMillis()))
    }

    /** Deletes a photo on the server, then drops it from the local mirror. */
    suspend fun deletePhoto(context: Context, photoId: Long) {
        ApiClient.get(context).deletePhoto(photoId)
        photoDao.deleteById(photoId)
    }

    /** Sets or clears a photo's caption on the server and in the cache. */
    suspend fun setPhotoCaption(context: Context, photoId: Long, caption: String?) {
        val trimmed = PhotoSet.caption(caption)
        // A cleared caption is sent as an empty string, while the cache stores null.
        ApiClient.get(context).updatePhoto(photoId, PhotoUpdateDto(caption = trimmed.orEmpty()))
        photoDao.setCaption(photoId, trimmed)
    }

    /**
     * Creates a POI on the server, then refreshes so the map shows it.
     * Throws on network failure.
     */
    suspend fun addPoi(
        context: Context,
        title: String,
        category: String,
        lat: Double,
        lng: Double,
    ): PoiDto {
        val created = ApiClient.get(context).createPoi(PoiCreateDto(title = title, category = category, lat = lat, lng = lng))
        // If this refresh throws, the POI already exists on the server even though the caller sees
        // an exception.
        refresh(context)
        return created
    }
}
