/*
 * Keeps the app's single list of news items, loaded from an RSS feed on a background AsyncTask,
 * sorted newest first and announced through EV events. The first get() creates the instance and
 * starts a load. reloadTask is non-null while a load runs, so further start requests are ignored
 * until onPostExecute clears it.
 */
package de.brimenex.android.news;

import android.content.Context;
import android.os.AsyncTask;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewsManager {
	
	public static final String EV_NEWS_RELOADED = "ev_news_reloaded", EV_NEWS_ERROR = "ev_news_error";
	public static final String PREFS_NEWS_URL = "prefs_news_url";
	public static final String TAG = "RHP_"+NewsManager.class.getSimpleName();
	public static final boolean DBG = false;
	/**
	 * Replaced as a whole by the background task on success rather than changed in place; on
	 * failure the previous list stays.
	 */
	ArrayList<NewsItem> currentItems = new ArrayList<NewsItem>();
	private static NewsManager instance = null;
	
	private NewsReloadTask reloadTask = null;
	String feedUrl = null;
	
	public static NewsManager get() {
		if (instance==null) {
			instance = new NewsManager();
			instance.startReloadRssTask();;
		}
		return instance;
	}
	
	/**
	 * Returns a list of current, sorted news elements
	 * @return
	 */
	public ArrayList<NewsItem> getCurrentItems() {
		return currentItems;
	}
	
	protected NewsManager() {
		
	}
	
	public void startReloadRssTask() {
		if (reloadTask!=null) {
			//Already running
			return;
		}
		try {
			// The feed URL comes from the RSSFeedUrl parameter if present, else the last stored
			// one, else the built-in default.
			String url = App.get().getState().getMainJSON().getParameter("RSSFeedUrl");
			if (url!=null) {
				//Bei jedem Start in sharedprefs ablegen
				feedUrl = url;
				// Stored on every start so a later run without the parameter can reuse it.
				App.get().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString(PREFS_NEWS_URL, feedUrl).commit();
			} else {
				feedUrl = App.get().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(PREFS_NEWS_URL, null);
				if (feedUrl==null) feedUrl = "https://www.newsfeed.example/ticker.rss";
			}
		} catch (Throwable t) {
			// Any exception while resolving falls back to the stored URL only, with no default, so
			// a null result starts no task.
			feedUrl = App.get().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(PREFS_NEWS_URL, null);
		}
		if (feedUrl!=null) {
			reloadTask = new NewsReloadTask();
			reloadTask.execute();
		}
	}
	
	private class NewsReloadTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			
			ArrayList<NewsItem> items = new ArrayList<>();
			
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					// Disables external entity resolution; a parser that rejects these features is
					// still used without them.
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException ignored) {
					//Parser kennt diese Features nicht
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(feedUrl);
				Element e = doc.getDocumentElement();
				NodeList nl1 = e.getElementsByTagName("item");
				for (int i=0;i<nl1.getLength();i++) {
					Node kid = nl1.item(i);
					try {
						NewsItem caItem = new NewsItem(kid);
						items.add(caItem);
						// Undated items get the current time minus i seconds, so items 0 and 2 get
						// now and now minus 2000 ms, which keeps their feed order after the
						// newest-first sort.
						if (caItem.getPublishDate()==null) {
							//Fallback, else lateron it will not be possible to order them properly
							caItem.setPublishDate( new Date(System.currentTimeMillis()-(i*1000)));
						}
					} catch (Throwable t) {
						//Fehlerhaftes Item ueberspringen
					}
				}
				
				
				Collections.sort(items, PUBDATE_DATE_COMPARATOR);
			} catch (Throwable t) {
				// Any failure in fetching, parsing or sorting returns false and leaves
				// currentItems untouched.
				return false;
			}
			
			//Ergebnis innerhalb des tasks direkt setzen
			currentItems = items;
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				EV.post(EV_NEWS_RELOADED, result);
			} else {
				EV.post(EV_NEWS_ERROR, result);
			}
			// Cleared here on the main thread after the event is posted, which lets the next
			// startReloadRssTask call run.
			reloadTask = null;
		}
		
	}
	
	public static Comparator<NewsItem> PUBDATE_DATE_COMPARATOR
    = new Comparator<NewsItem>() {

		public int compare(NewsItem e1, NewsItem e2) {      
            // Compares e2 to e1 to order newest first; both dates must be non-null, which the
            // loading loop ensures for every item it adds.
            return e2.getPublishDate().compareTo(e1.getPublishDate());
        }

	};
}
