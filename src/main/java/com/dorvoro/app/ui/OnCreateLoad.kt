/*
 * Sends loading to either the route or the activity loader on the host screen, handing over the
 * shared content and the bound identifiers.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.data.SharedContent

internal class OnCreateLoad(
    private val isRoute: Boolean,
    private val activity: SharedItemActivity,
    private val content: SharedContent,
    private val username: String,
    private val name: String,
    private val id: Long,
) {
    suspend operator fun invoke() {
        // The flag is fixed at construction, so every call takes the same branch, and name reaches
        // either loader unchanged.
        if (isRoute) activity.loadRoute(content, username, name, id)
        else activity.loadActivity(content, username, name, id)
    }
}
