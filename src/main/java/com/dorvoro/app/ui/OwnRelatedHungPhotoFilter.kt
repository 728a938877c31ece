/*
 * Adapts the activity's hungPhoto check into a predicate over Related.Row values.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.util.Related

class OwnRelatedHungPhotoFilter(
    private val activity: PoiPageActivity,
) : (Related.Row) -> Boolean {
    override fun invoke(row: Related.Row): Boolean = activity.hungPhoto(row)
}
