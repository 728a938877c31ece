package com.dorvoro.app.api

import kotlinx.serialization.Serializable

/** The new report record's id. */
@Serializable
data class ReportDto(val id: Long)
