/*
 * Shows a web page as one page in the PDF pager. onCreateView inflates a layout that holds a
 * WebView. onViewCreated then turns on scripting, DOM storage, databases, file access and multiple
 * windows, and loads the url kept in the arguments. Links the page tries to open are not loaded
 * here; each one is posted on the event bus as a request for the in-app web view. Build instances
 * with getInstance, because idx and sourceUrl are read only from the arguments bundle it fills;
 * without it the position falls back to 0.
 */
package de.brimenex.android

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.obnomex.events.EV
import com.obnomex.pdf.engine.PageFragment
import com.obnomex.pdf.engine.PdfViewPage
import de.brimenex.android.events.EventRequestInAppWebView

class PdfSupplementsOverviewPage : PageFragment()  {

    private  lateinit var supplementsWebView:WebView
    /**
     * Both come from the arguments that getInstance sets, so a fragment the system recreates keeps
     * them.
     */
    private val idx get() = arguments?.getInt(ARG_IDX) ?: 0
    private val sourceUrl get() = arguments?.getString(ARG_SOURCE_URL) ?: ""

    /**
     * The pager asks for this page's position; the page list is ignored and the index set at
     * creation is returned.
     */
    override fun getPostion(pages: List<PdfViewPage>?): Int {
        return idx
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view:View = inflater.inflate(R.layout.pdf_page_prospekte_overview, container, false);
        // The view is kept in a field because onViewCreated configures it after this method
        // returns, and lateinit access fails before then.
        supplementsWebView = view.findViewById(R.id.prospekte_overview_web_view)
        return view
    }
    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        supplementsWebView.settings.javaScriptEnabled = true
        supplementsWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        supplementsWebView.settings.domStorageEnabled = true
        supplementsWebView.settings.databaseEnabled = true
        supplementsWebView.settings.allowFileAccess = true
        supplementsWebView.settings.setSupportMultipleWindows(true)
        supplementsWebView.webViewClient = object: WebViewClient() {

            // Returning true stops the WebView from loading the url itself, so the supplements
            // page stays on screen.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Hand every link over to the in-app web view instead of loading it here
                EV.post(EventRequestInAppWebView.EV_NAME, EventRequestInAppWebView(url, false))
                return true
            }

        }
        supplementsWebView.loadUrl(sourceUrl);
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val ARG_IDX = "idx"
        private const val ARG_SOURCE_URL = "sourceUrl"

        @JvmStatic
        fun getInstance(idx:Int, sourceUrl:String): PdfSupplementsOverviewPage {
            val inst = PdfSupplementsOverviewPage()
            inst.arguments = Bundle().apply { putInt(ARG_IDX, idx); putString(ARG_SOURCE_URL, sourceUrl) }
            return inst
        }
    }

}
