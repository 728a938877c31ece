/*
 * Forwards the bound username, segment and id to the social API's kudos call whenever it is
 * invoked.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.api.SocialApi

internal class LoadSocialKudos(
    private val api: SocialApi,
    private val username: String,
    private val segment: String,
    private val id: Long,
) {
    suspend operator fun invoke() = api.kudos(username, segment, id)
}
