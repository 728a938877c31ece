/*
 * Serializable calendar payload whose optional range and day list take defaults when absent.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class StatsCalendarDto(
  val start: String? = null,
  val end: String? = null,
  val days: List<StatsCalendarDayDto> = emptyList(),
)
