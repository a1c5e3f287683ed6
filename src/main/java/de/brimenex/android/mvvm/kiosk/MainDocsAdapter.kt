/*
 * Supplies one MainDocFragment per document to a ViewPager2, keyed by document id. setContent
 * diffs the old and new lists by id, replaces the stored list and dispatches the changes. Pages
 * whose id survives keep their fragment, while the others are created or removed. getItemId and
 * containsItem use the same id, which FragmentStateAdapter needs in order to match saved fragments
 * to items after the list is reordered.
 */
package de.brimenex.android.mvvm.kiosk

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.obnomex.p4p.model.PdfDocument
import de.brimenex.android.MainDocFragment
import java.util.ArrayList

class MainDocsAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) : FragmentStateAdapter(fragmentManager, lifecycle) {
    private val items = ArrayList<PdfDocument>()

    override fun createFragment(position: Int): Fragment {
        return MainDocFragment.createWithMainDocPdfId(items[position].getId())
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return items[position].getId().toLong()
    }

    override fun containsItem(itemId: Long): Boolean {
        return items.any { it.getId().toLong() == itemId }
    }

    fun setContent(pdfDocuments: List<PdfDocument>) {
        // The diff must be calculated before items is cleared, because the callback reads items as
        // the old list.
        val contentDiff = DiffUtil.calculateDiff(ContentIdsDiffCallback(items, pdfDocuments))
        items.clear()
        items.addAll(pdfDocuments)
        try {
            contentDiff.dispatchUpdatesTo(this)
        } catch (e: Exception) {
        }
    }

    inner class ContentIdsDiffCallback(private val oldItems: List<PdfDocument>, private val newItems: List<PdfDocument>) : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return oldItems.size
        }

        override fun getNewListSize(): Int {
            return newItems.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Items count as the same when their document ids, the stable item ids, match.
            return oldItems[oldItemPosition].id == newItems[newItemPosition].id
        }

        /**
         * Contents also compare by id, so a document that keeps its id counts as unchanged and its
         * page is not rebound.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldItems[oldItemPosition].id == newItems[newItemPosition].id
        }
    }
}
