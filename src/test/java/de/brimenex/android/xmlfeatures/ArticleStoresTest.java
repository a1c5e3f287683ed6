package de.brimenex.android.xmlfeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.obnomex.p4p.bookmarks.Bookmark;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local stores, written and read back as after a restart of the app (each manager
 * initialised again on the same directory, as RHPApp.onArchivModelLoaded does): the Merkzettel
 * (MerkzettelManager, article bookmarks) and the article store of the topic monitor
 * (ArticleManager: a theme's articles, its update date, the read marks).
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleStoresTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The JSON is shaped like a loaded article's content; "resort" comes back as the category (see
     * the bookmark check below).
     */
    private static Article article(String id, int doc, int page, String title) throws Exception {
        Article a = new Article(id, doc, page);
        a.loadContent(new JSONObject().put("content", new JSONObject().put("title", title)
                .put("body", "<p>" + title + " – Text</p>").put("resort", "Lokales")));
        return a;
    }

    @Test
    public void merkzettelKeepsItsArticlesAcrossARestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArticleManager.init(tmp.newFolder("articles").getAbsolutePath());
        MerkzettelManager.init(context);
        MerkzettelManager.get().loadData();
        // The space, slash and umlaut in the id check that ids come back unchanged from storage.
        Article kept = article("a 1/ü", 110117779, 3, "Wochenmarkt zieht um");
        Article dropped = article("a2", 110117779, 4, "Heimsieg");
        assertNotNull(MerkzettelManager.get().addMerkzettel(kept, 1101, new Date(1714694400000L)));
        assertNotNull(MerkzettelManager.get().addMerkzettel(dropped, 1101, new Date(1714694400000L)));
        // The removed bookmark must not reappear after the restart below.
        assertNotNull(MerkzettelManager.get().removeMerkzettel(dropped));
        assertFalse(MerkzettelManager.get().hasMerkzettel(dropped));

        // Initialising again on the same context acts as a restart; loadData() returns true once
        // the stored data has been read.
        MerkzettelManager.init(context);
        assertTrue(MerkzettelManager.get().loadData());
        List<Bookmark> all = MerkzettelManager.get().getAllBookmarks();
        assertEquals(1, all.size());
        ArticleBookmark bookmark = (ArticleBookmark) all.get(0);
        assertEquals("a 1/ü", bookmark.getArticleId());
        assertEquals(110117779, bookmark.getIssueId());
        assertEquals(3, bookmark.getPageIdx());
        assertEquals(1101, bookmark.getGroupId());
        assertEquals("Wochenmarkt zieht um", bookmark.getArticle().getTitle());
        assertEquals("Lokales", bookmark.getArticle().getCategory());
        assertTrue(MerkzettelManager.get().hasMerkzettel(110117779, 3, "a 1/ü"));
        // The key of the removed bookmark is not found after the reload.
        assertFalse(MerkzettelManager.get().hasMerkzettel(110117779, 4, "a2"));
        // The per-issue lookup holds only the kept bookmark, though both were added to that issue.
        assertEquals(1, MerkzettelManager.get().getBookmarksByDocId(110117779).getBookmarks().size());
    }

    @Test
    public void themeArticlesAndReadMarksSurviveARestart() throws Exception {
        String dir = tmp.newFolder("articles").getAbsolutePath();
        ArticleManager.init(dir);
        Theme theme = new Theme(new JSONObject("{\"folderId\":7,\"name\":\"Markt\",\"phrase\":\"Wochenmarkt\","
                + "\"count\":2,\"lastModified\":1714694400}"));
        Article first = article("a1", 110117779, 1, "Wochenmarkt zieht um");
        Article second = article("a9", 110117777, 2, "Markt am Sonntag");
        // Stored in this order; the read-back below expects the same order.
        ArticleManager.get().storeArticles(theme, Arrays.asList(first, second), true);
        ArticleManager.get().markArticleAsRead(second);

        // Restart on the same directory; the articles, update date and read mark are read from
        // disk.
        ArticleManager.init(dir);
        List<Article> stored = ArticleManager.get().getStoredArticles(theme);
        assertEquals(Arrays.asList(first, second), stored);
        assertEquals("Markt am Sonntag", stored.get(1).getTitle());
        assertEquals("<p>Wochenmarkt zieht um – Text</p>", stored.get(0).getText());
        // The theme's update date is the lastModified value it was built from.
        assertEquals(theme.getLastModifiedDate(), ArticleManager.get().getLastModifiedDateForTheme(theme));
        assertTrue(ArticleManager.get().isArticleRead(second));
        assertFalse(ArticleManager.get().isArticleRead(first));
        // A theme with nothing stored yields an empty list, not null.
        assertTrue(ArticleManager.get().getStoredArticles(new Theme(new JSONObject("{\"folderId\":8}"))).isEmpty());

        // Unmarking is persisted too, as the restart after it shows.
        ArticleManager.get().unmarkArticleAsRead(second);
        ArticleManager.init(dir);
        assertFalse(ArticleManager.get().isArticleRead(second));
        // A null theme gives a null date rather than an exception.
        assertNull(ArticleManager.get().getLastModifiedDateForTheme(null));
    }
}
