package de.brimenex.android.xmlfeatures;

import de.brimenex.android.RHPApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A theme of the topic monitor (Themenagent): a named search phrase the service watches, with the
 * articles found for it so far. The service lists a theme as
 * {"folderId": 12, "name": "...", "phrase": "...", "lastModified": "yyyy-MM-dd HH:mm:ss", "count": 7}
 * ("id" and "title" are read when "folderId" or "name" are missing; "lastModified" may also be
 * seconds since 1970).
 * Two themes are equal when they have the same id.
 */
public class Theme {

	private static final int STORE_VERSION = 1;

	/**
	 * Format of the service's dates, also used for the timestamp sent back to it.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private int themeId;
	private String title;
	private String phrase;
	/**
	 * Last change of the theme's article list on the service, null if unknown.
	 */
	private Date lastModifiedDate;
	/**
	 * Number of articles the service holds for the theme, -1 if unknown.
	 */
	private int serverArticleCount = -1;
	private List<Article> articles = new ArrayList<Article>();
	private volatile boolean updating = false;

	/**
	 * A theme of the service's list.
	 */
	public Theme(JSONObject obj) {
		// "folderId" wins over "id"; with neither key the id is -1, and all such themes are equal
		// to each other.
		themeId = obj.optInt("folderId", obj.optInt("id", -1));
		title = obj.optString("name", obj.optString("title", ""));
		phrase = obj.optString("phrase", "");
		serverArticleCount = obj.optInt("count", -1);
		Object modified = obj.opt("lastModified");
		if (modified instanceof Number) {
			// A number counts as seconds, e.g. 1714600000 becomes 1714600000000 ms.
			lastModifiedDate = new Date(((Number) modified).longValue() * 1000L);
		} else if (modified instanceof String && ((String) modified).length() > 0) {
			// A text that does not match DATE_FORMAT leaves the date null, so needsUpdate returns
			// true.
			lastModifiedDate = parseDate((String) modified);
		}
	}

	/**
	 * Reads a theme written by save(); its articles are stored separately (ArticleManager).
	 */
	public Theme(DataInputStream in) throws IOException {
		int version = in.readInt();
		// Only records of this version are read; any other version is rejected before any field is
		// read.
		if (version != STORE_VERSION) {
			throw new IOException("Unknown theme record version " + version);
		}
		themeId = in.readInt();
		title = in.readUTF();
		phrase = in.readUTF();
		long modified = in.readLong();
		// Long.MIN_VALUE is what save writes for an unknown date.
		lastModifiedDate = modified == Long.MIN_VALUE ? null : new Date(modified);
		serverArticleCount = in.readInt();
	}

	public void save(DataOutputStream out) throws IOException {
		out.writeInt(STORE_VERSION);
		out.writeInt(themeId);
		// writeUTF takes no null, so a null title is stored as "" and read back as "". A text over
		// 65535 encoded bytes makes writeUTF throw.
		out.writeUTF(title == null ? "" : title);
		out.writeUTF(phrase == null ? "" : phrase);
		out.writeLong(lastModifiedDate == null ? Long.MIN_VALUE : lastModifiedDate.getTime());
		out.writeInt(serverArticleCount);
	}

	private static Date parseDate(String value) {
		try {
			// A new SimpleDateFormat per call, since one instance must not be shared between
			// threads.
			return new SimpleDateFormat(DATE_FORMAT, Locale.GERMAN).parse(value);
		} catch (ParseException e) {
			return null;
		}
	}

	public int getThemeId() {
		return themeId;
	}

	public String getTitle() {
		return title;
	}

	public String getPhrase() {
		return phrase;
	}

	/**
	 * Last change of the theme on the service; stored with the articles once they are loaded.
	 */
	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	/**
	 * The service date of the articles held locally, in the service's format, so that only newer
	 * articles are asked for; null while none were loaded.
	 */
	public String getLastModifiedDateString() {
		// Without an ArticleManager nothing counts as loaded.
		Date stored = ArticleManager.get() != null ? ArticleManager.get().getLastModifiedDateForTheme(this) : null;
		if (stored == null) {
			return null;
		}
		return new SimpleDateFormat(DATE_FORMAT, Locale.GERMAN).format(stored);
	}

	/**
	 * True if the service changed the theme after its articles were loaded here, or if it gives no
	 * date to compare.
	 */
	public boolean needsUpdate() {
		if (lastModifiedDate == null) {
			return true;
		}
		Date stored = ArticleManager.get() != null ? ArticleManager.get().getLastModifiedDateForTheme(this) : null;
		// Equal dates need no update; only a strictly newer service date does.
		return stored == null || lastModifiedDate.after(stored);
	}

	/**
	 * True if more articles are held here than the service has, i.e. some were deleted there.
	 */
	public boolean needsUpdateDeleted() {
		synchronized (this) {
			// An unknown count (-1) never reports deletions.
			return serverArticleCount >= 0 && articles.size() > serverArticleCount;
		}
	}

	public void setUpdating(boolean updating) {
		this.updating = updating;
	}

	// ARTICLES

	/**
	 * The theme's articles; the list may be sorted in place by the caller.
	 */
	public synchronized List<Article> getArticles() {
		// The live list, not a copy. reloadArticles swaps in a new list, so a reference kept from
		// here stops following the theme.
		return articles;
	}

	public synchronized void reloadArticles(List<Article> newArticles) {
		// A new list rather than clear(), so lists handed out before keep their contents.
		articles = new ArrayList<Article>();
		if (newArticles != null) {
			articles.addAll(newArticles);
		}
	}

	/**
	 * Picks again, per article, the copy the user can read (e.g. after a purchase or once the
	 * subscriptions are loaded).
	 */
	public void reloadBoughtArticles() {
		List<Article> current;
		synchronized (this) {
			// A copy taken under the lock; the lock is not held while the app processes it.
			current = new ArrayList<Article>(articles);
		}
		if (RHPApp.get() != null) {
			reloadArticles(RHPApp.get().processArticlesList(current));
		}
	}

	public int getUnreadArticlesCount() {
		int count = 0;
		synchronized (this) {
			for (Article article : articles) {
				if (article.unreadArticle()) count++;
			}
		}
		return count;
	}

	/**
	 * Removes articles the user deleted from the theme, with their stored content, and stores the
	 * remaining list.
	 */
	public void removeArticles(Collection<Article> toRemove) {
		if (toRemove == null || toRemove.isEmpty()) {
			return;
		}
		List<Article> remaining;
		synchronized (this) {
			// Matched by Article.equals.
			articles.removeAll(toRemove);
			remaining = new ArrayList<Article>(articles);
		}
		// Without an ArticleManager the list changes only in memory.
		if (ArticleManager.get() != null) {
			for (Article article : toRemove) {
				ArticleManager.get().removeArticleData(article);
			}
			ArticleManager.get().storeArticles(this, remaining, false);
		}
	}

	/**
	 * Drops articles the service no longer lists; the caller stores the list.
	 */
	public synchronized void removeMissingArticles(ArrayList<Article> missing) {
		if (missing != null) {
			articles.removeAll(missing);
		}
	}

	/**
	 * Takes over the local state (articles, update state) of the same theme in the list it
	 * replaces.
	 */
	public void updateFromArray(List<Theme> oldThemes) {
		if (oldThemes == null) {
			return;
		}
		for (Theme old : oldThemes) {
			// The first other theme with the same id is taken.
			if (old != null && old.themeId == themeId && old != this) {
				// Copied into a new list, so the two themes do not share one.
				reloadArticles(old.getArticles());
				updating = old.updating;
				break;
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		// Only the id counts; title, phrase and dates may differ. hashCode uses the same id.
		return o instanceof Theme && ((Theme) o).themeId == themeId;
	}

	@Override
	public int hashCode() {
		return themeId;
	}
}
