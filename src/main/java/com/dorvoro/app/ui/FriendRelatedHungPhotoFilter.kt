/*
 * Lets the activity's hungPhoto check stand wherever a Related.Row predicate is expected.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.util.Related

// Function reference to PoiPageActivity.hungPhoto.
class FriendRelatedHungPhotoFilter(
    private val activity: PoiPageActivity,
) : (Related.Row) -> Boolean {
    override fun invoke(row: Related.Row): Boolean = activity.hungPhoto(row)
}
