/*
 * Holds the edit dialog's inputs and the spot until a button is clicked, then forwards them, with
 * the dialog and the button id, to PoiPageActivity.handleDialogClick, which is called on the class
 * itself and does the actual work.
 */
package com.dorvoro.app.ui

import android.content.DialogInterface
import android.widget.EditText
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.dorvoro.app.database.CachedPoi

// Click handler for the edit dialog; passes the inputs on to
// PoiPageActivity.handleDialogClick.
class PoiEditClickListener(
    private val titleInput: EditText,
    private val categories: Array<String>,
    private val categoryKeys: Array<String>,
    private val categoryView: MaterialAutoCompleteTextView,
    private val activity: PoiPageActivity,
    private val poi: CachedPoi,
    private val descriptionInput: EditText,
) : DialogInterface.OnClickListener {

    /**
     * which is the button id Android passes in, such as DialogInterface.BUTTON_POSITIVE; this
     * listener does not check it and leaves that choice to handleDialogClick.
     */
    override fun onClick(dialog: DialogInterface, which: Int) =
        PoiPageActivity.handleDialogClick(
            titleInput,
            categories,
            categoryKeys,
            categoryView,
            activity,
            poi,
            descriptionInput,
            dialog,
            which,
        )
}
