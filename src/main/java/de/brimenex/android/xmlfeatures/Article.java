package de.brimenex.android.xmlfeatures;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.pdfmedia.PdfMedia;

import de.brimenex.android.RHPApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One article of an issue, found by the global search, the topic monitor or put on the
 * Merkzettel. It is identified by article id, issue (pdf document) id and page number. Its data is
 * kept as an article JSON item of the issue media (media_type "article_json"), so the article view
 * can show it directly; the text itself sits in the item's "content" object (title, subtitle,
 * body, ...) and is missing until it was loaded from the media files or the "Articles" service.
 */
public class Article implements Parcelable, Comparable<Article> {

	/**
	 * Record layout written by save(): version, article id, issue id, page, group id, release date,
	 * article JSON. Version 2 records hold the JSON as one UTF string and no group or date; version
	 * 1 records hold only a numeric article id.
	 */
	private static final int STORE_VERSION = 3;

	private static final String KEY_MEDIA_TYPE = "media_type";
	private static final String KEY_PAGE = "page";
	private static final String KEY_SEARCH_ARTICLE_ID = "article_id";
	private static final String KEY_SEARCH_DOCUMENT_ID = "document_id";
	private static final String KEY_CATEGORY = "category";
	private static final String CONTENT_TITLE = "title";
	private static final String CONTENT_TEXT = "body";
	private static final String CONTENT_RESORT = "resort";

	private String articleId;
	private int pdfDocumentId;
	private int page;
	/**
	 * -1 and Long.MIN_VALUE mean unknown. getPdfDocument() fills them in once the issue is found,
	 * and save() stores them.
	 */
	private int documentGroupId = -1;
	private long documentReleaseDate = Long.MIN_VALUE;
	/**
	 * Replaced as a whole by loadContent(), never partly, so readers on other threads see either
	 * the old item or the new one.
	 */
	private volatile JSONObject json;
	/**
	 * Not written by save() or writeToParcel(); getPdfDocument() looks it up again.
	 */
	private transient PdfDocument pdfDocument;

	/**
	 * An article of a search answer; its content is loaded later.
	 */
	public Article(String articleId, int pdfDocumentId, int page) {
		// A null id becomes "-1". This keeps articleId non-null, which equals(), hashCode() and
		// compareTo() rely on.
		this.articleId = articleId == null ? "-1" : articleId;
		this.pdfDocumentId = pdfDocumentId;
		this.page = page;
		// completeJson() writes articleId, pdfDocumentId and page into the item, so those fields
		// must be set before it is called.
		this.json = completeJson(new JSONObject());
	}

	/**
	 * An article handed over by the article view: either its article JSON item or only its id.
	 */
	public Article(String articleJsonOrId, int pdfDocumentId) {
		this.pdfDocumentId = pdfDocumentId;
		this.page = -1;
		JSONObject obj = null;
		// Only text that starts with "{" is parsed. Malformed JSON falls back to using the whole
		// string as the article id.
		if (articleJsonOrId != null && articleJsonOrId.trim().startsWith("{")) {
			try {
				obj = new JSONObject(articleJsonOrId);
			} catch (JSONException e) {
				obj = null;
			}
		}
		if (obj != null) {
			this.articleId = readArticleId(obj);
			this.page = obj.optInt(KEY_PAGE, -1);
			this.json = completeJson(obj);
		} else {
			this.articleId = articleJsonOrId == null ? "-1" : articleJsonOrId;
			this.json = completeJson(new JSONObject());
		}
	}

	/**
	 * An article of a topic monitor answer.
	 *
	 * @param theme the theme the article was found for
	 */
	public Article(JSONObject obj, Theme theme) {
		this.articleId = readArticleId(obj);
		// Document id from the media key, else the search answer's key, else -1.
		this.pdfDocumentId = obj.optInt(PdfMedia.PdfArticleJson.DOCUMENT_ID, obj.optInt(KEY_SEARCH_DOCUMENT_ID, -1));
		this.page = obj.optInt(KEY_PAGE, -1);
		this.json = completeJson(obj);
	}

	/**
	 * Reads a record written by save().
	 */
	public Article(DataInputStream in) throws IOException {
		// Version 1 records hold only a numeric id; issue and page stay unknown (-1).
		int version = in.readInt();
		if (version == 1) {
			articleId = Integer.toString(in.readInt());
			pdfDocumentId = -1;
			page = -1;
			json = completeJson(new JSONObject());
			return;
		}
		// Records of any other version fail here instead of being misread.
		if (version != 2 && version != STORE_VERSION) {
			throw new IOException("Unknown article record version " + version);
		}
		articleId = in.readUTF();
		pdfDocumentId = in.readInt();
		page = in.readInt();
		String jsonStr;
		if (version >= 3) {
			documentGroupId = in.readInt();
			documentReleaseDate = in.readLong();
			// Length-prefixed UTF-8 bytes, because writeUTF/readUTF cannot hold more than 65535
			// encoded bytes, which a long article body can exceed.
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			jsonStr = new String(data, StandardCharsets.UTF_8);
		} else {
			jsonStr = in.readUTF();
		}
		try {
			// Bad JSON fails as IOException, the same as a broken stream.
			json = completeJson(new JSONObject(jsonStr));
		} catch (JSONException e) {
			throw new IOException("Bad article JSON", e);
		}
	}

	protected Article(Parcel in) {
		articleId = in.readString();
		pdfDocumentId = in.readInt();
		page = in.readInt();
		documentGroupId = in.readInt();
		documentReleaseDate = in.readLong();
		JSONObject obj;
		try {
			// A null or unparsable string gives an empty item instead of failing the unparcel.
			obj = new JSONObject(in.readString());
		} catch (Throwable e) {
			obj = new JSONObject();
		}
		json = completeJson(obj);
	}

	public static final Creator<Article> CREATOR = new Creator<Article>() {
		@Override
		public Article createFromParcel(Parcel in) {
			return new Article(in);
		}

		@Override
		public Article[] newArray(int size) {
			return new Article[size];
		}
	};

	private static String readArticleId(JSONObject obj) {
		// The media key is tried first, then the search key, then "-1". An empty string counts as
		// missing.
		String id = obj.optString(PdfMedia.PdfArticleJson.ARTICLE_ID, "");
		if (id.length() == 0) {
			id = obj.optString(KEY_SEARCH_ARTICLE_ID, "-1");
		}
		return id;
	}

	/**
	 * Adds what an article JSON item of the media needs besides the content: type, ids, page and
	 * an (empty) area on the page.
	 */
	private JSONObject completeJson(JSONObject obj) {
		try {
			// Ids, type and page are always overwritten with this article's fields, while the area
			// keys are only added when absent. The passed object is changed in place, not copied.
			obj.put(KEY_MEDIA_TYPE, PdfMedia.PDF_ARTICLE_JSON_JSON_TYPE);
			obj.put(PdfMedia.PdfArticleJson.ARTICLE_ID, articleId);
			obj.put(PdfMedia.PdfArticleJson.DOCUMENT_ID, pdfDocumentId);
			obj.put(KEY_PAGE, page);
			if (!obj.has("x")) obj.put("x", 0);
			if (!obj.has("y")) obj.put("y", 0);
			if (!obj.has("width")) obj.put("width", 0);
			if (!obj.has("height")) obj.put("height", 0);
		} catch (JSONException e) {
			// keys and values are never null here
		}
		return obj;
	}

	// CONTENT

	/**
	 * Takes over article data (e.g. an answer of the "Articles" service merged over this
	 * article's JSON); the article keeps its own ids.
	 */
	public synchronized void loadContent(JSONObject data) {
		if (data == null) {
			return;
		}
		// data itself becomes the item. The caller's object takes on this article's ids and page.
		json = completeJson(data);
	}

	/**
	 * Takes the article's item from the media of a downloaded issue, if it is there. The page of
	 * the article is searched first.
	 */
	public void loadContent(PdfMedia media) {
		if (media == null) {
			return;
		}
		JSONObject found = null;
		// page is 1-based and media pages are 0-based, so page 5 is searched at index 4. Unknown
		// pages (-1) and page 0 go straight to the full scan.
		if (page > 0) {
			found = findInMediaPage(media.getPageMediaJSON(page - 1));
		}
		// Scans every page from the start, including the one already tried, until a match is
		// found.
		for (int pageIdx = 0; found == null && pageIdx < media.getPagesCount(); pageIdx++) {
			found = findInMediaPage(media.getPageMediaJSON(pageIdx));
		}
		if (found != null) {
			try {
				// a copy, the media keeps its own item
				loadContent(new JSONObject(found.toString()));
			} catch (JSONException e) {
				// the item came from valid JSON
			}
		}
	}

	private JSONObject findInMediaPage(JSONArray items) {
		if (items == null) {
			return null;
		}
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			// The item must be an article JSON with the same id and must carry a content object.
			// Items without content never replace this article's item.
			if (item != null && PdfMedia.PDF_ARTICLE_JSON_JSON_TYPE.equals(item.optString(KEY_MEDIA_TYPE))
					&& articleId.equals(readArticleId(item)) && item.optJSONObject(PdfMedia.PdfArticleJson.CONTENT_OBJ_ID) != null) {
				return item;
			}
		}
		return null;
	}

	public boolean articleContentIsPresent() {
		return getContent() != null;
	}

	/**
	 * The article JSON item; callers may add keys to it.
	 */
	public JSONObject getJSONObject() {
		return json;
	}

	/**
	 * The "content" object of the article (title, subtitle, body, resort, ...), or null while it
	 * is not loaded.
	 */
	public JSONObject getContent() {
		return json.optJSONObject(PdfMedia.PdfArticleJson.CONTENT_OBJ_ID);
	}

	public String getTitle() {
		JSONObject content = getContent();
		// The content title wins. The item's top-level title is used only when the content has
		// none.
		String title = content != null ? content.optString(CONTENT_TITLE, null) : null;
		if (title == null) {
			title = json.optString(PdfMedia.PdfArticleJson.ARTICLE_TITLE_ID, null);
		}
		return title;
	}

	/**
	 * The article text (HTML), or null while the content is not loaded.
	 */
	public String getText() {
		JSONObject content = getContent();
		String text = content != null ? content.optString(CONTENT_TEXT, null) : null;
		if (text == null) {
			text = json.optString(PdfMedia.PdfArticleJson.ARTICLE_TEXT_ID, null);
		}
		return text;
	}

	/**
	 * The section the article belongs to: the category given by the service, else the resort of
	 * its content.
	 */
	public String getCategory() {
		// A top-level category takes precedence over the content's resort.
		String category = json.optString(KEY_CATEGORY, null);
		if (category == null) {
			JSONObject content = getContent();
			if (content != null) {
				category = content.optString(CONTENT_RESORT, null);
			}
		}
		return category;
	}

	// IDS AND ISSUE

	public String getArticleId() {
		return articleId;
	}

	public int getPdfDocumentId() {
		return pdfDocumentId;
	}

	/**
	 * Page number of the article in its issue, -1 if unknown.
	 */
	public int getPage() {
		return page;
	}

	/**
	 * The issue of the article: from the current catalogue, the archive, or the historical issues
	 * kept for the Merkzettel. Null if none of them knows it.
	 */
	public PdfDocument getPdfDocument() {
		// Looks up again on every call until a document is found. Negative ids are never looked
		// up.
		if (pdfDocument == null && pdfDocumentId >= 0) {
			PdfDocument doc = null;
			try {
				App app = App.get();
				if (app != null && app.getState() != null && app.getState().getPdfPlaces() != null) {
					doc = app.getState().getPdfPlaces().findDocumentById(pdfDocumentId);
					// Historical issues are searched only when a group id is known from a stored
					// record or an earlier lookup.
					if (doc == null && documentGroupId >= 0 && RHPApp.get() != null && RHPApp.get().getHistoricalRestore() != null) {
						PdfGroup group = app.getState().getPdfPlaces().findGroupById(documentGroupId);
						List<PdfDocument> historical = RHPApp.get().getHistoricalRestore().getHistorialDocuments(group);
						if (historical != null) {
							for (PdfDocument d : historical) {
								if (d.getId() == pdfDocumentId) {
									doc = d;
									break;
								}
							}
						}
					}
				}
				if (doc == null && app != null) {
					doc = app.archive().getDocument(pdfDocumentId);
				}
			} catch (Throwable t) {
				doc = null;
			}
			if (doc != null) {
				pdfDocument = doc;
				// Group and release date are taken from the document so that save() can store
				// them. A later read can then find the issue among the historical ones.
				documentGroupId = doc.getGroupId();
				if (doc.getReleaseDateFull() != null) {
					documentReleaseDate = doc.getReleaseDateFull().getTime();
				}
			}
		}
		return pdfDocument;
	}

	public int getDocumentGroupId() {
		getPdfDocument();
		return documentGroupId;
	}

	public Date getDocumentReleaseDate() {
		getPdfDocument();
		// Long.MIN_VALUE means no known date, so the result is null.
		return documentReleaseDate == Long.MIN_VALUE ? null : new Date(documentReleaseDate);
	}

	/**
	 * True while the reader has not opened the article.
	 */
	public boolean unreadArticle() {
		// Without an ArticleManager, every article counts as unread.
		return ArticleManager.get() == null || !ArticleManager.get().isArticleRead(this);
	}

	// STORAGE

	public void save(DataOutputStream out) throws IOException {
		// Resolves the issue first, so group id and release date are written if they are known by
		// now.
		getPdfDocument();
		// Field order must match the DataInputStream constructor.
		out.writeInt(STORE_VERSION);
		out.writeUTF(articleId);
		out.writeInt(pdfDocumentId);
		out.writeInt(page);
		out.writeInt(documentGroupId);
		out.writeLong(documentReleaseDate);
		// The length counts bytes, not characters; "ä" takes 2.
		byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
		out.writeInt(data.length);
		out.write(data);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		getPdfDocument();
		// Field order must match the Parcel constructor.
		dest.writeString(articleId);
		dest.writeInt(pdfDocumentId);
		dest.writeInt(page);
		dest.writeInt(documentGroupId);
		dest.writeLong(documentReleaseDate);
		dest.writeString(json.toString());
	}

	// IDENTITY AND ORDER

	/**
	 * The same article id on the same page of the same issue.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Article)) return false;
		Article other = (Article) o;
		// The JSON is not compared. The same id with page -1 and with a known page are two
		// different articles.
		return pdfDocumentId == other.pdfDocumentId && page == other.page && articleId.equals(other.articleId);
	}

	@Override
	public int hashCode() {
		// Uses exactly the fields equals() compares.
		return (articleId.hashCode() * 31 + pdfDocumentId) * 31 + page;
	}

	/**
	 * Newest issue first (articles of unknown issues last), then by page and article id.
	 */
	@Override
	public int compareTo(Article other) {
		// The dates come from getPdfDocument(), so an article's place in the order can change once
		// its issue becomes known.
		Date d1 = getDocumentReleaseDate();
		Date d2 = other.getDocumentReleaseDate();
		// Newer release date first. An article with a date comes before one without.
		if (d1 != null && d2 != null) {
			int c = d2.compareTo(d1);
			if (c != 0) return c;
		} else if (d1 != null) {
			return -1;
		} else if (d2 != null) {
			return 1;
		}
		if (pdfDocumentId != other.pdfDocumentId) {
			return pdfDocumentId < other.pdfDocumentId ? -1 : 1;
		}
		if (page != other.page) {
			return page < other.page ? -1 : 1;
		}
		// Plain string order, so id "10" sorts before "9".
		return articleId.compareTo(other.articleId);
	}

	@Override
	public String toString() {
		return "Article{" + articleId + ", doc " + pdfDocumentId + ", page " + page + "}";
	}
}
