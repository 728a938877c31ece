/*
 * Answers null when the dialog is dismissed, unless the shared flag shows another step has taken
 * over answering.
 */
package com.dorvoro.app.ui

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

internal class HandoverDismissListener(
    private val handingOver: Ref.BooleanRef,
    private val answer: (Long?) -> Unit,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        if (!handingOver.element) answer(null)
    }
}
