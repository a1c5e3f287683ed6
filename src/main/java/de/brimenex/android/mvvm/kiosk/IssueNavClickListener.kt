/*
 * Moves the kiosk view pager one issue forward or back with a smooth scroll when a navigation
 * button is clicked, and asks the view model for the target position.
 */
package de.brimenex.android.mvvm.kiosk

import android.view.View
import de.brimenex.android.GA

class IssueNavClickListener(private val mode: Int, private val fragment: KioskFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        // A mode of 1 steps forward; any other mode steps back.
        if (mode == 1) {
            GA.legacyTrackEvent("Kiosk Ausgabe vor", "Kiosk", "Button")
            fragment.binding.kioskMainViewPager.setCurrentItem(fragment.getViewModel().getNextPosition(fragment.binding.kioskMainViewPager.currentItem), true);
        } else {
            GA.legacyTrackEvent("Kiosk ausgabe zurück", "Kiosk", "Button")
            fragment.binding.kioskMainViewPager.setCurrentItem(fragment.getViewModel().getPreviousPosition(fragment.binding.kioskMainViewPager.currentItem), true);
        }
    }
}
