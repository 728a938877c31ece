/*
 * Returns the host activity's ViewModelStore; requireActivity throws when the fragment is not
 * attached.
 */
package com.dorvoro.app.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelsStoreProducer(
    private val fragment: Fragment
) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
