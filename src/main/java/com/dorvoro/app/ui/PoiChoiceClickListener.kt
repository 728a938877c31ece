/*
 * Forwards a dialog button click to the fragment's handler, together with the text field, point,
 * context, callbacks and shared hand-over flag captured at construction.
 */
package com.dorvoro.app.ui

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import kotlin.jvm.internal.Ref
import org.osmdroid.util.GeoPoint

/** Dialog button listener that hands the click and its captured state
 *  to [MapFragment.onPoiChoiceClick]. */
internal class PoiChoiceClickListener(
    private val text: EditText,
    private val fragment: MapFragment,
    private val onDone: () -> Unit,
    private val handingOver: Ref.BooleanRef,
    private val point: GeoPoint,
    private val context: Context,
    private val answer: (Long?) -> Unit,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // This listener only carries the state; any use of answer, onDone or the hand-over flag is
        // left to the fragment's handler.
        fragment.onPoiChoiceClick(
            text, onDone, handingOver, point, context, answer, dialog, which,
        )
    }
}
