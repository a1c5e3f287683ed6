package de.brimenex.android.xmlfeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.brimenex.android.AppHost;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The global search posts the phrase to the publisher and maps the hits to catalogue issues. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {

    @Test
    public void searchFindsTheArticlesOfTheRegionsIssues() throws Exception {
        AppHost.launch();
        // SearchManager.get() stays null until app init has created it.
        assertTrue("search ready", AppHost.runUntil(() -> SearchManager.get() != null, 20000));

        // The answer arrives through the callback; null means no answer yet, which is what the
        // polling waits on.
        AtomicReference<List<Article>> hits = new AtomicReference<>();
        SearchManager.get().performArticleSearch("Radweg", (phrase, result) -> hits.set(result), null, null);
        assertTrue("search answer", AppHost.runUntil(() -> hits.get() != null, 10000));
        assertFalse(hits.get().isEmpty());
        for (Article article : hits.get())
            assertNotNull("issue of a hit in the catalogue", article.getPdfDocument());

        AtomicReference<List<Article>> none = new AtomicReference<>();
        // A phrase without hits answers with an empty list, not null. That lets the answer be told
        // apart from no answer yet.
        SearchManager.get().performArticleSearch("Xylophonkonzert", (phrase, result) -> none.set(result), null, null);
        assertTrue("search answer", AppHost.runUntil(() -> none.get() != null, 10000));
        assertEquals(0, none.get().size());
    }
}
