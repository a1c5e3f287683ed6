package de.brimenex.android.c1sdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;
import de.brimenex.android.AppHost;
import de.brimenex.android.MainActivity;
import de.brimenex.android.NewsTickerFragment;
import de.brimenex.android.R;
import de.brimenex.android.news.NewsManager;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** A ticker item opens its article page for a logged-in user only. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class C1TickerArticleTest {

    @Test
    public void loggedInUserGetsTheTickerArticlesBody() throws Exception {
        MainActivity activity = C1LoginTest.start();
        AppHost.standIns().c1.addUser("leser@example.org", "geheim");
        activity.getSettingsFragment().requireView().findViewById(R.id.menu_btn_pfalzticker).performClick();
        assertTrue(AppHost.runUntil(() -> activity.getCurrentFragment() instanceof NewsTickerFragment
                && NewsManager.get().getCurrentItems() != null && !NewsManager.get().getCurrentItems().isEmpty(), 20000));
        ListView list = activity.getCurrentFragment().requireView().findViewById(R.id.newsTickerItemsListView);
        WebView article = activity.getCurrentFragment().requireView().findViewById(R.id.newsTickerWebView);
        AppHost.runUntil(() -> list.getAdapter() != null, 5000);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertNull("logged out: no article", shadowOf(article).getLastLoadedUrl());

        C1LoginTest.logIn(activity, "leser@example.org", "geheim");
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(AppHost.runUntil(() -> shadowOf(article).getLastLoadedUrl() != null, 5000));
        String url = shadowOf(article).getLastLoadedUrl();
        assertTrue(url, url.startsWith(NewsManager.get().getCurrentItems().get(0).getUrlString()));
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("Eine Umleitung ist ausgeschildert."));
        }
    }
}
