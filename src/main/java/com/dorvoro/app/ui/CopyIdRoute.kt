/*
 * Holds a username and id; invoking it asks the shared content for the matching route.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.data.SharedContent

internal class CopyIdRoute(
    private val content: SharedContent,
    private val username: String,
    private val id: Long,
) {
    suspend operator fun invoke() = content.route(username, id)
}
