/*
 * Chooses CreationExtras for a ViewModel, trying the caller's producer first, then the owner's
 * defaults, then empty extras.
 */
package com.dorvoro.app.ui

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

import kotlin.Lazy

class ViewModelsExtrasProducer(
    private val extrasProducer: Function0<CreationExtras?>?,
    private val ownerLazy: Lazy<ViewModelStoreOwner>
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        val producer = extrasProducer
        if (producer != null) {
            val producerExtras = producer.invoke()
            // A producer that returns null falls through to the owner rather than ending the
            // lookup.
            if (producerExtras != null) {
                return producerExtras
            }
        }

        // The owner lazy is read only when the producer gives nothing.
        val owner = ownerLazy.value
        return if (owner is HasDefaultViewModelProviderFactory) {
            owner.defaultViewModelCreationExtras
        } else {
            // An owner without a default factory has no extras to offer.
            CreationExtras.Empty
        }
    }
}
