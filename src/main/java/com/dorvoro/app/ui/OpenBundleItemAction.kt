/*
 * Opens the place page for one bundle item, starting from a routing seed and swapping in the
 * matching shared poi when one is found.
 */
package com.dorvoro.app.ui

import android.content.Context

import com.dorvoro.app.api.FeedBundleItemDto
import com.dorvoro.app.api.FeedEntryDto
import com.dorvoro.app.data.SocialResult
import com.dorvoro.app.data.social
import com.dorvoro.app.util.ItemRouting

internal class OpenBundleItemAction(
    private val entry: FeedEntryDto,
    private val item: FeedBundleItemDto,
    private val fragment: FeedFragment,
    private val context: Context,
) {

    suspend operator fun invoke() {
        val seed = ItemRouting.feedBundlePlace(entry, item)
        // A non-Ok result, or no item with the same id, keeps the seed as it is.
        val shared = (social(context.served(entry)) as? SocialResult.Ok)?.value
            ?.firstOrNull { it.id == item.id }
        val place = if (shared != null) seed.copy(poi = shared) else seed
        fragment.startActivity(PoiPageActivity.intent(context, place))
    }
}
