/*
 * Loads the notification rows by calling the activity's notificationRows.
 */
package com.dorvoro.app.ui

internal suspend fun FriendsActivity.showNotificationRows() = notificationRows()
