package de.brimenex.android.mvvm.repositories

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obnomex.events.EV
import com.obnomex.events.EvReceiver
import com.obnomex.p4p.model.PdfGroup
import de.brimenex.android.RHPApp
import de.brimenex.android.RegionsDialogFragment

/**
 * The kiosk's region groups as LiveData: the selected region (settings, onboarding) and the
 * temporary region picked in the kiosk's region dialog. App init, a region change and an app mode
 * change publish the selected region again, so the kiosk recomputes its issues from the current
 * catalogue; the temporary region follows the dialog's event. Only non-null groups are published.
 */
class KioskRepository private constructor() : EvReceiver {

    /**
     * LiveData keeps the last group, so an observer added later still gets it at once.
     */
    private val selectedGroupData = MutableLiveData<PdfGroup>()
    private val selectedTmpGroupData = MutableLiveData<PdfGroup>()

    val selectedGroup: LiveData<PdfGroup>
        get() = selectedGroupData

    val selectedTmpGroup: LiveData<PdfGroup>
        get() = selectedTmpGroupData

    init {
        // The event bus holds receivers weakly; the singleton keeps this one alive.
        EV.register("evAppInitDone", this)
        EV.register(RHPApp.EV_REGION_CHANGED, this)
        EV.register(RHPApp.EV_APPMODE_CHANGED, this)
        EV.register(RegionsDialogFragment.TEMP_REGION_CHANGED, this)

        // App init may already be done before this singleton exists. Publishing here keeps
        // observers from waiting for an event that has passed.
        publishSelectedGroup()
        val tmp = RHPApp.get().tmpRegion
        // Identity check: the temporary region is published only when it is a different object
        // from the selected group.
        if (tmp != null && tmp !== selectedGroupData.value) {
            publish(selectedTmpGroupData, tmp)
        }
    }

    private fun publishSelectedGroup() {
        RHPApp.get().selectedRegionPdfGroup?.let { publish(selectedGroupData, it) }
    }

    /**
     * Events arrive on the main thread; anything else posts.
     */
    private fun publish(target: MutableLiveData<PdfGroup>, group: PdfGroup) {
        // setValue is allowed only on the main thread. postValue delivers later, on the main
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            target.value = group
        } else {
            target.postValue(group)
        }
    }

    override fun uiEvent(name: String, data: Any?): Boolean {
        when (name) {
            "evAppInitDone", RHPApp.EV_REGION_CHANGED, RHPApp.EV_APPMODE_CHANGED -> publishSelectedGroup()
            RegionsDialogFragment.TEMP_REGION_CHANGED -> {
                // An unknown group id falls back to the selected region.
                val id = data as? Int
                val group = id?.let { RHPApp.get().state?.pdfPlaces?.findGroupById(it) }
                        ?: RHPApp.get().selectedRegionPdfGroup
                // If neither group is found, nothing is published and observers keep the previous
                // value.
                group?.let { publish(selectedTmpGroupData, it) }
            }
        }
        // True for every event, handled or not.
        return true
    }

    companion object {
        @Volatile
        private var instance: KioskRepository? = null

        @JvmStatic
        fun getInstance(): KioskRepository {
            // Double-checked locking on the @Volatile field. The constructor registers with the
            // event bus, so only one instance ever registers.
            return instance ?: synchronized(this) {
                instance ?: KioskRepository().also { instance = it }
            }
        }
    }
}
