/*
 * PDF reader activity that notifies the rating popup manager before each pause and after each
 * resume.
 */
package de.brimenex.android;

import com.obnomex.pdf.PdfHTML5Activity;

public class PdfHTMLActivity extends PdfHTML5Activity {

    @Override
    protected void onPause() {

        // Ratings
        PopupRatingManager.INSTANCE.onApplicationPause(this);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ratings
        PopupRatingManager.INSTANCE.onApplicationResume(this);
    }
}
