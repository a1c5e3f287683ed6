package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.fragment.app.Fragment;
import de.brimenex.android.c1sdk.C1LoginFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A first start walks the user from the login screen through regions, mode, push and the
 * tutorial; the in-app message shows at the onboarding's end.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Test
    public void onboardingRunsFromLoginToTutorial() throws Exception {
        MainActivity activity = AppHost.launch().get();
        assertTrue("login screen", AppHost.runUntil(
                () -> activity.getCurrentFullscreenFragment() instanceof C1LoginFragment, 20000));

        // The two arrays pair up by index: pressing nextButtons[i] must lead to screens[i]. The
        // path runs login, regions, mode, push, tutorial, then the in-app message.
        int[] nextButtons = {R.id.login_btn_next, R.id.region_btn_next, R.id.appmode_btn_next, R.id.push_btn_next, R.id.tutorial_btn_next};
        Class<?>[] screens = {RegionsFragment.class, AppModeSetupFragment.class, PushSettingsFragment.class, TutorialFragment.class,
                InappWebViewDialogFragment.class};
        for (int i = 0; i < nextButtons.length; i++) {
            Fragment current = activity.getCurrentFullscreenFragment();
            if (current instanceof RegionsFragment) {
                ListView regions = current.requireView().findViewById(R.id.regionList);
                // Row 0 is picked before Next. The "NEU" region code asserted after the loop
                // depends on this choice.
                regions.performItemClick(regions.getAdapter().getView(0, null, regions), 0, 0);
            }
            current.requireView().findViewById(nextButtons[i]).performClick();
            Class<?> expected = screens[i];
            assertTrue(expected.getSimpleName(), AppHost.runUntil(
                    () -> expected.isInstance(activity.getCurrentFullscreenFragment()), 5000));
        }
        assertEquals("NEU", RHPApp.get().getSelectedRegionCode());
        assertTrue(RHPApp.get().isBoardingDone());
        // the in-app message held back during the onboarding shows at its end
        InappWebViewDialogFragment message = (InappWebViewDialogFragment) activity.getCurrentFullscreenFragment();
        // The message text is read from the HTML last loaded into the dialog's web view.
        assertTrue(shadowOf(message.webView).getLastLoadDataWithBaseURL().data.contains("Willkommen beim Neustadter Anzeiger!"));
    }
}
