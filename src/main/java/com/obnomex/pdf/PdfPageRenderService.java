/*
 * Renders one PDF page to a JPEG file in a background IntentService and reports the outcome as a
 * multi-process event. Callers use renderPage, which packs the paths, page index and target size
 * into the intent extras. onHandleIntent hands those extras to renderCoverFile, which checks them,
 * opens or reuses a PdfLib, scales and renders the page into a bitmap and compresses it to the
 * cover file. The open PdfLib is kept between intents so repeated pages of one file skip reopening
 * it, and onDestroy closes it and ends the process.
 */
package com.obnomex.pdf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;

import com.obnomex.events.EV;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;

import java.io.File;
import java.io.FileOutputStream;

public class PdfPageRenderService extends IntentService {

    public static final boolean DBG = false;
    public static final String TAG = PdfPageRenderService.class.getSimpleName();
    public static final String ACTION_RENDER_PAGE = "com.obnomex.pdfPageRenderService.RENDER_PAGE";
    public static final String COVER_FILE_PATH_KEY = "coverFile";
    /**
     * Although the key says directory, renderCoverFile opens the path stored under it as the PDF
     * file.
     */
    public static final String ZIP_DIR_PATH_KEY = "dirPath";
    public static final String IMAGE_WIDTH_KEY = "imageWidth";
    public static final String IMAGE_HEIGHT_KEY = "imageHeight";
    public static final String RAW_PAGE_INDEX = "rawPageIndex";

    /**
     * Both events carry the cover file path taken from the request as their payload.
     */
    public static final String EV_PAGE_RENDERED = "com.obnomex.pdfPageRenderService.RENDER_SUCCESS";
    public static final String EV_PAGE_RENDER_FAILED = "com.obnomex.pdfPageRenderService.RENDER_FAILED";

    /**
     * Kept across intents and replaced only when a request names a different PDF path.
     */
    protected PdfLib mPdfLib = null;

    protected Bitmap.CompressFormat mFileFormat = Bitmap.CompressFormat.JPEG;
    protected int mFileQuality = 80;

    /**
     * A negative width or height means that side is unset, but at least one must be set or
     * rendering fails.
     */
    public static void renderPage(Context c, String zipFilename, String coverFilename, int rawPageIdx, int imageWidth,
                                  int imageHeight){
        Intent renderIntent = new Intent(c, PdfPageRenderService.class);
        renderIntent.setAction(ACTION_RENDER_PAGE);

        Bundle renderBundle = new Bundle();
        renderBundle.putString(ZIP_DIR_PATH_KEY, zipFilename);
        renderBundle.putString(COVER_FILE_PATH_KEY, coverFilename);
        renderBundle.putInt(IMAGE_WIDTH_KEY, imageWidth);
        renderBundle.putInt(IMAGE_HEIGHT_KEY, imageHeight);
        renderBundle.putInt(RAW_PAGE_INDEX, rawPageIdx);

        renderIntent.putExtras(renderBundle);
        c.startService(renderIntent);
    }

    public PdfPageRenderService() {
        super("PageRenderService");
    }

    /**
     * Returns true only when the bitmap compressed into the cover file; any missing path, absent
     * PDF, bad index, unset size or open failure returns false.
     */
    private boolean renderCoverFile(Bundle bundle){

        String filePath =  bundle.getString(ZIP_DIR_PATH_KEY,"");
        String coverPath = bundle.getString(COVER_FILE_PATH_KEY,"");
        File pdfFile = filePath.isEmpty() ? null : new File(filePath);
        File coverFile = coverPath.isEmpty() ? null : new File(coverPath);
        if(pdfFile == null || !pdfFile.exists()){
            return false;
        }
        if(coverFile == null){
            return false;
        }

        final int rawPageIdx = bundle.getInt(RAW_PAGE_INDEX, -1);
        if(rawPageIdx < 0){
            return false;
        }
        final int imageWidth = bundle.getInt(IMAGE_WIDTH_KEY, -1);
        final int imageHeight =bundle.getInt(IMAGE_HEIGHT_KEY, -1);
        // The request fails only when both sides are unset; one unset side lets the page fit the
        // other.
        if(imageWidth < 0 && imageHeight < 0){
            return false;
        }

        boolean ready = false;
        if(pdfFile != null && pdfFile.exists()){

            boolean needOpenLib = true;
            // If the open library already points at this file, it is reused and counts as ready.
            if(mPdfLib != null && mPdfLib.getPdfFilePath().equals(pdfFile.getAbsolutePath())){
                needOpenLib = false;
                ready = true;
            }
            if(needOpenLib){
                if(mPdfLib != null){
                    mPdfLib.getPdfFilePath();
                    // Close errors on the old library are swallowed so they cannot block opening
                    // the new file.
                    try{
                        mPdfLib.closeFile(false);
                    }catch (Throwable e){

                    }
                }

                try {
                    mPdfLib = new PDFCore(pdfFile.getAbsolutePath(), PdfReader.MAX_MEM_PER_NATIVE_PDF_MB);
                    ready = mPdfLib.load();
                } catch (Throwable th) {
                    ready = false;
                }
            }
        }

        if(!ready){
            return false;
        }else if(rawPageIdx >= mPdfLib.getPageCount()){
            return false;
        }

        PdfRawPage rawPage = mPdfLib.getPage(rawPageIdx);
        final Rect rcRender = new Rect();
        // With both sides given, the page first fits the height and then refits to the width if it
        // is too wide. For 200×300, a height fit giving width 250 is redone at width 200, so the
        // result fits inside the box.
        if(imageWidth < 0 && imageHeight > 0){
            rawPage.fitToHeight(imageHeight);
        }else if(imageWidth > 0 && imageHeight < 0){
            rawPage.fitToWidth(imageWidth);
        }else if(imageWidth > 0 && imageHeight > 0){
            rawPage.fitToHeight(imageHeight);
            if(rawPage.getFitWidth()>imageWidth){
                rawPage.fitToWidth(imageWidth);
            }
        }

        rcRender.set(0,0, rawPage.getFitWidth(), rawPage.getFitHeight());
        // The bitmap has the page's fitted size exactly, and render draws the whole page into it
        // from the origin.
        Bitmap coverBitmap = Bitmap.createBitmap(rcRender.width(), rcRender.height(), Bitmap.Config.ARGB_8888);

        if(coverBitmap == null){
            return false;
        }
        boolean rrt = false;
        FileOutputStream coverOutFile = null;
        try{
            rawPage.getPdfLib().render(rawPageIdx, coverBitmap, rcRender.width(), rcRender.height(),
                    rcRender.left, rcRender.top, rcRender.width(), rcRender.height());

            coverOutFile = new FileOutputStream(coverFile);
            rrt = coverBitmap.compress(mFileFormat, mFileQuality, coverOutFile);

        }catch (Throwable th){
            return false;
        }finally {
            // The close is guarded because the stream is still null if render threw before it was
            // opened.
            try{
                coverOutFile.close();
            }catch (Throwable th){}
        }

        return rrt;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        // Exceptions from rendering are swallowed, leaving success false so a failure event is
        // still posted.
        if(intent.getAction().equals(ACTION_RENDER_PAGE) && bundle != null){

            String coverFilename=bundle.getString(COVER_FILE_PATH_KEY,"");
            boolean success = false;
            try {
                success = renderCoverFile(bundle);
            } catch (Throwable e) {
            }
            // Success: post the cover file path
            if (success) {
                try{
                    // If posting the success event throws, a failure event is posted in its place.
                    EV.postMultiProcess(EV_PAGE_RENDERED, coverFilename);
                }catch (Throwable e){
                    EV.postMultiProcess(EV_PAGE_RENDER_FAILED, coverFilename);
                }
            } else {
                EV.postMultiProcess(EV_PAGE_RENDER_FAILED, coverFilename);
            }

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if(mPdfLib != null){
                // Closes the cached library, then exits the process this service runs in.
                mPdfLib.closeFile(true);
            }
            
        } catch (Throwable e) {
        }
        System.exit(0);
    }
}
