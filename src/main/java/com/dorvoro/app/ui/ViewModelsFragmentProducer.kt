/*
 * Returns the same Fragment it was built with on every call.
 */
package com.dorvoro.app.ui

import androidx.fragment.app.Fragment

class ViewModelsFragmentProducer(
    private val viewModelsFragment: Fragment
) : Function0<Fragment> {
    override fun invoke(): Fragment {
        return viewModelsFragment
    }
}
