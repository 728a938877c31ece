/*
 * Loads the request rows by calling the activity's requestRows.
 */
package com.dorvoro.app.ui

internal suspend fun FriendsActivity.showRequestRows() = requestRows()
