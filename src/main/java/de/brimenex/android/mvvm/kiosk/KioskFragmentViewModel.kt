/*
 * Derives the kiosk state from the repository's selected and temporary groups: the current group,
 * its formatted name, the pager's issue list and the pager position. Whichever of the two sources
 * emits last decides the group and its documents. Each new issue list resets the position to its
 * last index, and the navigation and date helpers read the list's current value.
 */
package de.brimenex.android.mvvm.kiosk

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import com.obnomex.p4p.model.PdfDocument
import com.obnomex.p4p.model.PdfGroup
import de.brimenex.android.RHPApp
import de.brimenex.android.mvvm.repositories.KioskRepository
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections

class KioskFragmentViewModel(private val kioskRepository: KioskRepository, state: SavedStateHandle) : ViewModel() {

    internal val currentGroup = MediatorLiveData<PdfGroup>().apply {
        addSource(kioskRepository.selectedGroup) {
            value = it
        }
        addSource(kioskRepository.selectedTmpGroup) {
            value = it
        }
    }
    private val selectedGroup = currentGroup.distinctUntilChanged()
    /**
     * Recomputes the display name only when the selected group changes.
     */
    private val selectedGroupName = selectedGroup.distinctUntilChanged().map {
        RHPApp.get().formatRegionGroupName(it.name)
    }
    internal val documents = MediatorLiveData<List<PdfDocument>>().apply {
        addSource(kioskRepository.selectedGroup) {
            value = filterDocumentsForGroupByCurrentAppMode(it)
        }
        addSource(kioskRepository.selectedTmpGroup) {
            value = filterDocumentsForGroupByCurrentAppMode(it)
        }
    }
    private val issues = documents.distinctUntilChanged()
    /**
     * Both sources point at the last index of the filtered list; an empty list gives -1, which
     * PositionObserver ignores.
     */
    internal val selectedPositionMediator = MediatorLiveData<Int>().apply {
         addSource(issues) {
            value = it.size-1
        }
        // Unlike issues, this source fires on every temporary group emission, so the position
        // resets even when the filtered list is unchanged.
        addSource(kioskRepository.selectedTmpGroup) {
            value = filterDocumentsForGroupByCurrentAppMode(it).size - 1
        }
    }
    private val selectedPosition = selectedPositionMediator
    private val dateFormat = SimpleDateFormat("EEEE, dd.MM.yyyy")

    /**
     * Example: 5 matching group documents plus 6 from the Sunday group give 11, which are sorted
     * with RELEASE_DATE_COMPARATOR, cut to the first 8 and reversed; a null group gives an empty
     * list.
     */
    private fun filterDocumentsForGroupByCurrentAppMode(group: PdfGroup?): MutableList<PdfDocument> {
        var docs: MutableList<PdfDocument>
        if (group == null) {
            docs = ArrayList<PdfDocument>()
        } else {
            docs = PdfDocument.filterByFileType(if (RHPApp.get().isSelectedAppModeHtml) "html" else "pdf", group.documents)

            val sundayKiosk = RHPApp.get().sundayGroup
            if (sundayKiosk != null) {
                docs.addAll(PdfDocument.filterByFileType(if (RHPApp.get().isSelectedAppModeHtml ) "html" else "pdf", sundayKiosk.documents))
            }


            Collections.sort<PdfDocument>(docs, PdfDocument.RELEASE_DATE_COMPARATOR)
            if (docs.size > 8) {
                docs = docs.subList(0, 8)
            }
            docs.reverse() //reverse order for the viewpager adapter :-(
        }
        return docs
    }

    /**
     * Returns an empty string when the list is unset or the position is out of range.
     */
    fun getIssueDate(issuePosition: Int): String {
        val doc = issues.value?.getOrNull(issuePosition)
        return doc?.let {
            dateFormat.format(doc.releaseDateFull)
        } ?: ""
    }

    fun getIssues(): LiveData<List<PdfDocument>> {
        return issues
    }

    fun getKioskRepository(): KioskRepository {
        return kioskRepository
    }

    /**
     * Returns currentPosition + 1 once the issue list has any value, even an empty one, and
     * returns currentPosition unchanged while it has none.
     */
    fun getNextPosition(currentPosition: Int): Int {
        var nextPosition = currentPosition
        issues.value?.let {
            nextPosition++
        }
        return nextPosition
    }

    fun getPreviousPosition(currentPosition: Int): Int {
        var previousPosition = currentPosition;
        issues.value?.let {
            previousPosition--;
        }
        return previousPosition;
    }

    fun getSelectedGroup(): LiveData<PdfGroup> {
        return selectedGroup
    }

     fun getSelectedGroupName(): LiveData<String> {
        return selectedGroupName
    }

    fun getSelectedPosition(): LiveData<Int> {
        return selectedPosition
    }

    /**
     * The next emission from either source replaces this value again.
     */
    fun setSelectedPosition(selectedPosition: Int) {
        selectedPositionMediator.setValue(selectedPosition)
    }
}
