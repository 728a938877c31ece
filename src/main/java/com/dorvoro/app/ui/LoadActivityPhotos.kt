/*
 * Stores a username and id so that a later call can request that item's photos from the shared
 * content.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.data.SharedContent

internal class LoadActivityPhotos(
    private val content: SharedContent,
    private val username: String,
    private val id: Long,
) {
    suspend operator fun invoke() = content.photos(username, id)
}
