package de.brimenex.android.c1sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import de.brimenex.android.AppHost;
import de.brimenex.android.C1CardFragment;
import de.brimenex.android.InappWebViewDialogFragment;
import de.brimenex.android.MainActivity;
import de.brimenex.android.R;
import de.brimenex.stubs.C1Server;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The menu's card shows the logged-in user's card with a card entitlement, else the no-card page. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class C1CardTest {

    @Test
    public void cardScreenShowsTheUsersCardOnlyWithACardEntitlement() throws Exception {
        MainActivity activity = C1LoginTest.start();
        C1Server c1 = AppHost.standIns().c1;
        c1.addUser("anna.schmidt@example.org", "geheim");
        View cardButton = activity.getSettingsFragment().requireView().findViewById(R.id.menu_btn_card);

        C1LoginTest.logIn(activity, "anna.schmidt@example.org", "geheim");
        cardButton.performClick();
        assertTrue(AppHost.runUntil(() -> activity.getCurrentFullscreenFragment() instanceof InappWebViewDialogFragment
                && String.valueOf(shadowOf((WebView) activity.getCurrentFullscreenFragment().requireView()
                .findViewById(R.id.webView)).getLastLoadedUrl()).contains("/info/nocard.html"), 5000));
        C1LoginTest.logOut(activity);

        c1.grantEntitlement(c1.userIdFor("anna.schmidt@example.org"), "brimenex-card-a1");
        C1LoginTest.logIn(activity, "anna.schmidt@example.org", "geheim");
        cardButton.performClick();
        assertTrue(AppHost.runUntil(() -> activity.getCurrentFragment() instanceof C1CardFragment, 5000));
        View card = activity.getCurrentFragment().requireView();
        assertEquals("Anna Schmidt", ((TextView) card.findViewById(R.id.card_user_info_label)).getText().toString());
        assertEquals("anna.schmidt@example.org", ((TextView) card.findViewById(R.id.card_number_label)).getText().toString());
        ImageView icon = card.findViewById(R.id.card_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(R.drawable.card_blue, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
