/*
 * Creates KioskFragmentViewModel instances for a saved-state owner and passes the shared
 * repository and the SavedStateHandle supplied by the framework into each one; the key and model
 * class are ignored, so every request yields this view model.
 */
package de.brimenex.android.mvvm.kiosk

import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import de.brimenex.android.mvvm.repositories.KioskRepository

class KioskViewModelFactory(private val kioskRepository: KioskRepository, owner: SavedStateRegistryOwner, defaultArgs: Bundle? = null) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {
    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
        return (KioskFragmentViewModel(kioskRepository, handle)) as T
    }

}
