package com.dorvoro.app.ui

import com.dorvoro.app.R
import com.dorvoro.app.api.ReportReason
import com.dorvoro.app.data.FailureKind
import com.dorvoro.app.data.SocialFailure

/**
 * Plain-language copy for reporting.
 */
object ReportText {

  /**
   * Exhaustive over ReportReason, so a new reason won't compile until it gets a label.
   */
  fun label(reason: ReportReason): Int = when (reason) {
    ReportReason.SPAM -> R.string.report_reason_spam
    ReportReason.HARASSMENT -> R.string.report_reason_harassment
    ReportReason.INAPPROPRIATE -> R.string.report_reason_inappropriate
    ReportReason.PRIVACY -> R.string.report_reason_privacy
    ReportReason.OTHER -> R.string.report_reason_other
  }

  /**
   * The specific message for a report that was refused, or null to fall back to [FailureText].
   */
  fun refusal(failure: SocialFailure): Int? = when (failure.kind) {
    // NOT_FOUND is also the kind closesSheet dismisses on; keep both in step.
    FailureKind.NOT_FOUND -> R.string.report_unavailable
    FailureKind.TOO_MANY -> R.string.report_too_many
    else -> null
  }

  /** Whether this refusal means the sheet has nothing left to do. */
  fun closesSheet(failure: SocialFailure): Boolean = failure.kind == FailureKind.NOT_FOUND
}
