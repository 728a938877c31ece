/*
 * Holds serializable per-category shared-item counts, each defaulting to zero when absent.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

/** Per-category counts of shared items. */
@Serializable
data class SharedCountsDto(
  val activities: Int = 0,
  val routes: Int = 0,
  val photos: Int = 0,
  val pois: Int = 0,
) {
  /**
   * Has no backing field, so it is recomputed per read and not serialized; 2+1+0+3 gives 6.
   */
  val total: Int get() = activities + routes + photos + pois
}
