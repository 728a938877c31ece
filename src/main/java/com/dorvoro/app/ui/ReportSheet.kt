/*
 * Shows a bottom sheet where the user picks one report reason, adds an optional note and sends a
 * report about an item or a user. show or showProfile packs kind, id, username and subtitle into
 * the arguments. onViewCreated adds one radio button per reason, and send rebuilds those arguments
 * into a ReportForm that it posts from lifecycleScope. On success or a not-found failure the sheet
 * closes itself; on other failures it shows a message and enables Send again.
 */
package com.dorvoro.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorvoro.app.R
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.ReportForm
import com.dorvoro.app.api.ReportReason
import com.dorvoro.app.data.SocialResult
import com.dorvoro.app.data.social
import com.dorvoro.app.databinding.SheetReportBinding
import kotlinx.coroutines.launch

/**
 * "Report it" bottom sheet. Callers just [show] it; it resolves the social API itself and
 * dismisses itself on success.
 */
class ReportSheet : BottomSheetDialogFragment() {

  internal var _binding: SheetReportBinding? = null
  private val binding get() = _binding!!

  /**
   * Keys are generated view ids, so a checked id with no entry, such as -1 when nothing is
   * checked, makes chosen return null.
   */
  private val reasonOfButton = mutableMapOf<Int, ReportReason>()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    _binding = SheetReportBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val subtitle = requireArguments().getString(ARG_SUBTITLE)
    binding.reportSubtitle.text = subtitle.orEmpty()
    binding.reportSubtitle.visibility = if (subtitle.isNullOrBlank()) View.GONE else View.VISIBLE

    for (reason in ReportReason.entries) {
      val radio = RadioButton(requireContext()).apply {
        // Each button needs its own id so the RadioGroup can track which one is checked and chosen
        // can look it up.
        id = View.generateViewId()
        setText(ReportText.label(reason))
        setTextColor(requireContext().getColor(R.color.text))
        textSize = 15f
      }
      reasonOfButton[radio.id] = reason
      binding.reportReasons.addView(radio)
    }

    // Send is enabled only while a reason is picked.
    binding.reportReasons.setOnCheckedChangeListener { _, _ ->
      binding.reportSend.isEnabled = chosen() != null
    }

    binding.reportSend.setOnClickListener { send() }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Cleared so the view tree can be released; after this, binding would throw, which is why the
    // failure path in send uses _binding?.
    _binding = null
  }

  private fun chosen(): ReportReason? = reasonOfButton[binding.reportReasons.checkedRadioButtonId]

  private fun send() {
    val reason = chosen() ?: return
    val args = requireArguments()
    // showProfile stores NO_ID, which takeIf turns into a null id; both show paths set ARG_KIND,
    // which the !! relies on.
    val form = ReportForm.body(
      kind = args.getString(ARG_KIND)!!,
      id = args.getLong(ARG_ID, NO_ID).takeIf { it != NO_ID },
      username = args.getString(ARG_USERNAME),
      reason = reason,
      note = binding.reportNote.text?.toString(),
    )
    // Disabled before the request so repeated taps cannot send twice; it is enabled again only on
    // a failure that leaves the sheet open.
    binding.reportSend.isEnabled = false

    // The application context is captured because the sheet may be dismissed before the coroutine
    // resumes, and the toasts still need a context.
    val app = requireContext().applicationContext
    lifecycleScope.launch {
      when (val result = social { ApiClient.social(app).report(form) }) {
        is SocialResult.Ok -> {
          Toast.makeText(app, R.string.report_sent, Toast.LENGTH_LONG).show()
          dismissAllowingStateLoss()
        }
        is SocialResult.Failed -> {
          // The message is the report-specific string from ReportText.refusal if there is one,
          // then the server's message when FailureText allows it, then FailureText's string
          // resource; TOO_MANY, for example, yields report_too_many.
          val message = ReportText.refusal(result.failure)
            ?.let(app::getString)
            ?: if (FailureText.usesServerMessage(result.failure)) result.failure.message
            else app.getString(FailureText.resFor(result.failure))
          Toast.makeText(app, message.orEmpty(), Toast.LENGTH_LONG).show()
          // Not found: there's nothing left to report, so close rather than leave a dead Send.
          if (ReportText.closesSheet(result.failure)) dismissAllowingStateLoss()
          else _binding?.reportSend?.isEnabled = true
        }
      }
    }
  }

  companion object {
    const val TAG = "ReportSheet"

    private const val ARG_KIND = "kind"
    private const val ARG_ID = "id"
    private const val ARG_USERNAME = "username"
    private const val ARG_SUBTITLE = "subtitle"
    /**
     * A Bundle cannot hold a null Long, so this value stands for "no id" and send maps it back to
     * null.
     */
    private const val NO_ID = -1L

    /**
     * Report an item of the given [kind] by [id].
     *
     * [subtitle] is optional context shown under the title.
     */
    fun show(
      manager: FragmentManager,
      kind: String,
      id: Long,
      subtitle: String? = null,
    ) = open(manager, bundleOf(ARG_KIND to kind, ARG_ID to id, ARG_SUBTITLE to subtitle))

    /** Report a user by username. */
    fun showProfile(
      manager: FragmentManager,
      username: String,
      subtitle: String? = null,
    ) = open(
      manager,
      bundleOf(ARG_KIND to "user", ARG_ID to NO_ID, ARG_USERNAME to username, ARG_SUBTITLE to subtitle),
    )

    private fun open(manager: FragmentManager, args: Bundle) {
      if (manager.findFragmentByTag(TAG) != null) return // already open; don't stack sheets
      ReportSheet().apply { arguments = args }.show(manager, TAG)
    }
  }
}
