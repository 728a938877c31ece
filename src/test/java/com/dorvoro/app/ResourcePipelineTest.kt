/*
 * Inflates a committed view binding under the app theme in a Robolectric run and checks it against
 * the built resources: plural and string lookups, the header's text colour and the theme's
 * colorPrimary.
 */
package com.dorvoro.app

import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import com.dorvoro.app.databinding.ItemBrowseHeaderBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The resources aapt built carry the committed R ids, and a committed binding inflates under the app theme. */
@RunWith(RobolectricTestRunner::class)
class ResourcePipelineTest {
    @Test
    fun committedBindingInflatesWithTheCommittedIds() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Dorvoro)
        val header = ItemBrowseHeaderBinding.inflate(LayoutInflater.from(context))
        // Quantity 3 picks the plural's non-one form. The check below reads the text back through
        // root, so it holds only while root is the same TextView as headerTitle.
        header.headerTitle.text = context.resources.getQuantityString(R.plurals.activities_count, 3, 3)

        assertEquals("3 activities", header.root.text.toString())
        assertEquals("1 activity", context.resources.getQuantityString(R.plurals.activities_count, 1, 1))
        assertEquals("Dorvoro", context.getString(R.string.app_name))
        assertEquals(context.getColor(R.color.text_muted), header.headerTitle.currentTextColor)
        val primary = TypedValue()
        // With resolveRefs true, resolveAttribute follows a colour reference down to its value, so
        // primary.data is the ARGB int compared with brand_navy.
        assertTrue(context.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, primary, true))
        assertEquals(context.getColor(R.color.brand_navy), primary.data)
    }
}
