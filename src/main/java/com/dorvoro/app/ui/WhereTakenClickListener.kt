package com.dorvoro.app.ui

import android.content.DialogInterface
import com.dorvoro.app.database.CachedPoi
import kotlin.jvm.internal.Ref
import org.osmdroid.api.IGeoPoint
import org.osmdroid.util.GeoPoint

/** Item listener for [MapFragment.askWhereThisWasTaken]: the first
 *  entries are nearby POIs, the next one picks a point on the map, and
 *  any other creates a new POI at the map centre. */
internal class WhereTakenClickListener(
    private val nearby: List<CachedPoi>,
    private val answer: (Long?) -> Unit,
    private val handingOver: Ref.BooleanRef,
    private val fragment: MapFragment,
    private val centre: IGeoPoint,
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        when {
            // Indexes below nearby.size are POIs; with three POIs, 3 picks on the map and any
            // other index creates at the centre.
            which >= 0 && which < nearby.size ->
                answer(nearby[which].id)
            which == nearby.size -> {
                // Set before the next dialog opens, so a dismiss listener reading this Ref skips
                // its null answer.
                handingOver.element = true
                fragment.pickPointOnMap { pickPt ->
                    if (pickPt == null) answer(null)
                    else fragment.showAddPoiDialog(pickPt) { poi -> answer(poi?.id) }
                }
            }
            else -> {
                handingOver.element = true
                // A cancelled add dialog still answers, with null via poi?.id.
                fragment.showAddPoiDialog(GeoPoint(centre.latitude, centre.longitude)) { poi ->
                    answer(poi?.id)
                }
            }
        }
    }
}
