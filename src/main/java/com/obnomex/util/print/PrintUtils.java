package com.obnomex.util.print;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;

import androidx.print.PrintHelper;

/**
 * Printing through the system's print framework.
 */
public class PrintUtils {

    public static boolean isPrintingAvailable() {
        return PrintHelper.systemSupportsPrint();
    }

    /**
     * Prints what the web view shows, as a print job of the given name.
     */
    public static void printHTMLContent(String jobName, Activity activity, WebView webView) {
        // Without print support, activity or view nothing happens, and the caller is not told.
        if (!isPrintingAvailable() || activity == null || webView == null)
            return;
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        if (printManager == null)
            return;
        // The adapter prints what the web view holds at this moment.
        PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(jobName);
        printManager.print(jobName, adapter, new PrintAttributes.Builder().build());
    }

    /**
     * Prints the bitmap, as a print job of the given name.
     *
     * @param scaleMode {@link PrintHelper#SCALE_MODE_FIT} (1) or {@link PrintHelper#SCALE_MODE_FILL} (2)
     */
    public static void printBitmapContent(String jobName, Bitmap bitmap, Activity activity, int scaleMode) {
        if (!isPrintingAvailable() || activity == null || bitmap == null)
            return;
        PrintHelper printHelper = new PrintHelper(activity);
        printHelper.setScaleMode(scaleMode);
        // Wide bitmaps print in landscape; square and tall ones print in portrait.
        printHelper.setOrientation(bitmap.getWidth() > bitmap.getHeight()
                ? PrintHelper.ORIENTATION_LANDSCAPE : PrintHelper.ORIENTATION_PORTRAIT);
        printHelper.printBitmap(jobName, bitmap);
    }
}
