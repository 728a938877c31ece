/*
 * Invoking it suspends while the shared content fetches the route for the bound username and id.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.data.SharedContent

internal class LoadRouteResult(
    private val content: SharedContent,
    private val username: String,
    private val id: Long,
) {
    suspend operator fun invoke() = content.route(username, id)
}
