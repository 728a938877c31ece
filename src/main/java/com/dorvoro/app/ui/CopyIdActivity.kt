/*
 * Holds a username and id; invoking it asks the shared content for that activity.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.data.SharedContent

internal class CopyIdActivity(
    private val content: SharedContent,
    private val username: String,
    private val id: Long,
) {
    suspend operator fun invoke() = content.activity(username, id)
}
