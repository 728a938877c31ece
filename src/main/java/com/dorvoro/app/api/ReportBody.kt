/*
 * Serializable report payload that requires targetKind and reason, while targetId, username and
 * note default to null and may be left out.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReportBody(
    @SerialName("target_kind") val targetKind: String,
    @SerialName("target_id") val targetId: Long? = null,
    val username: String? = null,
    val reason: String,
    val note: String? = null,
)
