/*
 * Forwards a dialog button click to the fragment's radio-choice handler, along with the text
 * field, radio button, chosen id, previous id and the done and cancel callbacks captured when
 * built.
 */
package com.dorvoro.app.ui

import android.content.DialogInterface
import android.widget.EditText
import android.widget.RadioButton

/** Dialog button listener that hands the click and its captured state
 *  to [MapFragment.onRadioChoiceClick]. */
internal class RadioChoiceClickListener(
    private val text: EditText,
    private val fragment: MapFragment,
    private val onDone: () -> Unit,
    private val id: Long,
    private val onCancel: () -> Unit,
    private val button: RadioButton,
    private val previousId: Long?,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // previousId may be null and reaches the handler unchanged.
        fragment.onRadioChoiceClick(
            text, onDone, id, onCancel, button, previousId, dialog, which,
        )
    }
}
