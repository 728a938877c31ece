package com.dorvoro.app.data

import com.dorvoro.app.api.StatsReportDto

/** Outcome of a stats fetch. */
sealed interface StatsResult {
    /**
     * A report ready to render. [fetchedAt] is non-null only for offline
     * fallbacks; a fresh response is implicitly "now".
     */
    data class Report(
        val report: StatsReportDto,
        val fetchedAt: Long? = null,
    ) : StatsResult

    /** No report could be produced: no network and nothing cached for this period. */
    data object Unavailable : StatsResult
}
