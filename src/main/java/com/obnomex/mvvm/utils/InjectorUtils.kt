package com.obnomex.mvvm.utils

import androidx.fragment.app.FragmentActivity
import de.brimenex.android.mvvm.kiosk.KioskViewModelFactory
import de.brimenex.android.mvvm.repositories.KioskRepository

/**
 * Builds the view model factories with their repositories.
 */
object InjectorUtils {

    /**
     * The kiosk view model is shared by the activity, so its saved state belongs to the activity.
     */
    fun provideKioskViewModelFactory(activity: FragmentActivity): KioskViewModelFactory {
        // Builds a new factory on each call; only the repository comes from
        // KioskRepository.getInstance.
        return KioskViewModelFactory(KioskRepository.getInstance(), activity)
    }
}
