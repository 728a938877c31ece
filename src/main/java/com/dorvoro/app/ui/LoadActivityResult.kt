/*
 * Binds a username and id up front and makes the same shared content activity lookup as
 * CopyIdActivity when invoked.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.data.SharedContent

internal class LoadActivityResult(
    private val content: SharedContent,
    private val username: String,
    private val id: Long,
) {
    suspend operator fun invoke() = content.activity(username, id)
}
