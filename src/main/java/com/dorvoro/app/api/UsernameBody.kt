/*
 * Serializable body holding one username string for kotlinx.serialization encoding and decoding.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class UsernameBody(val username: String)
