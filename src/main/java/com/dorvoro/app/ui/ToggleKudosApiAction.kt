/*
 * Only returns the social API client for the given context; it toggles nothing itself.
 */
package com.dorvoro.app.ui

import android.content.Context

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.SocialApi

internal class ToggleKudosApiAction(
    private val context: Context,
) {
    suspend operator fun invoke(): SocialApi = ApiClient.social(context)
}
