package de.brimenex.android.mvvm.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.ViewModelProvider;
import com.obnomex.events.EV;
import com.obnomex.mvvm.utils.InjectorUtils;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import de.brimenex.android.AppHost;
import de.brimenex.android.MainActivity;
import de.brimenex.android.RHPApp;
import de.brimenex.android.RegionsDialogFragment;
import de.brimenex.stubs.ContentServer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The kiosk: its view model, fed by KioskRepository from the app's catalogue and region
 * events, offers the latest issues of the region and app mode, newest selected. Sample content:
 * region NEU (1101) with PDF and HTML issues of 2024-05-02/03, Sunday SUN (1201) 2024-05-05 (PDF),
 * LEO (1301) 2024-05-03 (PDF).
 */
@RunWith(RobolectricTestRunner.class)
public class KioskFragmentViewModelTest {

    /**
     * Each test launches the app itself, so the process is ended after every test before the next
     * launch.
     */
    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    private KioskFragmentViewModel model;

    @Before
    public void launchWithStoredRegion() throws Exception {
        // The region an earlier onboarding stored; the catalogue arrives with app init.
        App.editPreferences().putString("selectedRegionCode", "NEU").putBoolean("boardingDone", true).commit();
        MainActivity activity = AppHost.launch().get();
        model = new ViewModelProvider(activity, InjectorUtils.INSTANCE.provideKioskViewModelFactory(activity))
                .get(KioskFragmentViewModel.class);
        // A derived LiveData only follows its sources while it has an active observer. These empty
        // observers keep all three live, so getValue() shows the current state.
        model.getIssues().observeForever(issues -> { });
        model.getSelectedPosition().observeForever(position -> { });
        model.getSelectedGroupName().observeForever(name -> { });
    }

    @Test
    public void afterAppInitTheRegionsLatestIssuesAreOfferedForTheAppMode() throws Exception {
        // HTML mode (the default): the region's HTML issues, oldest first, the newest selected.
        assertTrue(AppHost.runUntil(() -> ids().size() == 2, 60_000));
        assertEquals(List.of(id(1101, "2024-05-02", true), id(1101, "2024-05-03", true)), ids());
        // Index 1 is the last of the two issues, the newest (2024-05-03).
        assertEquals(1, (int) model.getSelectedPosition().getValue());
        assertEquals("Neustadt", model.getSelectedGroupName().getValue());

        // PDF mode: the region's PDF issues with the Sunday issue merged in by date.
        RHPApp.get().setAppMode(false);
        // The result is not asserted; on a timeout the assertions below fail instead. The
        // catalogue is already loaded, so a shorter wait is enough.
        AppHost.runUntil(() -> ids().size() == 3, 5_000);
        assertEquals(List.of(id(1101, "2024-05-02", false), id(1101, "2024-05-03", false),
                id(1201, "2024-05-05", false)), ids());
        // Index 2 is the Sunday issue of 2024-05-05, the newest of the three.
        assertEquals(2, (int) model.getSelectedPosition().getValue());
    }

    @Test
    public void aTemporaryRegionSwitchesTheIssuesAndAnUnknownOneFallsBack() throws Exception {
        assertTrue(AppHost.runUntil(() -> ids().size() == 2, 60_000));
        // PDF mode comes first because LEO's only sample issue is a PDF.
        RHPApp.get().setAppMode(false);

        // What the region dialog posts when the user picks a group.
        EV.post(RegionsDialogFragment.TEMP_REGION_CHANGED, 1301);
        AppHost.runUntil(() -> "Leo".equals(model.getSelectedGroupName().getValue()), 5_000);
        // The Sunday issue is merged in for LEO too, after LEO's issue of 2024-05-03.
        assertEquals(List.of(id(1301, "2024-05-03", false), id(1201, "2024-05-05", false)), ids());
        assertEquals(1, (int) model.getSelectedPosition().getValue());

        // 999 is no group of the sample content, so the kiosk falls back to the stored region NEU
        // and its three PDF issues.
        EV.post(RegionsDialogFragment.TEMP_REGION_CHANGED, 999);
        AppHost.runUntil(() -> "Neustadt".equals(model.getSelectedGroupName().getValue()), 5_000);
        assertEquals("Neustadt", model.getSelectedGroupName().getValue());
        assertEquals(3, ids().size());
    }

    /**
     * Empty while the issues have no value yet, so the polling conditions can run before the first
     * emission.
     */
    private List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        List<PdfDocument> issues = model.getIssues().getValue();
        if (issues != null)
            for (PdfDocument d : issues)
                ids.add(d.getId());
        return ids;
    }

    /**
     * The id the content server gives the issue; the same group and date yield different ids for
     * the HTML and PDF issue.
     */
    private static int id(int groupId, String date, boolean html) {
        return ContentServer.documentId(groupId, LocalDate.parse(date), html);
    }
}
