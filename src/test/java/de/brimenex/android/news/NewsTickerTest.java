package de.brimenex.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.App;
import de.brimenex.android.AppHost;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After start-up the ticker holds the feed's items, newest first, with their links. */
@RunWith(RobolectricTestRunner.class)
public class NewsTickerTest {

    @Test
    public void tickerLoadsTheFeedNewestFirst() throws Exception {
        AppHost.launch();
        // Status code 1 marks app init as done; the ticker is only checked after that.
        assertTrue("app init", AppHost.runUntil(() -> App.get().getState() != null
                && App.get().getState().getStatusCode() == 1, 20000));
        assertTrue("ticker loaded", AppHost.runUntil(() -> NewsManager.get().getCurrentItems() != null
                && !NewsManager.get().getCurrentItems().isEmpty(), 20000));

        List<NewsItem> items = NewsManager.get().getCurrentItems();
        assertEquals(2, items.size());
        assertEquals("Sperrung der Rheinbrücke am Wochenende", items.get(0).getTitle());
        // Each item is no newer than the one before; equal dates are allowed.
        for (int i = 1; i < items.size(); i++)
            assertTrue(items.get(i - 1).getPublishDate().compareTo(items.get(i).getPublishDate()) >= 0);
        // The links point at the server the app was launched against.
        assertTrue(items.get(0).getUrlString().startsWith(AppHost.standIns().serverUrl()));
    }
}
