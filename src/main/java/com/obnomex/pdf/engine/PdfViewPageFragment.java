/*
 * A fragment hosts one PdfView for one view page and acts as its delegate. Most delegate questions
 * are forwarded to the PdfReaderActivity singleton: current page, overlay state, media clicks and
 * events, orientation and the zoom flag. Each forward checks for a missing activity and swallows
 * exceptions, falling back to null, false or, for orientation, true. The selection callbacks
 * decide whether the view resets by comparing fragment indexes.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;

import java.util.List;

public class PdfViewPageFragment extends PageFragment implements PdfViewDelegate, PdfTileListener{

    /**
     * Can be null when the activity is not yet available at construction; getMediaForPage fetches
     * it lazily.
     */
    PdfMedia pdfMedia;

    /**
     * Assigned in onCreateView and null before that, which is why every method touching it checks
     * for null first.
     */
    PdfView pdfView;

    public PdfViewPageFragment() {
        if (PdfReaderActivity.get() != null) {
            this.pdfMedia = PdfReaderActivity.get().getPdfMedia();
        }
    }

    /**
     * Stores the position under the "pageFragmentIdx" argument key; returns null instead of
     * throwing if any step fails.
     */
    public static PdfViewPageFragment createForPosition(int fragmentIdx){
        try {
            final PdfViewPageFragment frag = new PdfViewPageFragment();
            final Bundle bundle = new Bundle();
            bundle.putInt("pageFragmentIdx", fragmentIdx);
            frag.setArguments(bundle);
            return frag;
        }
        catch (Exception ex) {
            return null;
        }
    }

    public void initCutRectMode(){
        if (pdfView != null){
            pdfView.enterRectCutMode();
        }
    }

    public void initCutFreeShapeMode(){
        if (pdfView != null){
            pdfView.enterFreehandCutMode();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View retView = inflater.inflate(R.layout.pdf_page_fragment, container, false);
        pdfView = retView.findViewById(R.id.pdfView);
        pdfView.setDelegate(this);
        if (getCurrentPage() != null && getPage() != null){
            // Resets the view when the current page lies wholly before this page, or when this
            // page is the current one.
            pdfView.setShouldReset(getCurrentPage().isBefore(getPage()) || isCurrentPage());
        }
        return retView;
    }

    @Nullable
    public PdfViewPage getCurrentPage(){
        try {
            if (PdfReaderActivity.get() != null) {
                return PdfReaderActivity.get().getCurrentViewPage();
            }
        }
        catch (Exception ex){
            //ignore
        }
        return null;
    }

    @Override
    public PdfViewPage getPage() {
        // Requires the hosted view page to be a PdfViewPage; any other type throws
        // ClassCastException.
        return (PdfViewPage) getViewPage();
    }

    @Override
    public PdfTileManager getTileManager() {
        try {
            if (PdfReaderActivity.get() != null) {
                return PdfReaderActivity.get().getTileManager();
            }
        }
        catch (Exception ex){
            //ignore
        }
        return null;
    }

    @Override
    public boolean onBackPressed(){
        return pdfView != null && pdfView.onBackPressed();
    }

    @Override
    public boolean isOverlayShown() {
        try {
            if (PdfReaderActivity.get() != null) {
                return PdfReaderActivity.get().isOverlayShown();
            }
        }
        catch (Exception ex){
            //ignore
        }
        return false;
    }

    public boolean isCutModeActive() {
        return pdfView != null && pdfView.isCutModeActive();
    }

    @Override
    public void hideOverlay() {
        try {
        if (PdfReaderActivity.get() != null){
            PdfReaderActivity.get().hideOverlayFromClick();
        }
        }
        catch (Exception ex){
            //ignore
        }
    }

    @Override
    public boolean trackPdfMediaEvent(List<PdfMedia.PdfMediaItem> pdfMediaItemList, String pdfEvent) {
        try {
            if (PdfReaderActivity.get() != null) {
                return PdfReaderActivity.get().onPdfMediaGestureEvent(pdfMediaItemList, pdfEvent);
            }
        }
        catch (Exception ex){
            //ignore
        }
        return false;
    }

    @Override
    public List<PdfMedia.PdfMediaItem> getMediaForPage(int pageIdx) {
        // Retries the lookup on each call until the activity supplies media, then keeps the
        // result; without media this returns null.
        if (pdfMedia == null && PdfReaderActivity.get() != null){
            pdfMedia = PdfReaderActivity.get().getPdfMedia();
        }

        if (pdfMedia == null)
            return null;

        return pdfMedia.getMediaForPage(pageIdx);
    }

    @Override
    public boolean handlePdfMediaClick(List<PdfMedia.PdfMediaItem> clickedPmi) {
        try {
            if (PdfReaderActivity.get() != null) {
                return PdfReaderActivity.get().onPdfMediaClick(clickedPmi);
            }
        }
        catch (Exception ex){
            //ignore
        }
        return false;
    }

    @Override
    public void postInvalidate(int delayMillis) {
        if (pdfView != null) {
            pdfView.postInvalidateDelayed(delayMillis);
        }
    }

    @Override
    public boolean isCurrentPage() {
        try {
            if (PdfReaderActivity.get() == null) {
                return false;
            } else {
                // Identity comparison: true only when the activity's current page is this same
                // PdfViewPage instance.
                return PdfReaderActivity.get().getCurrentViewPage() == getPage();
            }
        }
        catch (Exception ex){
            //ignore
        }
        return false;
    }

    @Override
    public boolean isPortrait() {
        try {
            if (PdfReaderActivity.get() != null){
                return PdfReaderActivity.get().isPortrait();
            }
        }
        catch (Exception ex){
            //ignore
        }
        // Defaults to portrait when the activity is missing or throws.
        return true;
    }

    @Override
    public boolean getWidth50zoomFlag() {
        try {
            if (PdfReaderActivity.get() != null){
                // Chooses between the portrait and landscape 50-zoom settings based on the current
                // orientation.
                if (PdfReaderActivity.get().isPortrait()){
                    return PdfReaderActivity.get().getPdfPortrait50Zoom();
                }
                else{
                    return PdfReaderActivity.get().getPdfLandscape50Zoom();
                }
            }
        }
        catch (Exception ex){
            //ignore
        }
        return false;
    }

    @Override
    public void showOverlay() {
        try{
        if (PdfReaderActivity.get() != null) {
            PdfReaderActivity.get().showOverlayFromClick();
        }
        }
        catch (Exception ex){
            //ignore
        }
    }

    @Override
    public void onSelected(PageFragment field) {
        if (pdfView != null) {
            // Resets when this fragment sits after the one passed in. A second invalidation after
            // 1000 ms redraws the view again once the selection has settled.
            pdfView.setShouldReset(getPageFragmentIdx() > field.getPageFragmentIdx());
            pdfView.postInvalidate();
            pdfView.postInvalidateDelayed(1000);
            pdfView.setupCutOptBtns();
        }
    }

    @Override
    public void onDeselected(PageFragment field) {
        if (pdfView != null) {
            // Uses the same index rule as onSelected, but only invalidates once.
            pdfView.setShouldReset(getPageFragmentIdx() > field.getPageFragmentIdx());
            pdfView.postInvalidate();
        }
    }

    @Override
    public void onTileAvailable(PdfTileManager.Tile tile, boolean success) {
    }
}
