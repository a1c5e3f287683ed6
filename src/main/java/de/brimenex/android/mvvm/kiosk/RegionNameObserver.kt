/*
 * Shows each emitted region group name as the text of the fragment's region button.
 */
package de.brimenex.android.mvvm.kiosk

import androidx.lifecycle.Observer

internal class RegionNameObserver(private val fragment: KioskFragment) :
    Observer<Any?> {
    override fun onChanged(regionName: Any?) {
        fragment.binding.kioskRegionBtn.text = regionName as String?
    }
}
