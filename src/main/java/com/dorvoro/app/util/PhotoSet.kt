package com.dorvoro.app.util

import com.dorvoro.app.ui.BrowseBox

/**
 * The view-adaptive photo-set algorithm, pure so it is unit-testable off
 * Android. "Everything in view, capped": at most [IN_VIEW_MAX] photographs,
 * chosen newest-first with an id tiebreak from those inside the browse box.
 */
object PhotoSet {

    const val IN_VIEW_MAX = 40

    /** Maximum caption length. */
    const val CAPTION_MAX = 500

    /**
     * Landing index for a selection after the item at [removedAt] is removed;
     * -1 when nothing is left.
     */
    fun indexAfterRemoval(sizeBefore: Int, removedAt: Int): Int =
        if (sizeBefore - 1 <= 0) -1 else removedAt.coerceIn(0, sizeBefore - 2)

    /** Trimmed, length-capped caption; null when missing or blank. */
    fun caption(raw: String?): String? = raw?.trim()?.take(CAPTION_MAX)?.ifEmpty { null }

    /**
     * Shown holds at most limit items. Total counts every photo in the box before the cap.
     */
    data class InView<T>(val shown: List<T>, val total: Int)

    fun <T> inView(
        photos: List<T>,
        box: BrowseBox?,
        limit: Int = IN_VIEW_MAX,
        latOf: (T) -> Double,
        lngOf: (T) -> Double,
        takenAtOf: (T) -> String?,
        idOf: (T) -> Long,
    ): InView<T> {
        /**
         * No box yields nothing, with total 0.
         */
        if (box == null) return InView(emptyList(), 0)
        val inBox = photos.filter { box.contains(latOf(it), lngOf(it)) }
        /**
         * Timestamps compare as plain strings. A null sorts as "", after every dated photo. Ties
         * go to the higher id first.
         */
        val ordered = inBox.sortedWith(
            compareByDescending<T> { takenAtOf(it) ?: "" }.thenByDescending(idOf),
        )
        /**
         * A negative limit shows nothing.
         */
        return InView(ordered.take(limit.coerceAtLeast(0)), inBox.size)
    }
}
