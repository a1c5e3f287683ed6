package de.brimenex.android;

import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import androidx.viewpager2.widget.ViewPager2;
import com.obnomex.p4p.model.PdfDocument;
import de.brimenex.android.mvvm.kiosk.KioskFragment;
import de.brimenex.stubs.ContentServer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The kiosk offers the latest issues of the chosen region in the app's mode, with their
 * covers, and follows a region change made in the settings; on a tablet too.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void kioskOffersTheLatestIssuesOfTheChosenRegion() throws Exception {
        MainActivity activity = AppHost.launch().get();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 20000));
        assertTrue("kiosk", AppHost.runUntil(() -> activity.getCurrentFragment() instanceof KioskFragment, 5000));
        KioskFragment kiosk = (KioskFragment) activity.getCurrentFragment();
        ViewPager2 pager = kiosk.requireView().findViewById(R.id.kioskMainViewPager);
        // With no region chosen, the pager has no items at all.
        assertTrue("empty before a region is chosen", pager.getAdapter().getItemCount() == 0);

        // With the first region group in the default mode, the kiosk offers two HTML issues.
        RHPApp.get().setSelectedRegionPdfGroup(RHPApp.get().getRegionGroups().get(0));
        assertTrue("the region's two HTML issues", AppHost.runUntil(
                () -> pager.getAdapter().getItemCount() == 2, 5000));
        assertTrue("cover drawn", AppHost.runUntil(() -> coverDrawn(kiosk), 10000));

        // Another screen, then Kiosk again from the drawer.
        drawer(activity, R.id.menu_btn_titlepage);
        assertTrue(AppHost.runUntil(() -> activity.getCurrentFragment() instanceof TitlePageFragment, 5000));
        drawer(activity, R.id.menu_btn_kiosk);
        // The same fragment instance must come back, so the kiosk reference and its view model
        // held above stay valid.
        assertTrue("kiosk again", AppHost.runUntil(() -> activity.getCurrentFragment() == kiosk, 5000));
        assertTrue("cover drawn again", AppHost.runUntil(() -> coverDrawn(kiosk), 10000));

        // Lokalausgabe in the settings of the drawer: Westheim instead of Neustadt.
        drawer(activity, R.id.menu_btn_settings);
        assertTrue(AppHost.runUntil(() -> activity.findViewById(R.id.settMainRegionBtn) != null, 5000));
        activity.findViewById(R.id.settMainRegionBtn).performClick();
        assertTrue(AppHost.runUntil(() -> activity.getCurrentFullscreenFragment() instanceof RegionsFragment, 5000));
        View regionsView = activity.getCurrentFullscreenFragment().requireView();
        ListView regions = regionsView.findViewById(R.id.regionList);
        // The row view comes from the adapter, not from the list's children. Row 1 is the second
        // region, Westheim.
        regions.performItemClick(regions.getAdapter().getView(1, null, regions), 1, 1);
        regionsView.findViewById(R.id.closeBtn).performClick();
        // Westheim is group 1102. Its only issue in this mode is the HTML one of 2024-05-03.
        List<Integer> westheim = List.of(ContentServer.documentId(1102, LocalDate.of(2024, 5, 3), true));
        assertTrue("the new region's issue", AppHost.runUntil(() -> westheim.equals(issueIds(kiosk)), 10000));
        assertTrue("its cover drawn", AppHost.runUntil(() -> coverDrawn(kiosk), 10000));
    }

    /** Outside Berlin's zone (the app is created after the zone is set), dates are the issues' own. */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void issueDatesAreTheIssuesOwnInAnotherZone() throws Exception {
        // The zone is set before launch. With LazyApplication ON, the app is created only at
        // launch and so sees this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        MainActivity activity = AppHost.launch().get();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 20000));
        // In this mode the first region yields three issues, and pager item 1 is the PDF issue
        // that the date check below looks for.
        RHPApp.get().setAppMode(false);
        RHPApp.get().setSelectedRegionPdfGroup(RHPApp.get().getRegionGroups().get(0));
        KioskFragment kiosk = (KioskFragment) activity.getCurrentFragment();
        assertTrue(AppHost.runUntil(() -> issueIds(kiosk).size() == 3, 5000));

        // Neustadt's PDF issue of 03.05.2024, with the Leo of that day among its supplements.
        ((ViewPager2) kiosk.requireView().findViewById(R.id.kioskMainViewPager)).setCurrentItem(1);
        // findViewsWithText appends to the list on every poll. Only emptiness is tested, so
        // repeated hits do no harm.
        ArrayList<View> found = new ArrayList<>();
        assertTrue("Ausgabe vom 03.05.2024", AppHost.runUntil(() -> {
            kiosk.requireView().findViewsWithText(found, "Ausgabe vom 03.05.2024", View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        }, 10000));
    }

    /** On a tablet the kiosk lies between the top and the bottom bar, its cover on screen. */
    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp")
    public void onATabletTheCoverIsOnScreen() throws Exception {
        MainActivity activity = AppHost.launch().get();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 20000));
        RHPApp.get().setSelectedRegionPdfGroup(RHPApp.get().getRegionGroups().get(0));
        KioskFragment kiosk = (KioskFragment) activity.getCurrentFragment();
        assertTrue("cover drawn", AppHost.runUntil(() -> coverDrawn(kiosk), 10000));
        Rect onScreen = new Rect();
        // getGlobalVisibleRect is false when the view is clipped away entirely. The height of more
        // than 100 px demands more than a sliver on screen.
        assertTrue("cover on screen", cover(kiosk).getGlobalVisibleRect(onScreen) && onScreen.height() > 100);
    }

    /**
     * The burger button opens the drawer first, so the item's view can be found and clicked on the
     * activity.
     */
    private static void drawer(MainActivity activity, int item) {
        activity.findViewById(R.id.bottom_nav_burger_menu).performClick();
        activity.findViewById(item).performClick();
    }

    /**
     * Gives an empty list while the view model holds no value yet. Callers can then compare or
     * take size() without a null check.
     */
    private static List<Integer> issueIds(KioskFragment kiosk) {
        List<PdfDocument> issues = kiosk.getKioskViewModel().getIssues().getValue();
        return issues == null ? List.of() : issues.stream().map(PdfDocument::getId).collect(Collectors.toList());
    }

    /** The shown issue page's cover image, or null while the page is not there. */
    private static ImageView cover(KioskFragment kiosk) {
        if (kiosk.getView() == null)
            return null;
        ViewPager2 pager = kiosk.requireView().findViewById(R.id.kioskMainViewPager);
        // ViewPager2's FragmentStateAdapter tags each page fragment as "f" plus its item id. For
        // example, item id 7 gives the tag "f7".
        MainDocFragment page = (MainDocFragment) kiosk.getChildFragmentManager()
                .findFragmentByTag("f" + pager.getAdapter().getItemId(pager.getCurrentItem()));
        return page == null || page.getView() == null ? null : page.requireView().findViewById(R.id.mainDocCoverImg);
    }

    /** The shown issue page's cover: a bitmap, drawn at full image alpha. */
    private static boolean coverDrawn(KioskFragment kiosk) {
        ImageView cover = cover(kiosk);
        // An image alpha below 255 counts as not yet drawn, even when the bitmap is already set.
        return cover != null && cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap() != null
                && cover.getImageAlpha() == 255;
    }
}
