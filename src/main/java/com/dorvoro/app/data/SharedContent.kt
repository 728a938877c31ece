package com.dorvoro.app.data

import com.dorvoro.app.api.RelatedDto
import com.dorvoro.app.api.SharedActivityDetailDto
import com.dorvoro.app.api.SharedActivityDto
import com.dorvoro.app.api.SharedPage
import com.dorvoro.app.api.SharedPhotoDto
import com.dorvoro.app.api.SharedPoiDto
import com.dorvoro.app.api.SharedRouteDetailDto
import com.dorvoro.app.api.SharedRouteDto
import com.dorvoro.app.api.SocialApi

/**
 * On-demand reads of a followed user's shared content.
 */
class SharedContent(private val api: SocialApi) {
  /** Shared activities. Walks the pages until they run dry. */
  suspend fun activities(username: String): List<SharedActivityDto> =
    allPages { offset -> api.sharedActivities(username, offset = offset).activities }

  /**
   * Shared routes, paged and capped like [activities].
   */
  suspend fun routes(username: String): List<SharedRouteDto> =
    allPages { offset -> api.sharedRoutes(username, offset = offset).routes }

  /**
   * Shared places, paged and capped like [activities].
   */
  suspend fun places(username: String): List<SharedPoiDto> =
    allPages { offset -> api.sharedPois(username, offset = offset).pois }

  /**
   * Shared photos, optionally narrowed to one activity or one place.
   */
  suspend fun photos(
    username: String,
    activityId: Long? = null,
    poiId: Long? = null,
  ): List<SharedPhotoDto> =
    allPages { offset ->
      api.sharedPhotos(username, activityId, poiId, offset = offset).photos
    }

  /**
   * The subset of [photos] a detail screen shows as the card header strip:
   * only the photos flagged `followsParent`.
   */
  suspend fun cardPhotos(
    username: String,
    activityId: Long? = null,
    poiId: Long? = null,
  ): List<SharedPhotoDto> = photos(username, activityId, poiId).filter { it.followsParent }

  /** One shared activity. */
  suspend fun activity(username: String, id: Long): SharedActivityDetailDto =
    api.sharedActivity(username, id)

  /** One shared route. */
  suspend fun route(username: String, id: Long): SharedRouteDetailDto = api.sharedRoute(username, id)

  /** Items related to one shared item of the same user. */
  suspend fun related(username: String, kind: String, id: Long): RelatedDto =
    api.relatedOf(username, kind, id)

  /**
   * Requests offsets 0, 100, 200 and so on, and treats a page shorter than 100 as the last. A
   * final page of exactly 100 costs one more request, which comes back empty. A service page size
   * under 100 would end the walk after the first page.
   */
  private suspend fun <T> allPages(page: suspend (offset: Int) -> List<T>): List<T> {
    val out = ArrayList<T>()
    repeat(MAX_PAGES) { i ->
      val got = page(i * SharedPage.SIZE)
      out.addAll(got)
      if (got.size < SharedPage.SIZE) return out
    }
    return out
  }

  companion object {
    /**
     * Anything past 20 pages is dropped with no error, so callers cannot tell a full list from a
     * capped one.
     */
    const val MAX_PAGES = 20 // at most 2000 items
  }

  /** The item buckets the service exposes, named for the Following sections. */
  enum class Kind { ACTIVITIES, ROUTES, PLACES, PHOTOS }
}
