/*
 * When invoked, passes the stored username, kind and id, in that order, to the shared content's
 * related lookup.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.data.SharedContent

internal class LoadRelatedDto(
    private val content: SharedContent,
    private val username: String,
    private val kind: String,
    private val id: Long,
) {
    suspend operator fun invoke() = content.related(username, kind, id)
}
