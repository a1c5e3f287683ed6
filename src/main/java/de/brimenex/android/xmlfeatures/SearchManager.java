/*
 * Runs a global article search against a server endpoint and hands the results to a listener.
 * init() must run before get() returns the singleton. performArticleSearch starts a SearchTask on
 * the thread-pool executor, so searches can run in parallel. doInBackground posts the request,
 * turns the JSON array into Article objects, filters and caps them, and onPostExecute passes the
 * list to the listener on the main thread.
 */
package de.brimenex.android.xmlfeatures;

import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Platform;
import com.obnomex.util.HttpHelper;

import de.brimenex.android.RHPApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchManager
{

    public interface SearchManagerListener
    {
        void searchFinished(String phrase, List<Article> result);
    }

    private static SearchManager instance = null;

    private SearchManager()
    {

    }

    /**
     * Returns null until init() has run.
     */
    public static SearchManager get()
    {
        return instance;
    }

    public static void init()
    {
        instance = new SearchManager();
    }

    public void performArticleSearch(String phrase, SearchManagerListener listener, String place, String category)
    {
        SearchTask task = new SearchTask(listener, phrase, place, category);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class SearchTask extends AsyncTask<Void,Void,Platform.PlatformResult>
    {
        private SearchManagerListener listener;
        private String phrase;
        private String placeId;
        private String category;

        public SearchTask(SearchManagerListener listener, String phrase, String placeId, String category)
        {
            this.listener = listener;
            this.phrase = phrase;
            this.placeId = placeId;
            this.category = category;
        }

        @Override
        protected Platform.PlatformResult<List<Article>> doInBackground(Void[] objects)
        {
            String url = null;
            // The endpoint is the GlobalSearch parameter of the main JSON. If any link in that
            // chain is null, url stays null and no request is made.
            if(App.get() != null && App.get().getState() != null && App.get().getState().getMainJSON() != null)
            {
                url = App.get().getState().getMainJSON().getParameters().get("GlobalSearch");
            }
            HashMap<String, String> data = null;
            // Reading the application id can throw when the app state is missing. Any exception
            // here resets both data and url, so the task returns a null result.
            try
            {
                data = new HashMap<>();
                data.put("application_id", "" + App.get().getState().getMainJSON().getAppId());
                data.put("phrase", phrase);
                // Asks the server for up to 500 hits, of which at most 100 are kept below.
                data.put("limit", Integer.toString(500));
                // A null or empty place or category is left out of the form rather than sent
                // blank.
                if(placeId != null && placeId.length() > 0)
                {
                    data.put("pdf_place_id", placeId);
                }
                if(category != null && category.length() > 0)
                {
                    data.put("category", category);
                }

            }
            catch (Throwable tr)
            {
                data = null;
                url = null;
            }

            Platform.PlatformResult<List<Article>> res = null;

            if(url != null && data != null)
            {
                res = new Platform.PlatformResult<>();

                try
                {
                    HttpHelper.Response<String> response = HttpHelper.RequestPost(url, data);
                    if(response.httpOK())
                    {
                        String content = response.getContent();
                        JSONArray array = new JSONArray(content);
                        res.result = new ArrayList<>();
                        List<Article> invalidArtiles = new ArrayList<>();
                        for(int i = 0; i < array.length(); i++)
                        {
                            JSONObject articlejson = array.getJSONObject(i);
                            // Missing fields fall back to -1, as the string "-1" for article_id.
                            int pdfID = articlejson.optInt("document_id", -1);
                            String articleID = articlejson.optString("article_id", "-1");
                            int startpage = articlejson.optInt("page", -1);
                            Article article = new Article(articleID, pdfID, startpage);
                            article.getPdfDocument();
                            res.result.add(article);
                        }
                        // The processed list replaces the raw one and is cut to its first 100
                        // entries; for example, 250 processed articles keep entries 0 to 99.
                        // subList is a view backed by the processed list.
                        res.result = RHPApp.get().processArticlesList(res.result);
                        if(res.result.size() > 100)
                            res.result = res.result.subList(0, 100);

                        // Articles that isArticleValid rejects are collected and passed together
                        // to updateArticles.
                        for(int i = 0; i < res.result.size(); i++)
                        {
                            Article a = res.result.get(i);
                            if(!ArticleManager.get().isArticleValid(a, false))
                                invalidArtiles.add(a);
                        }
                        ArticleManager.get().updateArticles(invalidArtiles, false);
                    }
                    else
                    {
                        // On a non-OK HTTP status the result object is still returned, with
                        // comStatus false.
                        res.comStatus = false;
                    }
                }
                catch (Exception tr)
                {
                    // A parse or network exception also clears the result, so the listener
                    // receives null.
                    res.comStatus = false;
                    res.result = null;
                }
            }
            return res;
        }


        @Override
        protected void onPostExecute(Platform.PlatformResult result)
        {
            super.onPostExecute(result);
            if (listener != null)
            {
                // no result object when the search URL or request data is missing
                listener.searchFinished(phrase, result != null ? (List<Article>) result.result : null);
            }
        }

    }

}
