/*
 * Keeps a username and id and, when invoked, requests their comments through the given social API.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.api.SocialApi

internal class LoadSocialComments(
    private val api: SocialApi,
    private val username: String,
    private val id: Long,
) {
    suspend operator fun invoke() = api.comments(username, id)
}
