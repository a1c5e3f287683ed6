/*
 * Keeps an on-disk cache in one directory for article lists per theme, article content,
 * read-article ids and per-theme update dates, and fetches missing article content from a server.
 * init must run before get returns an instance; the constructor loads read ids and theme dates
 * into memory and migrates an older integer-id file. isArticleValid looks for content in the
 * cached content file, then in the document's media, then in the themes held by
 * ThemenMonitorManager. If none has it, an ArticleUpdateTask posts the articles, stores and loads
 * the merged replies, and notifies the event bus and the weakly held listeners.
 */
package de.brimenex.android.xmlfeatures;

import com.obnomex.util.download.zip.ZipDir;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.util.HttpHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;


public class ArticleManager {

    /**
     * Event names posted through EV.post, with the collection of articles from the finished update
     * task as payload.
     */
    public  static final    String   EV_ARTICLES_UPDATE_DONE		= "EvArticlesUpdated";
    public  static final    String   EV_ARTICLES_UPDATE_FAILED	= "EvArticlesUpdateFailed";

    /**
     * Each listener gets articleUpdated once per article after an update task ends, and
     * articlesReadUpdated when the read state of an article changes.
     */
    public interface ArticleManagerListener {
        void articleUpdated(Article article, boolean success);
        void articlesReadUpdated(Article article);
    }

    /**
     * Set by init; get returns null until init has run.
     */
    private static ArticleManager               instance;

    private         File                        cacheDir;
    private         List<String>                readArticleIds;
    /**
     * Weak keys mean registration does not keep a listener alive; the values are unused. All
     * access synchronizes on the map itself.
     */
    private         WeakHashMap<ArticleManagerListener, Void> listeners	= new WeakHashMap<ArticleManagerListener, Void>();
    /**
     * Theme id to last modified date, mirrored in the .themeUpdateDates file.
     */
    private         SparseArray<Date>           themeUpdateDates;
    /**
     * Document id to media, filled by getMediaForPdfDocument and emptied only by clearCache.
     */
    private         SparseArray<PdfMedia>       mediaCache = new SparseArray<PdfMedia>();

    /**
     * Creates the cache directory if it is missing. Read errors are swallowed, so the lists can
     * end up empty or only partly filled.
     */
    private ArticleManager(String cacheDir) {
        this.cacheDir = new File(cacheDir);
        if (!this.cacheDir.exists())
            this.cacheDir.mkdirs();

        readArticleIds = new ArrayList<String>();
        themeUpdateDates = new SparseArray<Date>();

        // load the read article ids from disk
        synchronized (this) {
            readArticleIds.clear();
            FileInputStream fsArticleRead = null;
            DataInputStream dsArticleRead = null;
            try {
                // try to open the article id file
                File readFile = new File(this.cacheDir, ".artreads");
                if (readFile.exists()) {
                    fsArticleRead = new FileInputStream(readFile);
                } else {
                    // if not available, try the old file (old ids are integers)
                    readFile = new File(this.cacheDir, ".artread");
                    if (readFile.exists())
                        fsArticleRead = new FileInputStream(readFile);
                }
                if (fsArticleRead != null) {
                    // read the ids to the in-memory map
                    dsArticleRead = new DataInputStream(fsArticleRead);
                    int size = dsArticleRead.readInt();
                    for (int i = 0; i < size; i++) {
                        if (readFile.getName().equals(".artreads")) {
                            readArticleIds.add(dsArticleRead.readUTF());
                        } else {
                            readArticleIds.add(Integer.toString(dsArticleRead.readInt()));
                        }
                    }
                    // After a legacy load, saveReadArticles writes .artreads, so the next start
                    // takes the first branch; only then is the old file deleted.
                    if (readFile.getName().equals(".artread")) {
                        // write the ids to disk
                        saveReadArticles();
                        // delete the old ids file
                        readFile.delete();
                    }
                }
            } catch (Throwable ex) {
                // noop
            }
            finally {
                // When no file existed the streams are still null, and the NullPointerException
                // from close is absorbed by the empty catch.
                try { fsArticleRead.close(); } catch (Throwable ex) { }
                try { dsArticleRead.close(); } catch (Throwable ex) { }
            }
        }

        // load the last update dates for the different themes from disk
        themeUpdateDates.clear();
        FileInputStream fsThemeUpdate = null;
        DataInputStream dsThemeUpdate = null;
        try {
            // try to open the update dates file
            final File themeUpdateFile = new File(this.cacheDir, ".themeUpdateDates");
            if (themeUpdateFile.exists()) {
                fsThemeUpdate = new FileInputStream(themeUpdateFile);
                // read the dates for the different themes
                dsThemeUpdate = new DataInputStream(fsThemeUpdate);
                // Format: an int count, then pairs of int theme id and long epoch milliseconds,
                // matching what saveThemeUpdateDate writes.
                int size = dsThemeUpdate.readInt();
                for (int i = 0; i < size; i++) {
                    themeUpdateDates.put(dsThemeUpdate.readInt(), new Date(dsThemeUpdate.readLong()));
                }
            }
        } catch (Throwable ex) {
            // noop
        }
        finally {
            try { fsThemeUpdate.close(); } catch (Throwable ex) { }
            try { dsThemeUpdate.close(); } catch (Throwable ex) { }
        }

    }


    // Events
    //
    static void notifyArticlesUpdated(ArticleManager instance, Collection<Article> articles, boolean success) {
        EV.post(success ? EV_ARTICLES_UPDATE_DONE : EV_ARTICLES_UPDATE_FAILED, articles);
        synchronized (instance.listeners) {
            ArrayList<ArticleManagerListener> tmpList = new ArrayList<ArticleManagerListener>();
            for (ArticleManagerListener l : instance.listeners.keySet())
                tmpList.add(l);
            for (ArticleManagerListener l : tmpList) {
                for (Article a : articles) {
                    l.articleUpdated(a, success);
                }
            }
        }
    }
    private void notifyArticleReadChanged(Article article) {
        synchronized (listeners) {
            ArrayList<ArticleManagerListener> tmpList = new ArrayList<ArticleManagerListener>();
            for (ArticleManagerListener l : listeners.keySet()) {
                tmpList.add(l);
            }
            for (ArticleManagerListener l : tmpList)
                l.articlesReadUpdated(article);
        }
    }

    // HELPER
    //
    private synchronized void saveReadArticles() {
        FileOutputStream fsArticleOut = null;
        DataOutputStream dsArticleOut = null;
        try {
            // rewrite the read article ids to disk
            File readFile = new File(this.cacheDir, ".artreads");
            fsArticleOut = new FileOutputStream(readFile, false);
            dsArticleOut = new DataOutputStream(fsArticleOut);
            dsArticleOut.writeInt(readArticleIds.size());
            for (int i = 0; i < readArticleIds.size(); i++)
                dsArticleOut.writeUTF(readArticleIds.get(i));
        } catch (Throwable ex) {
            // noop
        } finally {
            try { fsArticleOut.close(); } catch (Throwable ex) { }
            try { dsArticleOut.close(); } catch (Throwable ex) { }
        }
    }
    /**
     * A null date is ignored. The in-memory date is updated even if the file write below fails.
     */
    private void saveThemeUpdateDate(Date updateDate, Theme theme) {
        if (updateDate == null)
            return;

        // put the update to the in-memory map
        themeUpdateDates.put(theme.getThemeId(), updateDate);
        // write the update dates for all themes to disk
        FileOutputStream fsThemeUpdate = null;
        DataOutputStream dsThemeUpdate = null;
        try {
            final File themeUpdateFile = new File(this.cacheDir, ".themeUpdateDates");
            fsThemeUpdate = new FileOutputStream(themeUpdateFile, false);
            dsThemeUpdate = new DataOutputStream(fsThemeUpdate);
            int size = themeUpdateDates.size();
            dsThemeUpdate.writeInt(size);
            // SparseArray's keyAt walks its keys in ascending order, so the file is written sorted
            // by theme id.
            for (int i = 0; i < size; i++) {
                int key = themeUpdateDates.keyAt(i);
                Date value = themeUpdateDates.get(key);
                dsThemeUpdate.writeInt(key);
                dsThemeUpdate.writeLong(value.getTime());
            }
        } catch (Throwable ex) {
            // noop
        } finally {
            try { fsThemeUpdate.close(); } catch (Throwable x) { }
            try { dsThemeUpdate.close(); } catch (Throwable x) { }
        }
    }

    // GETTER / SETTER
    //
    public static ArticleManager get() {
        return instance;
    }
    /**
     * Each call replaces the instance and rereads the files; listeners and the media cache of the
     * previous instance are not carried over.
     */
    public static void init(String cacheDirPath) {
        instance = new ArticleManager(cacheDirPath);
    }
    /**
     * Takes the instance lock and the map lock; the map lock is the one shared with notification
     * and removal.
     */
    public synchronized void addListener(ArticleManagerListener listener) {
        synchronized (listeners) {
            listeners.put(listener, null);
        }
    }
    /**
     * Clears only the in-memory media cache; no files on disk are touched.
     */
    public void clearCache() {
        mediaCache.clear();
    }
    /**
     * Null for a null theme or for a theme with no recorded date.
     */
    public Date getLastModifiedDateForTheme(Theme theme) {
        if (theme != null)
            return themeUpdateDates.get(theme.getThemeId());
        return null;
    }
    /**
     * Same lookup, with the found media kept in mediaCache.
     */
    public PdfMedia getMediaForPdfDocument(PdfDocument pdfDocument) {
        return getMediaForPdfDocument(pdfDocument, true);
    }

    /**
     * Reads the .theme<id> file written by storeArticles, with each Article built from the stream.
     * A null theme or a missing file gives an empty list. A read error midway returns the articles
     * read so far.
     */
    public List<Article> getStoredArticles(Theme theme) {
        ArrayList<Article> articles = new ArrayList<Article>();
        if (theme != null) {
            FileInputStream fsArticles = null;
            DataInputStream dsArticles = null;
            try {
                File actFile = new File(this.cacheDir, ".theme" + theme.getThemeId());
                if (actFile.exists()) {
                    fsArticles = new FileInputStream(actFile);
                    dsArticles = new DataInputStream(fsArticles);
                    int size = dsArticles.readInt();
                    for (int i = 0; i < size; i++)
                        articles.add(new Article(dsArticles));
                }
            } catch (Throwable ex) {
                // noop
            } finally {
                try { fsArticles.close(); } catch (Throwable ex) { }
                try { dsArticles.close(); } catch (Throwable ex) { }
            }
        }
        return articles;
    }

    /**
     * The id "-1" counts as having no id, so such an article is never reported as read.
     */
    public synchronized boolean isArticleRead(Article article) {
        if (article != null && !article.getArticleId().equals("-1"))
            return readArticleIds.contains(article.getArticleId());
        else
            return false;
    }

    /**
     * articleId must not be null, because equals is called on it.
     */
    public synchronized boolean isArticleRead(String articleId) {
        if (!articleId.equals("-1"))
            return readArticleIds.contains(articleId);
        else
            return false;
    }
    /* Checks whether content for the article is available from the cache, the media files
     * or the theme monitor manager; if not, an update can be triggered.
     */
    public boolean isArticleValid(Article article, boolean updateIfNecessary) {
        if (article == null)
            return false;

        boolean doUpdate = false;
        if (article.getPdfDocument() != null) {
            // first test: check for article content
            if (!article.articleContentIsPresent()) {
                // check this article for content
                JSONObject contentJSON = null;
                FileInputStream fsContent = null;
                DataInputStream dsContent = null;
                try {
                    // Content file name is .article<articleId>.<pdfDocumentId>, the same name used
                    // by storeArticleContent and removeArticleData; article "17" in document 5
                    // gives ".article17.5".
                    File contentFile = new File(cacheDir, ".article" + article.getArticleId() + "." + article.getPdfDocumentId());
                    if (contentFile.exists()) {
                        fsContent = new FileInputStream(contentFile);
                        dsContent = new DataInputStream(fsContent);
                        String jsonStr = dsContent.readUTF();
                        contentJSON = new JSONObject(jsonStr);
                    }
                } catch (Throwable ex) {
                    // no article found ==> noop
                } finally {
                    try { fsContent.close(); } catch (Throwable ex) { }
                    try { dsContent.close(); } catch (Throwable ex) { }
                }
                if (contentJSON != null)
                    article.loadContent(contentJSON);

                // second test: check the media files
                if (!article.articleContentIsPresent()) {
                    // Each link of the App state chain is null-checked. findDocumentById may yield
                    // null, in which case getMediaForPdfDocument returns null.
                    if (App.get() != null && App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
                        final PdfDocument pdfDocument = App.get().getState().getPdfPlaces().findDocumentById(article.getPdfDocumentId());
                        final PdfMedia pdfMedia = get().getMediaForPdfDocument(pdfDocument);
                        article.loadContent(pdfMedia);
                    }
                    // third test: check the shared instance of theme monitor manager
                    if (!article.articleContentIsPresent()) {
                        String toFindArticleId = article.getArticleId();
                        int toFindArticlePage = article.getPage();
                        int toFindArticleDocument = article.getPdfDocumentId();
                        contentJSON = null;
                        // The labeled break leaves both loops at the first article that matches
                        // id, page and document id; a match on the id alone is not enough.
                        if (ThemenMonitorManager.get() != null && ThemenMonitorManager.get().getThemes() != null) {
                            themeLoop:
                            for (Theme theme : ThemenMonitorManager.get().getThemes()) {
                                for (Article art : theme.getArticles()) {
                                    if (art.getArticleId().equals(toFindArticleId)) {
                                        if (art.getPage() == toFindArticlePage && art.getPdfDocumentId() == toFindArticleDocument) {
                                            contentJSON = art.getJSONObject();
                                            break themeLoop;
                                        }
                                    }
                                }
                            }
                        }
                        if (contentJSON != null)
                            article.loadContent(contentJSON);
                        // we couldn't find data for the specified article and it has to be updated
                        if (!article.articleContentIsPresent())
                            doUpdate = true;
                    }
                }
            }
        } else
            doUpdate = true;
        // update if necessary and allowed
        if (doUpdate && updateIfNecessary) {
            ArrayList<Article> update = new ArrayList<Article>();
            update.add(article);
            updateArticles(update, true);
        }
        return !doUpdate;
    }

    /**
     * Adds an id only once. It saves and notifies only when the set of read ids actually changes,
     * and notifies while still holding the instance lock.
     */
    public synchronized void markArticleAsRead(Article article) {
        if (article != null && !article.getArticleId().equals("-1")) {
            String readId = article.getArticleId();
            if (!readArticleIds.contains(readId)) {
                readArticleIds.add(readId);
                saveReadArticles();
                notifyArticleReadChanged(article);
            }
        }
    }

    /**
     * Deletes only the content file; the theme list files keep the article. A missing file is
     * ignored because delete just returns false.
     */
    public void removeArticleData(Article article) {
        if (article != null) {
            try {
                File contentFile = new File(cacheDir, ".article" + article.getArticleId() + "." + article.getPdfDocumentId());
                contentFile.delete();
            } catch (Throwable ex) {
                // noop
            }
        }
    }

    public void removeListener(ArticleManagerListener listener) {
        synchronized (listeners) {
            if (listeners.keySet().contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Uses the same layout as the theme files: a count, then each Article.save entry. A null list
     * writes a count of 0. Returns null on any failure, which can leave a partly written file.
     */
    public File serializeArticlesToFile(List<Article> articles, String fileName) {
        FileOutputStream fsOut = null;
        DataOutputStream dsOut = null;
        File ret = null;
        try {
            File file = new File(cacheDir, fileName);
            fsOut = new FileOutputStream(file, false);
            dsOut = new DataOutputStream(fsOut);
            if (articles != null) {
                dsOut.writeInt(articles.size());
                for (int i = 0; i < articles.size(); i++)
                    articles.get(i).save(dsOut);
            } else
                dsOut.writeInt(0);
            ret = file;
        } catch (Throwable ex) {
            ret = null;
        } finally {
            try { fsOut.close(); } catch (Throwable ex) { }
            try { dsOut.close(); } catch (Throwable ex) { }
        }
        return ret;
    }

    /**
     * Overwrites the content file with one writeUTF string. Text whose modified UTF-8 form exceeds
     * 65535 bytes makes writeUTF throw, and the exception is swallowed.
     */
    public void storeArticleContent(Article article, JSONObject articleContent) {
        if (article == null || articleContent == null)
            return;

        FileOutputStream fsArticle = null;
        DataOutputStream dsArticle = null;
        try {
            File articleFile = new File(cacheDir, ".article" + article.getArticleId() + "." + article.getPdfDocumentId());
            fsArticle = new FileOutputStream(articleFile, false);
            dsArticle = new DataOutputStream(fsArticle);
            dsArticle.writeUTF(articleContent.toString());
        } catch (Throwable ex) {
            // noop
        } finally {
            try { fsArticle.close(); } catch (Throwable x) { }
            try { dsArticle.close(); } catch (Throwable x) { }
        }
    }
    /**
     * Rewrites the .theme<id> file. The theme's date is saved only when updateTimes is set and
     * after every article has been written, so a failed write leaves the old date.
     */
    public void storeArticles(Theme theme, List<Article> articles, boolean updateTimes) {
        if (theme != null) {
            FileOutputStream fsOut = null;
            DataOutputStream dsOut = null;
            try {
                File actFile = new File(this.cacheDir, ".theme" + theme.getThemeId());
                fsOut = new FileOutputStream(actFile, false);
                dsOut = new DataOutputStream(fsOut);
                if (articles != null) {
                    dsOut.writeInt(articles.size());
                    for (int i = 0; i < articles.size(); i++)
                        articles.get(i).save(dsOut);
                } else
                    dsOut.writeInt(0);
                if (updateTimes)
                    saveThemeUpdateDate(theme.getLastModifiedDate(), theme);
            } catch (Throwable ex) {
                // noop
            } finally {
                try { fsOut.close(); } catch (Throwable x) { }
                try { dsOut.close(); } catch (Throwable x) { }
            }
        }
    }

    /**
     * Clears every read id and rewrites the file; no listener is notified.
     */
    public synchronized void unmarkAllArticlesAsRead() {
        readArticleIds.clear();
        saveReadArticles();
    }

    /**
     * Mirror of markArticleAsRead: it saves and notifies only when the id was actually present.
     */
    public synchronized void unmarkArticleAsRead(Article article) {
        if (article != null && !article.getArticleId().equals("-1")) {
            String readId = article.getArticleId();
            if (readArticleIds.contains(readId)) {
                readArticleIds.remove(readId);
                saveReadArticles();
                notifyArticleReadChanged(article);
            }
        }
    }

    /**
     * Both paths run in the background. async uses the parallel THREAD_POOL_EXECUTOR, and
     * otherwise AsyncTask's default serial executor is used; onPostExecute runs on the main thread
     * either way.
     */
    public void updateArticles(List<Article> articles, boolean async) {
        ArticleUpdateTask task = new ArticleUpdateTask(articles);
        if (async)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    /**
     * Returns the cached media for the document id when present. Otherwise PdfMediaManager is
     * asked only when the document's zip dir is STATUS_READY. A null result is never cached, and
     * storeInAppCache false skips caching.
     */
    public PdfMedia getMediaForPdfDocument(PdfDocument pdfDocument, boolean storeInAppCache) {
        if (pdfDocument == null)
            return null;

        PdfMedia ret = null;
        Integer docId = pdfDocument.getId();

        if (mediaCache.get(docId) != null)
            ret = mediaCache.get(docId);
        else {
            if (App.get().getZipDirForDoc(pdfDocument).getStatus() == ZipDir.STATUS_READY)
                if ((ret = PdfMediaManager.get().getMedia(pdfDocument)) != null)
                    if (storeInAppCache)
                        mediaCache.put(docId, ret);
        }
        return ret;
    }

    // TASKS
    //
    private class ArticleUpdateTask extends AsyncTask<Void, Void, Platform.PlatformResult<Boolean>> {

        private List<Article> articles = null;

        public ArticleUpdateTask(List<Article> articles) {
            this.articles = articles;
        }

        @Override
        protected Platform.PlatformResult<Boolean> doInBackground(Void... params) {
            Platform.PlatformResult<Boolean> ret = null;

            String articleURL = null;
            HashMap<String, String> articleParams = null;

            String requestResult = null;

            if (articles != null) {
                // try to get the url for article search
                if (App.get() != null && App.get().getState() != null && App.get().getState().getMainJSON() != null)
                    articleURL = App.get().getState().getMainJSON().getParameters().get("Articles");

                try {
                    JSONArray lookupList = new JSONArray();
                    JSONObject parentObj = null;
                    for (Article a : articles) {
                        JSONObject obj = new JSONObject();
                        obj.put("document", a.getPdfDocumentId());
                        obj.put("article", a.getArticleId());
                        lookupList.put(obj);
                    }
                    if (lookupList.length() > 0) {
                        parentObj = new JSONObject();
                        parentObj.put("articles", lookupList);
                        articleParams = new HashMap<String, String>();
                        articleParams.put("articles", parentObj.toString());
                    }
                } catch (Throwable ex) {
                    // noop
                }
                if (articleURL != null && articleParams != null) {
                    ret = new Platform.PlatformResult<Boolean>();
                    try
                    {
                        HttpHelper.Response<String> response = HttpHelper.RequestPost(articleURL, articleParams);
                        if (response.httpOK()) {
                            requestResult = response.getContent();

                            // A reply starting with '[' is read as an array of objects keyed by
                            // articleId; any other reply sets result to null. An empty reply makes
                            // charAt(0) throw, which is caught below.
                            char firstChar = requestResult.trim().charAt(0);
                            if (firstChar == '[')
                            {
                                ret.result = Boolean.TRUE;
                                JSONArray retArray = new JSONArray(requestResult);
                                for (int i = 0; i < retArray.length(); i++)
                                {
                                    JSONObject respObject = retArray.getJSONObject(i);
                                    String respArticle = respObject.optString("articleId", "-1");
                                    // Every field of a matching reply is copied over the article's
                                    // existing JSON, so server values win. The merged content is
                                    // written to disk and loaded. Articles with no reply entry
                                    // stay unchanged, yet the result is still TRUE.
                                    for (Article a : articles)
                                    {
                                        if (a.getArticleId().equals(respArticle)) {
                                            JSONObject newData = a.getJSONObject();
                                            Iterator<String> keys = respObject.keys();
                                            while (keys.hasNext()) {
                                                String key = keys.next();
                                                newData.put(key, respObject.get(key));
                                            }
                                            storeArticleContent(a, newData);
                                            a.loadContent(newData);
                                        }
                                    }
                                }
                            } else
                                ret.result = null;

                        } else
                            ret.comStatus = false;
                    }
                    catch (Exception ex)
                    {
                        ret.comStatus = false;
                        ret.result = null;
                    }

                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
            super.onPostExecute(result);
            // Success is reported only when result.result is TRUE; a null result, a null value or
            // FALSE all report failure. comStatus is not consulted.
            if (result == null || (result != null && result.result == null) || (result != null && result.result != null && !result.result))
                notifyArticlesUpdated(ArticleManager.this, articles, false);
            else if (result != null && result.result != null && result.result)
                notifyArticlesUpdated(ArticleManager.this, articles, true);
        }
    }
}
