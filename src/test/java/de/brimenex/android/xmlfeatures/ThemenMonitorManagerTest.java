package de.brimenex.android.xmlfeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import de.brimenex.android.AppHost;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The topic monitor after app init: a theme created on the content stand-in's
 * /feature/topicmonitor (the main JSON's TopicMonitor parameter) comes back in the list answer
 * with the articles of the catalogue that match its phrase; a second theme of the same phrase is
 * refused as existing; a deleted theme leaves the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemenMonitorManagerTest {

    @Test
    public void themeIsCreatedListedWithItsArticlesAndDeleted() throws Exception {
        AppHost.launch();
        // Themes are only created once app init is done, the manager exists and an app id is set.
        assertTrue(AppHost.runUntil(() -> App.get().getState() != null && App.get().getState().getStatusCode() == 1
                && ThemenMonitorManager.get() != null && Settings.get().getAppId() != null
                && !Settings.get().getAppId().isEmpty(), 60000));
        ThemenMonitorManager tm = ThemenMonitorManager.get();

        AtomicReference<String> created = new AtomicReference<>();
        // Success and the exists flag are joined into one string, so one assertion checks both;
        // null means no answer yet.
        tm.createTheme("Markt", "Wochenmarkt", null, (success, exists) -> created.set(success + "/" + exists));
        assertTrue(AppHost.runUntil(() -> created.get() != null, 10000));
        assertEquals("true/false", created.get());
        assertEquals(1, tm.getThemes().size());
        Theme theme = tm.getThemes().get(0);
        assertEquals("Markt", theme.getTitle());
        assertEquals("Wochenmarkt", theme.getPhrase());

        created.set(null);
        // The lower-case phrase counts as the same phrase: it is refused as existing (false/true).
        tm.createTheme("Markt 2", "wochenmarkt", null, (success, exists) -> created.set(success + "/" + exists));
        assertTrue(AppHost.runUntil(() -> created.get() != null, 10000));
        assertEquals("false/true", created.get());

        // the list answer, then the theme's articles: the issue of 2024-05-03 reports the market
        tm.update(null);
        // The theme's articles load after the list answer, so the wait is for a theme with
        // articles.
        assertTrue(AppHost.runUntil(() -> !tm.getThemes().isEmpty() && !tm.getThemes().get(0).getArticles().isEmpty(), 10000));
        List<Article> articles = tm.getThemes().get(0).getArticles();
        for (Article a : articles) {
            assertTrue(a.getTitle(), a.getTitle().contains("Wochenmarkt"));
            // The matching issue belongs to group 1101, region NEU.
            assertEquals(1101, a.getPdfDocument().getGroupId());
        }

        tm.removeThemes(null, Collections.singletonList(tm.getThemes().get(0)));
        assertTrue(AppHost.runUntil(() -> tm.getThemes().isEmpty(), 10000));
        // and the server's list agrees
        AtomicInteger listed = new AtomicInteger();
        // The local list is already empty after the removal. Only the list-updated callback shows
        // that the server's answer has arrived.
        ThemenMonitorManagerListener listener = new ThemenMonitorManagerListener() {
            public void themeListUpdated() {
                listed.incrementAndGet();
            }

            public void themeUpdateStarted(Theme t) {
            }

            public void themeUpdated(Theme t) {
            }
        };
        tm.addListener(listener);
        tm.update(null);
        assertTrue(AppHost.runUntil(() -> listed.get() > 0, 10000));
        // Still empty after the server's list, so the deletion reached the server.
        assertTrue(tm.getThemes().isEmpty());
    }
}
