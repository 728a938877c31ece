package com.dorvoro.app.data

import com.dorvoro.app.api.FeedEntryDto
import com.dorvoro.app.api.FeedPageDto

/**
 * Pages the feed by its cursor and keeps the merged entry list: [refresh] starts over,
 * [loadMore] appends the next page, and an entry whose key is already loaded is dropped.
 */
class FeedPager(
    private val fetch: suspend (cursor: String?) -> FeedPageDto,
) {
    private var cursor: String? = null
    /**
     * cursor is null both before the first load and after the last page; started tells the two
     * apart.
     */
    private var started = false

    /** False once the last page has been loaded. */
    val hasMore: Boolean get() = !started || cursor != null

    var entries: List<FeedEntryDto> = emptyList()
        private set

    suspend fun refresh(): SocialResult<List<FeedEntryDto>> =
        when (val result = social { fetch(null) }) {
            is SocialResult.Ok -> {
                started = true
                entries = result.value.items
                cursor = result.value.next
                SocialResult.Ok(entries)
            }
            is SocialResult.Failed -> result
        }

    suspend fun loadMore(): SocialResult<List<FeedEntryDto>> {
        // Before any successful load, this fetches the first page instead of appending.
        if (!started) return refresh()
        // Past the last page there is no fetch, and the current entries come back.
        val at = cursor ?: return SocialResult.Ok(entries)
        return when (val result = social { fetch(at) }) {
            is SocialResult.Ok -> {
                // Filters only against keys loaded earlier, so repeats within one new page are
                // kept.
                val seen = entries.mapTo(HashSet()) { it.key }
                entries = entries + result.value.items.filter { it.key !in seen }
                cursor = result.value.next
                SocialResult.Ok(entries)
            }
            is SocialResult.Failed -> result
        }
    }

    /** Replaces the entries with [key] by the result of [change]. */
    fun update(key: String, change: (FeedEntryDto) -> FeedEntryDto): List<FeedEntryDto> {
        entries = entries.map { if (it.key == key) change(it) else it }
        return entries
    }
}
