/*
 * Forwards each emitted document list to the kiosk fragment's pager adapter as its new content.
 */
package de.brimenex.android.mvvm.kiosk

import androidx.lifecycle.Observer
import com.obnomex.p4p.model.PdfDocument

internal class AdapterContentObserver(private val fragment: KioskFragment) : Observer<Any?> {

    override fun onChanged(o: Any?) {
        fragment.adapter.setContent(o as List<PdfDocument>)
    }
}
