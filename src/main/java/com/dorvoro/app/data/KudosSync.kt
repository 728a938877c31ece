package com.dorvoro.app.data

import com.dorvoro.app.api.KudosStateDto

// Pending kudos states keyed by "kind:id"; the latest recorded state for a
// key wins until the queue is drained.
object KudosSync {
    private val pending = LinkedHashMap<String, KudosStateDto>()

    fun record(kind: String, id: Long, state: KudosStateDto) {
        // A later state for the same kind:id replaces the earlier one but keeps the key's original
        // position.
        synchronized(pending) { pending["$kind:$id"] = state }
    }

    /**
     * Returns a copy of every pending marker and empties the queue.
     */
    fun drain(): Map<String, KudosStateDto> = synchronized(pending) {
        // The copy and clear happen under one lock, so a record arriving meanwhile lands in the
        // next drain.
        val out = LinkedHashMap(pending)
        pending.clear()
        out
    }
}
