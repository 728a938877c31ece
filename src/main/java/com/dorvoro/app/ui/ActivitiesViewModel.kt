package com.dorvoro.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorvoro.app.database.ActivitySummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The activity list: the cached activities, the query the screen writes, and the catalog built
 * from the two.
 */
class ActivitiesViewModel(application: Application) : AndroidViewModel(application) {

    /** Search text, filters and sort; the screen, the chips and the filter sheet write here. */
    val query = MutableStateFlow(ActivityQuery())

    /** Every listed activity cached on the phone, kept for [preview]. */
    private val activities: StateFlow<List<ActivitySummary>> =
        application.repository().observeActivityList()
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The catalog, rebuilt off the main thread whenever the activities or the query change. */
    val result: StateFlow<ActivityCatalogResult?> =
        combine(activities, query, ActivityCatalog::build)
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** The catalog a draft query would give, for the filter sheet's count; runs on the caller's thread. */
    fun preview(draft: ActivityQuery): ActivityCatalogResult = ActivityCatalog.build(activities.value, draft)

    /** Pulls the library down from the server; a failure leaves the cached list as it is. */
    fun refresh() {
        viewModelScope.launch {
            runCatching { getApplication<Application>().repository().refresh(getApplication()) }
        }
    }
}
