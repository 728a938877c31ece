package com.dorvoro.app.ui

import android.content.res.ColorStateList
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.dorvoro.app.R

/**
 * Renders one chip row from a list of [Spec]s. When the labels match the last
 * rendered row (the [shown] signature), the existing chips are kept and only
 * rebound instead of being rebuilt.
 */
class CatalogChips(private val group: ChipGroup) {

    /** One entry in a rendered row. */
    sealed interface Spec {
        val label: String

        /** a selected value: tap opens it, the close icon removes it. */
        data class Active(
            override val label: String,
            val removeLabel: String,
            val onOpen: () -> Unit,
            val onRemove: () -> Unit,
        ) : Spec

        /** a reset entry: tap resets. */
        data class Reset(
            override val label: String,
            val onReset: () -> Unit,
        ) : Spec

        /** a plain tappable entry. */
        data class Action(
            override val label: String,
            val onClick: () -> Unit,
        ) : Spec
    }

    /**
     * Labels of the last built row. Only labels are compared, so changed callbacks or kinds alone
     * do not trigger a rebuild.
     */
    private var shown: List<String> = emptyList()

    /** Background of a freshly inflated row chip, restored for non-Active kinds. */
    private var defaultBackground: ColorStateList? = null

    fun render(specs: List<Spec>) {
        val signature = specs.map { it.label }
        if (signature == shown) {
            // Rebinding is still needed because the specs carry fresh callbacks.
            rebind(specs)            // same labels: keep the chips, rebind only
            return
        }
        shown = signature
        // Chips are added in spec order, so rebind can look up chip i by child index i.
        group.removeAllViews()
        val inflater = LayoutInflater.from(group.context)
        specs.forEach { spec ->
            val chip = inflater.inflate(R.layout.item_filter_chip, group, false) as Chip
            chip.text = spec.label
            defaultBackground = defaultBackground ?: chip.chipBackgroundColor
            group.addView(chip)
        }
        rebind(specs)
    }

    /** Re-wire click behavior in place, re-styling each chip for its spec kind. */
    private fun rebind(specs: List<Spec>) {
        val ctx = group.context
        specs.forEachIndexed { i, spec ->
            val chip = group.getChildAt(i) as? Chip ?: return@forEachIndexed
            // Clearing every listener first stops a chip whose kind changed from keeping a handler
            // from its previous kind.
            chip.setOnCheckedChangeListener(null)    // row chips are display, never toggles
            chip.setOnClickListener(null)
            chip.setOnCloseIconClickListener(null)
            when (spec) {
                is Spec.Active -> {
                    chip.isCheckable = false
                    chip.isCloseIconVisible = true
                    // Lets accessibility services announce the close icon with removeLabel.
                    chip.closeIconContentDescription = spec.removeLabel
                    chip.chipBackgroundColor = ColorStateList.valueOf(
                        ContextCompat.getColor(ctx, R.color.accent_soft))
                    chip.setTextColor(ContextCompat.getColor(ctx, R.color.brand_navy))
                    chip.closeIconTint = ColorStateList.valueOf(
                        ContextCompat.getColor(ctx, R.color.brand_navy))
                    chip.setOnClickListener { spec.onOpen() }
                    chip.setOnCloseIconClickListener { spec.onRemove() }
                }
                is Spec.Reset -> {
                    chip.isCheckable = false
                    chip.isCloseIconVisible = false
                    chip.setTextColor(ContextCompat.getColor(ctx, R.color.brand_navy))
                    chip.chipBackgroundColor = defaultBackground
                    chip.setOnClickListener { spec.onReset() }
                }
                is Spec.Action -> {
                    chip.isCheckable = false
                    chip.isCloseIconVisible = false
                    chip.setTextColor(ContextCompat.getColor(ctx, R.color.brand_navy))
                    chip.chipBackgroundColor = defaultBackground
                    chip.setOnClickListener { spec.onClick() }
                }
            }
        }
    }
}
