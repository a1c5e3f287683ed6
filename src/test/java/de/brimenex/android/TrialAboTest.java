package de.brimenex.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Once onboarding is done, the platform's trial offer opens the region's latest issue. */
@RunWith(RobolectricTestRunner.class)
public class TrialAboTest {

    @Test
    public void trialOfferedByThePlatformOpensTheLatestIssueOnce() throws Exception {
        AppHost.launch();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 20000));
        RHPApp app = RHPApp.get();
        PdfGroup region = app.getRegionGroups().get(0);
        PdfDocument latest = region.getLatestDoc();
        assertFalse("no access before the trial", App.get().abo().hasDocAccess(latest));

        AppHost.standIns().content.allowTrial(region.getGroupId(), null);
        app.setSelectedRegionPdfGroup(region);
        app.setBoardingDone(true);
        app.trialAboCheck();
        assertTrue("trial access", AppHost.runUntil(() -> App.get().abo().hasDocAccess(latest), 10000));
        assertTrue("checked once", app.trialAboCheckDone());
    }
}
