/*
 * Wraps comment text as a one-field JSON object keyed "text".
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CommentBody(val text: String)
