package com.dorvoro.app.ui

import android.content.DialogInterface

/** Button listener for [MapFragment.askWhereThisWasTaken] that answers
 *  with no POI. */
internal class NullAnswerClickListener(private val answer: (Long?) -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Answers null whichever button index was clicked.
        answer(null)
    }
}
