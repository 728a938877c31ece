/*
 * Declares the Retrofit interface for the social side of the server. It covers friends, friend
 * requests, blocks, invites, reports, notifications and push devices, friend map layers and feed
 * switches. It also covers each friend's shared routes, activities, places and photos, with their
 * comments, kudos and related items. Retrofit builds the implementation, joining each relative
 * path to the client's base URL and URL-encoding every @Path and @Query value. Each method is a
 * suspend function that decodes the JSON reply into the named DTO, and a non-2xx reply is thrown
 * as an exception unless the method returns a Response wrapper. Shared lists page by limit and
 * offset, while the feed pages by an opaque cursor.
 */
package com.dorvoro.app.api

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

// ---------------- Identity/social ----------------

interface SocialApi {
    /**
     * The username is escaped as one path segment, so a value containing a slash or space cannot
     * change which route is called.
     */
    @GET("api/profiles/{username}")
    suspend fun profile(@Path("username") username: String): ProfileDto

    @GET("api/friends")
    suspend fun friends(): List<FriendDto>

    @GET("api/friends/search")
    suspend fun search(@Query("q") query: String): List<SearchHitDto>

    @GET("api/friends/requests")
    suspend fun requests(): RequestsDto

    /**
     * sendRequest and block carry the username in a JSON body rather than in the path, and both
     * answer with a RequestResultDto.
     */
    @POST("api/friends/requests")
    suspend fun sendRequest(@Body body: UsernameBody): RequestResultDto

    @POST("api/friends/requests/{username}/accept")
    suspend fun accept(@Path("username") username: String): RequestResultDto

    /**
     * This declares no return value, so a 2xx status is the whole result and any error status is
     * thrown; callers learn of failure only by catching. The same holds for cancel, unfriend,
     * unblock, revokeInvite and deleteComment.
     */
    @POST("api/friends/requests/{username}/decline")
    suspend fun decline(@Path("username") username: String)

    @DELETE("api/friends/requests/{username}")
    suspend fun cancel(@Path("username") username: String)

    @POST("api/friends/requests/invite")
    suspend fun redeemInvite(@Body body: InviteBody): InviteResultDto

    @DELETE("api/friends/{username}")
    suspend fun unfriend(@Path("username") username: String)

    @GET("api/friends/blocks")
    suspend fun blocks(): List<BlockDto>

    @POST("api/friends/blocks")
    suspend fun block(@Body body: UsernameBody): RequestResultDto

    @DELETE("api/friends/blocks/{username}")
    suspend fun unblock(@Path("username") username: String)

    /**
     * The trailing slash is part of the path and is sent as written, for both listing and creating
     * invites.
     */
    @GET("api/invites/")
    suspend fun invites(): List<InviteDto>

    @POST("api/invites/")
    suspend fun createInvite(@Body body: CreateInviteBody): InviteDto

    @DELETE("api/invites/{id}")
    suspend fun revokeInvite(@Path("id") id: Long)

    @POST("api/reports")
    suspend fun report(@Body body: ReportBody): ReportDto

    @POST("api/auth/verify/resend")
    suspend fun resendVerification(): ResendDto

    @GET("api/notifications")
    suspend fun notifications(): NotificationsDto

    @POST("api/notifications/read")
    suspend fun markRead(@Body body: MarkReadBody): UnreadDto

    /**
     * Because this returns Response<Unit>, a non-2xx reply does not throw and the caller must
     * check isSuccessful itself. unregisterPushDevice works the same way: it is a POST with the
     * same body to its own path, not a DELETE.
     */
    @POST("api/notifications/devices")
    suspend fun registerPushDevice(@Body body: PushDeviceBody): Response<Unit>

    @POST("api/notifications/devices/unregister")
    suspend fun unregisterPushDevice(@Body body: PushDeviceBody): Response<Unit>

    /**
     * bbox and types each travel as one pre-formatted string, so the caller fixes their layout;
     * zoom goes as a plain integer.
     */
    @GET("api/map/friends")
    suspend fun friendsLayer(
        @Query("bbox") bbox: String,
        @Query("zoom") zoom: Int,
        @Query("types") types: String,
    ): FriendsLayerDto

    @GET("api/feed/preferences")
    suspend fun feedSwitches(): FeedSwitchesDto

    /**
     * The whole switch set is replaced with PUT and a FeedSwitchesDto comes back; the map layer
     * switches below follow the same pattern.
     */
    @PUT("api/feed/preferences")
    suspend fun setFeedSwitches(@Body body: FeedSwitchesDto): FeedSwitchesDto

    @GET("api/map/friends/layers")
    suspend fun friendsLayerSwitches(): LayerSwitchesDto

    @PUT("api/map/friends/layers")
    suspend fun setFriendsLayerSwitches(@Body body: LayerSwitchesDto): LayerSwitchesDto

    /**
     * When q is null, Retrofit leaves the parameter out of the URL entirely rather than sending it
     * empty.
     */
    @GET("api/map/friends/routes")
    suspend fun friendsRoutes(@Query("q") q: String? = null): List<FriendRouteDto>

    // A friend's shared route (GET /api/profiles/{u}/routes/{id}).
    @GET("api/profiles/{username}/routes/{id}")
    suspend fun sharedRoute(
        @Path("username") username: String,
        @Path("id") id: Long,
    ): SharedRouteDetailDto

    // A friend's route as a GPX download. Streamed so the body is not buffered
    // in memory whole.
    @GET("api/profiles/{username}/routes/{id}/gpx")
    @Streaming
    suspend fun routeGpx(
        @Path("username") username: String,
        @Path("id") id: Long,
    ): ResponseBody

    /**
     * By default this asks for the first page of SharedPage.SIZE items at offset 0; callers get
     * later pages by raising offset. Photos, routes and activities page the same way.
     */
    @GET("api/profiles/{username}/pois")
    suspend fun sharedPois(
        @Path("username") username: String,
        @Query("limit") limit: Int = SharedPage.SIZE,
        @Query("offset") offset: Int = 0,
    ): SharedPoisDto

    /**
     * activityId and poiId are each sent only when non-null, so passing neither asks for the
     * friend's photos with neither filter.
     */
    @GET("api/profiles/{username}/photos")
    suspend fun sharedPhotos(
        @Path("username") username: String,
        @Query("activity_id") activityId: Long? = null,
        @Query("poi_id") poiId: Long? = null,
        @Query("limit") limit: Int = SharedPage.SIZE,
        @Query("offset") offset: Int = 0,
    ): SharedPhotosDto

    @GET("api/profiles/{username}/routes")
    suspend fun sharedRoutes(
        @Path("username") username: String,
        @Query("limit") limit: Int = SharedPage.SIZE,
        @Query("offset") offset: Int = 0,
    ): SharedRoutesDto

    @GET("api/profiles/{username}/activities")
    suspend fun sharedActivities(
        @Path("username") username: String,
        @Query("limit") limit: Int = SharedPage.SIZE,
        @Query("offset") offset: Int = 0,
    ): SharedActivitiesDto

    // A friend's activity summary (GET /api/profiles/{u}/activities/{id}).
    @GET("api/profiles/{username}/activities/{id}")
    suspend fun sharedActivity(
        @Path("username") username: String,
        @Path("id") id: Long,
    ): SharedActivityDetailDto

    // Copy a friend's activity to my own library.
    @POST("api/profiles/{username}/activities/{id}/copy")
    suspend fun copyActivity(
        @Path("username") username: String,
        @Path("id") id: Long,
    ): CopiedRouteDto

    // Copy a friend's route to my own library.
    @POST("api/profiles/{username}/routes/{id}/copy")
    suspend fun copyRoute(
        @Path("username") username: String,
        @Path("id") id: Long,
    ): CopiedRouteDto

    /**
     * Comments live under activities only; id is the activity's, and edit and delete add the
     * comment's own id as cid.
     */
    @GET("api/profiles/{username}/activities/{id}/comments")
    suspend fun comments(
        @Path("username") username: String,
        @Path("id") id: Long,
    ): CommentsDto

    @POST("api/profiles/{username}/activities/{id}/comments")
    suspend fun addComment(
        @Path("username") username: String,
        @Path("id") id: Long,
        @Body body: CommentBody,
    ): CommentDto

    /**
     * The edit sends the same CommentBody shape that addComment uses for creation.
     */
    @PATCH("api/profiles/{username}/activities/{id}/comments/{cid}")
    suspend fun editComment(
        @Path("username") username: String,
        @Path("id") id: Long,
        @Path("cid") commentId: Long,
        @Body body: CommentBody,
    ): CommentDto

    @DELETE("api/profiles/{username}/activities/{id}/comments/{cid}")
    suspend fun deleteComment(
        @Path("username") username: String,
        @Path("id") id: Long,
        @Path("cid") commentId: Long,
    )

    /**
     * kind is a raw path segment between username and id, so the caller names the item type. For
     * example, giveKudos("user1", "activities", 7) sends PUT
     * api/profiles/user1/activities/7/kudos, and both give and take answer with a KudosStateDto.
     */
    @PUT("api/profiles/{username}/{kind}/{id}/kudos")
    suspend fun giveKudos(
        @Path("username") username: String,
        @Path("kind") kind: String,
        @Path("id") id: Long,
    ): KudosStateDto

    @DELETE("api/profiles/{username}/{kind}/{id}/kudos")
    suspend fun takeKudos(
        @Path("username") username: String,
        @Path("kind") kind: String,
        @Path("id") id: Long,
    ): KudosStateDto

    /**
     * This reads with GET on the same kind/id path used to give and take kudos, but decodes a
     * KudosListDto instead of the state.
     */
    @GET("api/profiles/{username}/{kind}/{id}/kudos")
    suspend fun kudos(
        @Path("username") username: String,
        @Path("kind") kind: String,
        @Path("id") id: Long,
    ): KudosListDto

    /**
     * This uses the same kind segment as kudos and sends limit=50 unless the caller passes another
     * value.
     */
    @GET("api/profiles/{username}/{kind}/{id}/related")
    suspend fun relatedOf(
        @Path("username") username: String,
        @Path("kind") kind: String,
        @Path("id") id: Long,
        @Query("limit") limit: Int = 50,
    ): RelatedDto

    // `cursor` null reads the first page.
    @GET("api/feed")
    suspend fun feed(
        @Query("limit") limit: Int = 20,
        @Query("cursor") cursor: String? = null,
    ): FeedPageDto
}
