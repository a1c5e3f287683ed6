package de.brimenex.android;

import static org.junit.Assert.assertTrue;

import androidx.viewpager2.widget.ViewPager2;
import de.brimenex.android.mvvm.kiosk.KioskFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3: the kiosk offers the latest issues of the chosen region in the app's mode (HTML). */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

    @Test
    public void kioskOffersTheLatestIssuesOfTheChosenRegion() throws Exception {
        MainActivity activity = AppHost.launch().get();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 20000));
        assertTrue("kiosk", AppHost.runUntil(() -> activity.getCurrentFragment() instanceof KioskFragment, 5000));
        ViewPager2 pager = activity.getCurrentFragment().requireView().findViewById(R.id.kioskMainViewPager);
        assertTrue("empty before a region is chosen", pager.getAdapter().getItemCount() == 0);

        RHPApp.get().setSelectedRegionPdfGroup(RHPApp.get().getRegionGroups().get(0));
        assertTrue("the region's two HTML issues", AppHost.runUntil(
                () -> pager.getAdapter().getItemCount() == 2, 5000));
    }
}
