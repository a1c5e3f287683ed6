/*
 * On click, stores the pager's current item as the selected position, then opens the regions
 * dialog for the selected group, passing the KIOSK open-location constant as a string; no dialog
 * opens while no group is set.
 */
package de.brimenex.android.mvvm.kiosk

import android.view.View
import com.obnomex.p4p.model.PdfGroup
import de.brimenex.android.tracking.GA_CONSTS

internal class RegionsButtonClickListener(private val fragment: KioskFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.getViewModel().setSelectedPosition(fragment.binding.kioskMainViewPager.currentItem)
        fragment.getViewModel().getSelectedGroup().getValue()?.let { selectedGroup: PdfGroup ->
            fragment.getMainActivity()?.showRegionsDialogFragment(selectedGroup.groupId, GA_CONSTS.REGION_OPEN_LOCATIONS.KIOSK.toString())
        }
    }
}
