package com.dorvoro.app

import android.app.Application
import androidx.room.Room
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.data.RouteRepository
import com.dorvoro.app.database.AppDatabase
import com.dorvoro.app.push.Push
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class DorvoroApplication : Application() {

    /** Work that outlives a screen (uploads, saves); it resumes on the main thread for its toasts. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var openDatabase: AppDatabase? = null
    private var repository: RouteRepository? = null

    /** The current account's database, opened on first use from the file ServerConfig names. */
    val database: AppDatabase
        get() = synchronized(this) {
            openDatabase ?: Room.databaseBuilder(this, AppDatabase::class.java, ServerConfig.databaseFile(this))
                .build()
                .also { openDatabase = it }
        }

    val routeRepository: RouteRepository
        get() = synchronized(this) {
            repository ?: database.let {
                RouteRepository(it.routeCacheDao(), it.poiCacheDao(), it.activitySummaryDao(), it.photoCacheDao())
            }.also { repository = it }
        }

    /** Closes the database; the next use opens the file that is current then. */
    fun closeDatabase() = synchronized(this) {
        openDatabase?.close()
        openDatabase = null
        repository = null
    }

    override fun onCreate() {
        super.onCreate()
        Push.createChannels(this)
    }
}
