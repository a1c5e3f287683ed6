package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The title page of the PDF mode shows page 1 of the latest issue's preview as its image. */
@RunWith(RobolectricTestRunner.class)
public class TitlePageTest {

    @Test
    public void pdfTitlePageShowsItsImage() throws Exception {
        MainActivity activity = AppHost.launch().get();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 20000));
        RHPApp.get().setSelectedRegionPdfGroup(RHPApp.get().getRegionGroups().get(0));
        RHPApp.get().setAppMode(false);

        activity.findViewById(R.id.bottom_nav_burger_menu).performClick();
        activity.findViewById(R.id.menu_btn_titlepage).performClick();
        assertTrue(AppHost.runUntil(() -> activity.getCurrentFragment() instanceof TitlePageFragment, 5000));
        ImageView image = activity.findViewById(R.id.titlePageImageView);
        assertTrue("page 1 drawn and shown", AppHost.runUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null && image.getAlpha() == 1f, 10000));
        assertEquals("progress hidden", View.GONE, activity.findViewById(R.id.titlePageImageProgressContainer).getVisibility());
    }
}
