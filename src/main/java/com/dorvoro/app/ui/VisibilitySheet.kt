package com.dorvoro.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorvoro.app.R
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.api.Visibility

/**
 * "Who can see this" choice sheet: the options come from the shared wire
 * tier vocabulary ([Visibility]), filtered to what the account may
 * actually set.
 *
 * The chosen wire leaves through the Fragment Result API; callers match
 * on their `requestKey`.
 */
internal class VisibilitySheet : BottomSheetDialogFragment() {
    companion object {
        const val TAG = "VisibilitySheet"
        const val RESULT_CHOICE = "choice"

        /** Choice wire of the leading follow option. */
        const val FOLLOW = "follow"

        private const val ARG_KEY = "key"
        private const val ARG_TITLE = "title"
        private const val ARG_SUBTITLE = "subtitle"
        private const val ARG_CURRENT = "current"
        private const val ARG_DEFAULT = "default"
        private const val ARG_FOLLOW_LABEL = "follow_label"

        /**
         * @param requestKey the caller's unique listener key
         * @param current the wire currently on the row; the matching
         * option is checked, and [FOLLOW] checks the follow option.
         * @param visibility the account default, marked on its row
         * unless a follow option is shown.
         * @param followLabel non-zero adds a leading "follow" option
         * with this label.
         */
        fun of(
            requestKey: String,
            @StringRes title: Int,
            subtitle: String?,
            current: String?,
            visibility: Visibility?,
            @StringRes followLabel: Int = 0,
        ) = VisibilitySheet().apply {
            // All inputs live in the arguments, which the fragment manager restores on recreation.
            // The class therefore keeps its no-argument constructor.
            arguments =
                bundleOf(
                    ARG_KEY to requestKey,
                    ARG_TITLE to title,
                    ARG_SUBTITLE to subtitle,
                    ARG_CURRENT to current,
                    ARG_DEFAULT to visibility?.wire,
                    ARG_FOLLOW_LABEL to followLabel,
                )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.sheet_visibility, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        val args = requireArguments()
        view.findViewById<TextView>(R.id.sheet_visibility_title).setText(args.getInt(ARG_TITLE))
        val subtitleView = view.findViewById<TextView>(R.id.sheet_visibility_subtitle)
        subtitleView.text = args.getString(ARG_SUBTITLE).orEmpty()
        // A null or blank subtitle hides the line entirely.
        subtitleView.isVisible = !subtitleView.text.isNullOrBlank()

        val current = args.getString(ARG_CURRENT)
        val default = Visibility.fromWire(args.getString(ARG_DEFAULT))
        val options = view.findViewById<LinearLayout>(R.id.sheet_visibility_options)

        // `getInt` gives 0 for a missing key, which means no follow option, matching the default
        // of `of`.
        val followLabel = args.getInt(ARG_FOLLOW_LABEL)
        if (followLabel != 0) {
            // Added first so it leads the list. It is checked only when the current wire is
            // `FOLLOW`, and it is never marked as default.
            addOption(
                options,
                FOLLOW,
                getString(followLabel),
                getString(R.string.visibility_follow_desc),
                R.drawable.ic_routes,
                current == FOLLOW,
                isDefault = false,
            )
        }

        // The tiers come from the account status read when the view is created, in the order
        // `choicesFor` returns them.
        val status = ServerConfig.accountStatus(requireContext())
        Visibility.choicesFor(status).forEach { visibility ->
            addOption(
                options,
                visibility.wire,
                getString(AudienceUi.label(visibility)),
                getString(AudienceUi.description(visibility)),
                AudienceUi.icon(visibility),
                checked = current == visibility.wire,
                // Not marked when a follow option leads the list.
                isDefault = visibility == default && followLabel == 0,
            )
        }
        // Private-only accounts get a note explaining why the higher
        // tiers are missing.
        if (status.isPrivateOnly) {
            // Appended after all options, so it sits at the bottom of the list.
            options.addView(AudienceUi.needsConfirmedEmailNote(requireContext()))
        }
    }

    @Suppress("LongParameterList")
    private fun addOption(
        parent: LinearLayout,
        choice: String,
        label: String,
        description: String,
        @DrawableRes icon: Int,
        checked: Boolean,
        isDefault: Boolean,
    ) {
        val row =
            layoutInflater.inflate(R.layout.item_visibility_option, parent, false).apply {
                // When the current wire matches none of the shown options, no radio is checked.
                findViewById<RadioButton>(R.id.option_radio).isChecked = checked
                findViewById<ImageView>(R.id.option_icon).setImageResource(icon)
                findViewById<TextView>(R.id.option_label).text = label
                findViewById<TextView>(R.id.option_desc).text = description
                findViewById<View>(R.id.option_default).isVisible = isDefault
                // The whole row is the tap target, not only the radio.
                setOnClickListener {
                    // The result goes to the manager the sheet was shown on. The caller's listener
                    // must be registered there under the same key, or the pick is lost.
                    parentFragmentManager.setFragmentResult(
                        requireArguments().getString(ARG_KEY).orEmpty(),
                        bundleOf(RESULT_CHOICE to choice),
                    )
                    // Dismissing right after sending means each sheet delivers at most one pick.
                    dismiss()
                }
            }
        parent.addView(row)
    }
}
