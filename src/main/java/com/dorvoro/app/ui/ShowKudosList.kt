/*
 * Requests kudos for the bound username, segment and id, getting the social client from ApiClient
 * with the host activity on each call instead of holding one.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.api.ApiClient

internal class ShowKudosList(
    private val activity: SharedItemActivity,
    private val username: String,
    private val segment: String,
    private val id: Long,
) {
    suspend operator fun invoke() = ApiClient.social(activity).kudos(username, segment, id)
}
