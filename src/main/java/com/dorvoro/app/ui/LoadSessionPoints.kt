/*
 * Loads the stored track points of one session by its id, through the track point DAO of the
 * application's database.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.database.TrackPoint

class LoadSessionPoints(private val app: DorvoroApplication, private val sessionId: Long) {

    suspend fun invoke(): List<TrackPoint> {
        return app.database.trackPointDao().getSession(sessionId)
    }
}
