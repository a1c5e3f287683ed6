/*
 * Shows the cover of the newest issue for the selected region, or of the Sunday group if that
 * issue is newer. An HTML issue appears as page 1 of its preview in a web view, and a PDF issue as
 * page 1 rendered into a bitmap. On resume and on app events, loadDoc picks the document into mDoc
 * and loadCover shows it. If the preview is not ready, loadCover starts a download and
 * onZipDownloadCompleted finishes the job. Taps on the image and link taps in the web view both
 * check the full download: a ready issue opens, or an update popup is offered; otherwise the
 * buy/read screen appears.
 */
package de.brimenex.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadCompletedListener;
import com.obnomex.util.thumbs.Thumb;

import de.brimenex.android.c1sdk.C1;
import de.brimenex.android.views.DynamicImageView;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TitlePageFragment extends RHPFragment implements EvReceiver, View.OnClickListener, ZipDownloadCompletedListener {

    public static final String TAG = TitlePageFragment.class.getSimpleName();

    /**
     * Made transparent while a PDF preview downloads and faded back in once loadPdfTitlePage has
     * drawn the page.
     */
    protected DynamicImageView titlePageImageView;
    protected Thumb mThumb;
    /**
     * Document whose cover is shown; set by loadDoc and read by the tap handlers and
     * onZipDownloadCompleted to decide which download results count.
     */
    protected PdfDocument mDoc;
    /**
     * PDF cover container; loadCover keeps only one of it and mHtmlView visible at a time.
     */
    protected View mThumbView;
    protected WebView mWebView;
    protected View mHtmlView;
    protected View mHtmlProgress;
    protected View mImageProgress;

    /**
     * The HTML cover never navigates inside the web view: every URL is consumed and routed to the
     * article, the update popup or the buy/read screen.
     */
    protected WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the HTML spinner once a page has finished loading.
            mHtmlProgress.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // With no document yet, the URL is swallowed and nothing opens.
            if (mDoc == null) {
                return true;
            }
            ZipDir dir = App.get().getZipDirForDoc(mDoc);
            // STATUS_READY is treated as a completed download: only then is the issue opened,
            // otherwise the buy/read screen is shown.
            if (dir.getStatus() == ZipDir.STATUS_READY) {
                PdfDocumentArchived doc = App.get().archive().getArchivedDoc(mDoc);
                if (doc != null && doc.isUpdated() && Settings.hasNetwork()) { // If an update is available. Ask the user if he / she wishes to update the issue or read the current (old) version
                    issueUpdatePopupShow(doc, dir);
                } else {
                    // The tapped URL goes to the activity together with the document.
                    getMainActivity().openHtmlArticleFromTitlePage(mDoc, url);
                }
            } else {
                getMainActivity().showBuyReadFragment(mDoc);
            }
            return true;
        }
    };

    /**
     * Loads the given PdfDocument as cover.
     * The PdfDocument may be PDF or HTML
     * @param doc
     */
    public void loadCover(PdfDocument doc) {

        // A null document, e.g. from loadDoc when no issue matches the app mode, leaves the
        // current views unchanged.
        if (doc == null)
            return;

        if (doc.isTypeHtml()) { // The document is HTML
            // HTML mode shows the web view container, hides the PDF image and its spinner, and
            // shows the HTML spinner until a page finishes loading or the same URL is found
            // already loaded.
            mHtmlView.setVisibility(View.VISIBLE);
            mThumbView.setVisibility(View.GONE);
            mImageProgress.setVisibility(View.GONE);
            mHtmlProgress.setVisibility(View.VISIBLE);

            ZipDir dir = App.get().getPreviewZipDirForDoc(doc);
            // A preview that is not at STATUS_READY is downloaded, and onZipDownloadCompleted finishes
            // loading the cover.
            if (dir.getStatus() != ZipDir.STATUS_READY) {
                ZipDownload download = dir.download(false);
                download.addDownloadCompletedListener(this);
                download.startDownload();
            } else {
                // A ready but modified preview is deleted and loadCover runs again, which takes
                // the download branch if the status is no longer ready.
                if (dir.isModified()) {
                    dir.delete();
                    loadCover(doc);
                } else {
                    loadHtmlPreviewToWebView(dir);
                }
            }
        } else { // The document is PDF
            // PDF mode is the reverse, with the image spinner shown until loadPdfTitlePage draws
            // the page.
            mHtmlView.setVisibility(View.GONE);
            mThumbView.setVisibility(View.VISIBLE);
            mImageProgress.setVisibility(View.VISIBLE);

            ZipDir dir = App.get().getPreviewZipDirForDoc(doc);
            if (dir.getStatus() != ZipDir.STATUS_READY) {
                // The image stays transparent during the download; loadPdfTitlePage fades it back
                // in.
                titlePageImageView.setAlpha(0f);
                ZipDownload download = dir.download(false);
                download.addDownloadCompletedListener(this);
                download.startDownload();
            } else {
                if (dir.isModified()) {
                    dir.delete();
                    loadCover(doc);
                } else {
                    loadPdfTitlePage(dir);
                }
            }
        }
    }

    /**
     * Picks the latest document of the selected region, or a newer one of the Sunday group
     * @return the loaded PdfDocument
     */
    protected PdfDocument loadDoc() {

        // First candidate is the first document of the selected region's group that matches the
        // app mode, HTML or PDF.
        PdfGroup group = RHPApp.get().getSelectedRegionPdfGroup();
        if (group == null) {
            // Without a region group mDoc is cleared, and only the Sunday group can supply a
            // document.
            mDoc = null;
        } else {
            final boolean isHtml = RHPApp.get().isSelectedAppModeHtml();
            Vector<PdfDocument> docs = group.getDocuments();
            List<PdfDocument> fDocs;
            if (isHtml) {
                fDocs = PdfDocument.htmlDocsOnly(docs);
            } else {
                fDocs = PdfDocument.pdfDocsOnly(docs);
            }

            // A region group with no document of the current type returns null at once, without
            // checking the Sunday group and without changing mDoc.
            if (fDocs.size() == 0) {
                return null;
            }

            // Index 0 is used as the group's latest document.
            mDoc = fDocs.get(0);
        }

        // The Sunday group's first matching document replaces the region's only if its full
        // release date is strictly later; equal dates keep the region issue. Example: region issue
        // released on day 5 and Sunday issue on day 6, so the Sunday issue is shown.
        group = RHPApp.get().getSundayGroup();
        if (group != null) {
            final boolean isHtml = RHPApp.get().isSelectedAppModeHtml();
            Vector<PdfDocument> docs = group.getDocuments();
            List<PdfDocument> fDocs;
            if (isHtml) {
                fDocs = PdfDocument.htmlDocsOnly(docs);
            } else {
                fDocs = PdfDocument.pdfDocsOnly(docs);
            }

            if (fDocs.size() > 0) {
                if (mDoc == null) {
                    mDoc = fDocs.get(0);
                } else {
                    Date d0 = fDocs.get(0).getReleaseDateFull();
                    Date d1 = mDoc.getReleaseDateFull();
                    if (d0.after(d1)) {
                        mDoc = fDocs.get(0);
                    }
                }
            }
        }

        return mDoc;
    }

    /**
     * Parses content.xml in the preview directory and, for each page element whose nr attribute is
     * "1", loads the file named by its path attribute. Returns true once parsing succeeds, even if
     * there is no page 1; any exception, such as a missing file or malformed XML, is printed and
     * returns false.
     */
    protected boolean loadHtmlPreviewToWebView(ZipDir dir) {
        try {

            File f = new File(dir.getDir(), "content.xml");
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new FileInputStream(f));
            Element docE = doc.getDocumentElement();

            NodeList nl = docE.getElementsByTagName("page");
            final int size = nl.getLength();

            for (int i = 0; i < size; i++) {
                Element page = (Element) nl.item(i);
                String nr = page.getAttribute("nr");
                if (nr.equals("1")) {
                    String path = page.getAttribute("path");
                    final File page1 = new File(dir.getDir(), path);
                    final String url = "file://" + page1.getAbsolutePath();

                    // The font style is added to the page file before the web view loads it.
                    HtmlActivity.addDroidFontsStyle(page1);

                    // If the web view already shows this page there is no reload and
                    // onPageFinished will not fire, so the spinner is hidden here.
                    if (url.equals(mWebView.getUrl())) {
                        mHtmlProgress.setVisibility(View.INVISIBLE);
                    } else {
                       // Posted to the web view so the load runs on the UI thread whichever thread
                       // calls this method.
                       mWebView.post(() -> mWebView.loadUrl(url));
                    }
                }
            }

            return true;
        } catch(Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true only if the page was rendered; a failed load, a failed render or an exception
     * returns false and leaves the image and spinner as they were.
     */
    protected boolean loadPdfTitlePage(ZipDir dir) {
        try {
            // Page 1 of the preview's PDF, drawn at the screen's width on white.
            PDFCore pdf = new PDFCore(new File(dir.getDir(), dir.getPdfId() + ".pdf").getAbsolutePath(), PdfReader.MAX_MEM_PER_NATIVE_PDF_MB);
            if (!pdf.load()) {
                return false;
            }
            PdfRawPage page = pdf.getPage(0);
            // Fits page 1 to the display width in pixels; the bitmap then takes the fitted size,
            // e.g. a 1080-pixel-wide screen gives a 1080-pixel-wide bitmap with the height the
            // page computes.
            page.fitToWidth(getResources().getDisplayMetrics().widthPixels);
            Bitmap bitmap = Bitmap.createBitmap(page.getFitWidth(), page.getFitHeight(), Bitmap.Config.ARGB_8888);
            // White background under the render, so areas the page leaves empty show white rather
            // than transparent.
            bitmap.eraseColor(Color.WHITE);
            boolean drawn = pdf.render(0, bitmap, page.getFitWidth(), page.getFitHeight(), 0, 0, page.getFitWidth(), page.getFitHeight());
            // The native document is closed before the bitmap is used; the rendered pixels stay in
            // the bitmap.
            pdf.closeFile(false);
            if (drawn) {
                titlePageImageView.setImageBitmap(bitmap);
                titlePageImageView.animate().alpha(1f);
                mImageProgress.setVisibility(View.GONE);
            }
            return drawn;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }


    @Override
    protected int getFragmentNameResId() {
        return R.string.titelseite;
    }

    @Override
    public void onClick(final View v) {
        // Only the cover image reacts; the routing is the same as for link taps in the HTML cover,
        // but a ready issue opens the reader at page 0.
        if (v == titlePageImageView) {

            if (mDoc == null) {
                return;
            }

            ZipDir dir = App.get().getZipDirForDoc(mDoc);
            if (dir.getStatus() == ZipDir.STATUS_READY) {
                PdfDocumentArchived doc = App.get().archive().getArchivedDoc(mDoc);
                if (doc != null && doc.isUpdated() && Settings.hasNetwork()) {
                    issueUpdatePopupShow(doc, dir);
                } else {
                    getMainActivity().openReader(mDoc, 0, false);
                }
            } else {
                getMainActivity().showBuyReadFragment(mDoc);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.titlepage_fragment, container, false);
        titlePageImageView = (DynamicImageView) rootView.findViewById(R.id.titlePageImageView);
        titlePageImageView.setOnClickListener(this);
        mWebView = (WebView) rootView.findViewById(R.id.titlePageWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setWebViewClient(mWebViewClient);

        mThumbView = rootView.findViewById(R.id.titlePageThumbView);
        mHtmlView = rootView.findViewById(R.id.titlePageHtmlView);
        mHtmlProgress = rootView.findViewById(R.id.titlePageHtmlProgressContainer);
        mImageProgress = rootView.findViewById(R.id.titlePageImageProgressContainer);

        // On tablets the activity marks this fragment's navigation button as selected.
        if (isTablet()) {
            getMainActivity().selectNavBtn(this);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume; uiEvent reloads the cover on init, mode or region change and
        // re-renders the PDF page on a render success event.
        EV.register("evAppInitDone", this);
        EV.register("evAppModeChanged", this);
        EV.register("evRegionChanged", this);
        EV.register("com.obnomex.pdfPageRenderService.RENDER_SUCCESS", this);


        // The cover is reloaded each time the fragment resumes, so region or mode changes made
        // elsewhere show up.
        loadCover(loadDoc());

        GA.trackScreen("NA_Initiale Titelseite", getActivity());
        C1.get().trackEvent("NA_Initiale Titelseite", C1.C1DocType.Ressort, null);
    }

    @Override
    public void onZipDownloadCompleted(ZipDownload download) {
        ZipDir dir = download.getZipDir();

        // A finished download is used only if it belongs to the current document and reached
        // STATUS_READY; downloads for a document replaced meanwhile are ignored.
        if (mDoc != null && mDoc.getId() == dir.getPdfId() && dir.getStatus() == ZipDir.STATUS_READY) {
            if (mDoc.isTypeHtml()) {
                loadHtmlPreviewToWebView(dir);
            } else {
                // PDF rendering needs getResources, which requires the fragment to be attached, so
                // it runs only while added.
                if (isAdded()) {
                    loadPdfTitlePage(dir);
                }
            }
        }
    }

    @Override
    public boolean uiEvent(String name, Object data) {
        // Events that arrive while detached are ignored and reported as unhandled.
        if (!isAdded()) {
            return false;
        }
        if (name.equals("evAppInitDone") || name.equals("evAppModeChanged") || name.equals("evRegionChanged")) {
            loadCover(loadDoc());
        } else if (name.equals("com.obnomex.pdfPageRenderService.RENDER_SUCCESS")) {
            // Re-renders page 1 from the preview directory of the current document.
            loadPdfTitlePage(App.get().getPreviewZipDirForDoc(mDoc));
        }
        return true;
    }
}
