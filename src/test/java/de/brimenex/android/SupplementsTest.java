package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Freizeit lists the region's Leo issues (PDF mode), Sonderthemen the special-topic issues. */
@RunWith(RobolectricTestRunner.class)
public class SupplementsTest {

    private static String firstIssueName(MainActivity main, SupplementFragment list) throws InterruptedException {
        assertTrue(AppHost.runUntil(() -> main.getCurrentFragment() == list && list.isResumed(), 5000));
        RecyclerView grid = list.requireView().findViewById(R.id.suppGrid);
        assertTrue(AppHost.runUntil(() -> grid.getChildCount() > 0, 5000));
        assertEquals(1, grid.getAdapter().getItemCount());
        return ((TextView) grid.getChildAt(0).findViewById(R.id.suplementItemPdfNameText)).getText().toString();
    }

    @Test
    public void freizeitAndSonderthemenListTheirIssues() throws Exception {
        MainActivity main = AppHost.launch().get();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 20000));
        RHPApp app = RHPApp.get();
        app.setSelectedRegionPdfGroup(app.getRegionGroups().get(0));
        app.setAppMode(false);

        main.gotoFreizeitSupplementFragment();
        assertEquals("Leo", firstIssueName(main, main.getFreizeitFragment()));
        main.gotoSonderthemenSupplementFragment();
        assertEquals("Sonderthema", firstIssueName(main, main.getSonderthemenFragment()));
    }
}
