/*
 * Declares the app's HTTP calls to its server as a Retrofit interface of suspend functions.
 * Retrofit builds the client from it, and each call returns the decoded DTO or throws on an error
 * status. The calls cover the own account, activities, routes, points of interest, photos,
 * per-kind visibility defaults, shares, stats and the avatar. JSON bodies and replies pass through
 * whatever converter the Retrofit instance was built with, while the two @Streaming downloads hand
 * back the raw ResponseBody. Several PATCH calls share one path and differ only in the body type
 * they send.
 */
package com.dorvoro.app.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface DorvoroApi {

    /**
     * Paths carry no leading slash, so Retrofit appends them to the base URL's own path, which
     * must end in a slash; a leading slash would drop that path prefix.
     */
    @GET("api/auth/me")
    suspend fun me(): MeDto

    @GET("api/activities/")
    suspend fun activities(): List<ActivitySummaryDto>

    @GET("api/activities/tracks-bundle")
    suspend fun tracksBundle(): List<TrackBundleDto>

    /** Map tracks for the given viewport and zoom level. */
    @GET("api/activities/viewport-tracks")
    suspend fun viewportTracks(
        @Query("min_lat") minLat: Double,
        @Query("max_lat") maxLat: Double,
        @Query("min_lng") minLng: Double,
        @Query("max_lng") maxLng: Double,
        @Query("zoom") zoom: Int,
    ): List<ViewportTrackDto>

    /**
     * The same path serves setActivityVisibility as a PATCH, so only the HTTP method separates
     * reading the track from changing its visibility.
     */
    @GET("api/activities/{id}")
    suspend fun activityTrack(@Path("id") id: Long): ActivityTrackDto

    /** Changes the visibility of an activity. */
    @PATCH("api/activities/{id}")
    suspend fun setActivityVisibility(
        @Path("id") id: Long,
        @Body body: VisibilityBody,
    ): ActivitySummaryDto

    @GET("api/routes/")
    suspend fun routes(): List<RouteDto>

    /** The lines of all own routes, the twin of [tracksBundle]. */
    @GET("api/routes/tracks-bundle")
    suspend fun routeTracks(): List<RouteTrackDto>

    @GET("api/routes/{id}")
    suspend fun routeDetail(@Path("id") id: Long): RouteDetailDto

    @GET("api/routes/{id}/fit")
    @Streaming
    suspend fun routeFit(@Path("id") id: Long): ResponseBody

    /**
     * clip defaults to true, so routeGpx(3) requests api/routes/3/gpx?clip=true, and passing false
     * sends clip=false.
     */
    @GET("api/routes/{id}/gpx")
    @Streaming
    suspend fun routeGpx(
        @Path("id") id: Long,
        @Query("clip") clip: Boolean = true,
    ): ResponseBody

    @Multipart
    @POST("api/routes/")
    suspend fun uploadRoute(
        @Part file: MultipartBody.Part,
        @Part("title") title: RequestBody,
        @Part("folder") folder: RequestBody,
        @Part("activity_type") activityType: RequestBody,
        @Part("visibility") visibility: RequestBody? = null,
    ): RouteDto

    @GET("api/pois/")
    suspend fun pois(): List<PoiDto>

    @POST("api/pois/")
    suspend fun createPoi(@Body poi: PoiCreateDto): PoiDto

    /**
     * Posts to the same collection path that activities() reads with GET; as with uploadRoute, a
     * null visibility leaves that form field out.
     */
    @Multipart
    @POST("api/activities/")
    suspend fun uploadActivity(
        @Part file: MultipartBody.Part,
        @Part("title") title: RequestBody,
        @Part("activity_type") activityType: RequestBody,
        @Part("visibility") visibility: RequestBody? = null,
    ): ActivityUploadDto

    @GET("api/activities/{id}/matches")
    suspend fun activityMatches(@Path("id") id: Long): ActivityMatchesDto

    @GET("api/routes/{id}/matches")
    suspend fun routeMatches(@Path("id") id: Long): RouteMatchesDto

    /**
     * kind is URL-encoded into the path, so related("routes", 7) requests
     * api/routes/7/related?limit=50, and a slash inside kind would be encoded rather than add a
     * path segment.
     */
    @GET("api/{kind}/{id}/related")
    suspend fun related(
        @Path("kind") kind: String,
        @Path("id") id: Long,
        @Query("limit") limit: Int = 50,
    ): RelatedDto

    /** Map photos inside a bounding box. */
    @GET("api/photos/")
    suspend fun photosInBox(
        @Query("min_lat") minLat: Double,
        @Query("max_lat") maxLat: Double,
        @Query("min_lng") minLng: Double,
        @Query("max_lng") maxLng: Double,
    ): List<PhotoDto>

    /** Listing of photos, paged via [limit]/[offset]. */
    @GET("api/photos/")
    suspend fun photos(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): List<PhotoDto>

    /** Upload a photo. `activity_id`/`poi_id`/`lat`/`lng` are optional form fields. */
    @Multipart
    @POST("api/photos/")
    suspend fun uploadPhoto(
        @Part file: MultipartBody.Part,
        @Part("activity_id") activityId: RequestBody? = null,
        @Part("poi_id") poiId: RequestBody? = null,
        @Part("lat") lat: RequestBody? = null,
        @Part("lng") lng: RequestBody? = null,
    ): PhotoDto

    /** Updates a photo. */
    @PATCH("api/photos/{id}")
    suspend fun updatePhoto(
        @Path("id") id: Long,
        @Body update: PhotoUpdateDto,
    ): PhotoDto

    /**
     * Returns Unit, so any reply body is discarded, but a non-2xx status still throws.
     */
    @DELETE("api/photos/{id}")
    suspend fun deletePhoto(@Path("id") id: Long)

    /** Changes the visibility of a photo. */
    @PATCH("api/photos/{id}")
    suspend fun setPhotoVisibility(
        @Path("id") id: Long,
        @Body body: PhotoVisibilityBody,
    ): PhotoDto

    /**
     * Shares its path and method with setPoiVisibility; the two calls differ only in whether a
     * PoiUpdateDto or a VisibilityBody is sent as JSON.
     */
    @PATCH("api/pois/{id}")
    suspend fun updatePoi(
        @Path("id") id: Long,
        @Body update: PoiUpdateDto,
    ): PoiDto

    @DELETE("api/pois/{id}")
    suspend fun deletePoi(@Path("id") id: Long)

    /** Changes the visibility of a POI. */
    @PATCH("api/pois/{id}")
    suspend fun setPoiVisibility(
        @Path("id") id: Long,
        @Body body: VisibilityBody,
    ): PoiDto

    /**
     * Same pairing as for POIs: setRouteVisibility below PATCHes this path with a VisibilityBody
     * instead of a RouteUpdateDto.
     */
    @PATCH("api/routes/{id}")
    suspend fun updateRoute(
        @Path("id") id: Long,
        @Body update: RouteUpdateDto,
    ): RouteDto

    /** Changes the visibility of a route. */
    @PATCH("api/routes/{id}")
    suspend fun setRouteVisibility(
        @Path("id") id: Long,
        @Body body: VisibilityBody,
    ): RouteDto

    /** Current default visibility per item kind. */
    @GET("api/visibility/defaults")
    suspend fun visibilityDefaults(): VisibilityDefaultsDto

    /** Replace one or more per-kind defaults. */
    @PUT("api/visibility/defaults")
    suspend fun setVisibilityDefaults(
        @Body body: VisibilityDefaultsMapDto,
    ): VisibilityDefaultsDto

    /** Route search around a [place] within [radiusKm]. */
    @GET("api/routes/search")
    suspend fun searchRoutes(
        @Query("place") place: String,
        @Query("radius_km") radiusKm: Int,
        @Query("limit") limit: Int = 100,
    ): RouteSearchDto

    /** Creates a share. */
    @POST("api/shares/")
    suspend fun createShare(@Body share: ShareCreateDto): ShareDto

    /** Stats report for a period, offset and time zone. */
    @GET("api/stats")
    suspend fun statsReport(
        @Query("period") period: String,
        @Query("offset") offset: Int,
        @Query("tz") tz: String,
    ): StatsReportDto

    /** Uploads the own avatar. */
    @Multipart
    @PUT("api/account/avatar")
    suspend fun setAvatar(@Part file: MultipartBody.Part): AccountAvatarDto

    /** Removes the own avatar. */
    @DELETE("api/account/avatar")
    suspend fun deleteAvatar(): AccountAvatarDto
}
