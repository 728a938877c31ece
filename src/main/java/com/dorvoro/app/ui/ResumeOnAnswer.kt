package com.dorvoro.app.ui

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** Bridges the dialog's `answer: (Long?) -> Unit` callback onto a
 *  [CancellableContinuation], resuming only if the continuation is still
 *  active. */
internal class ResumeOnAnswer(
    private val cont: CancellableContinuation<Long?>,
) : (Long?) -> Unit {
    override fun invoke(id: Long?) {
        // A cancelled or already resumed continuation is skipped, so a second answer does not
        // throw.
        if (cont.isActive) cont.resume(id)
    }
}
