/*
 * Represents one playable audio entry built from JSON. It carries the stream URL, the document the
 * entry belongs to and the article ids it covers. All three constructors parse the same base keys
 * and differ only in where the owning document comes from and how article ids are read. When the
 * JSON has no title, loadContent fills the text by matching an article id against a
 * P4PAudioItemContentResolver. getGuid derives the identity used for equality, metadata and
 * lookups, and toShortJSONObject/toJSONObject write back the keys the first constructor reads, so
 * an item can be stored and rebuilt.
 */
package com.obnomex.audio.content;

import app.common.shared.util.PdfPlacesProvider;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.audio.media.PlayableItem;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P4PAudioItem implements PlayableItem {

    /**
     * Display texts start from the JSON and loadContent may overwrite them; getTitle and
     * getSubtitle trim them in place on each read.
     */
    protected String mTitle;
    protected String mSubtitle;
    protected String mTeaser;
    protected String mRessort;
    protected String mArtworkUrl;
    protected long mDuration;

    /**
     * Holds -1 when the JSON has no "id"; getItemId and toShortJSONObject treat -1 as absent.
     */
    private int numericId;
    private String uuid;
    private String url;
    private Uri contentUri;
    private PdfDocument document;
    /**
     * Holds -1 when neither "docId" nor "documentId" yields a number.
     */
    private int docId;
    private String docName;
    private Date docDate;
    /**
     * Article ids in the order read; the first non-empty one becomes the guid.
     */
    private List<String> articleIds;

    /**
     * Rebuilds an item from stored JSON such as toJSONObject output. Without a title it looks the
     * document up by docId, first among the PDF places and then in the archive, and resolves text
     * from that document's PDF media using getGuid.
     */
    public P4PAudioItem(JSONObject data) {
        numericId = data.optInt("id", -1);
        uuid = data.optString("uuid", null);
        url = data.optString("url");
        contentUri = Uri.parse(url);
        document = null;

        // "documentId" is read only when "docId" is missing or holds -1.
        docId = data.optInt("docId",-1);
        if(docId == -1)
            docId = data.optInt("documentId", -1);

        docName = data.optString("docName");
        // A missing key and a stored 0 both leave docDate null; toShortJSONObject omits the key
        // when docDate is null.
        long date = data.optLong("docDate", 0L);
        if(date != 0L)
            docDate = new Date(date);
        else
            docDate = null;

        articleIds = new ArrayList<>();
        JSONArray articleIds = data.optJSONArray("articleIds");
        if(articleIds != null && articleIds.length() > 0) {
            for (int i = 0; i < articleIds.length(); i++) {
                String id = articleIds.optString(i);
                if (id != null)
                    this.articleIds.add(id);
            }
        }

        mTitle = data.optString("title");
        mSubtitle = data.optString("subtitle");
        mTeaser = data.optString("teaser");
        mRessort = data.optString("ressort");
        mArtworkUrl = data.optString("artworkUrl");
        mDuration = data.optLong("duration", 0L);

        // optString returns an empty string for a missing key, so the length check is what detects
        // an absent title.
        boolean hasTitle = (mTitle != null && mTitle.length()>0);

        if(!hasTitle) {
            if(App.get().getState() != null
                    && PdfPlacesProvider.getPdfPlaces() != null)
                this.document = PdfPlacesProvider.getPdfPlaces().findDocumentById(docId);
            
            if(this.document == null
                    && App.get().archive() != null)
                this.document = App.get().archive().getDocument(docId);

            if(this.document != null) {
                PdfMedia media = PdfMediaManager.get().getMedia(this.document);
                // The guid is taken after articleIds is filled, so it is the first non-empty
                // article id when there is one.
                hasTitle = loadContent(new P4PAudioItemContentResolver(media, document.getId()), getGuid());
            }
        }
    }

    /**
     * Resolves text from the given resolver instead of looking up a document; the parent stays
     * null, so hasAccess returns false for these items.
     */
    public P4PAudioItem(JSONObject data, @Nullable P4PAudioItemContentResolver contentResolver) {
        numericId = data.optInt("id", -1);
        uuid = data.optString("uuid", null);
        url = data.optString("url");
        contentUri = Uri.parse(url);
        document = null;

        docId = data.optInt("docId",-1);
        if(docId == -1)
            docId = data.optInt("documentId", -1);

        docName = data.optString("docName");

        long date = data.optLong("docDate", 0L);
        if(date != 0L)
            docDate = new Date(date);
        else
            docDate = null;

        mTitle = data.optString("title");
        mSubtitle = data.optString("subtitle");
        mTeaser = data.optString("teaser");
        mRessort = data.optString("ressort");
        mArtworkUrl = data.optString("artworkUrl");
        mDuration = data.optLong("duration", 0L);

        articleIds = new ArrayList<>();

        boolean hasTitle = (mTitle != null && mTitle.length()>0);

        JSONArray articleIds = data.optJSONArray("articleIds");
        if(articleIds != null && articleIds.length() > 0) {
            for (int i = 0; i < articleIds.length(); i++) {
                String id = articleIds.optString(i);
                if (id != null) {
                    this.articleIds.add(id);
                    // Only the first article id the resolver knows fills the texts; after a match
                    // no further lookups run, but every id is still stored.
                    if (!hasTitle)
                        hasTitle = contentResolver != null && loadContent(contentResolver, id);
                }
            }
        }
    }

    /**
     * Takes the owning document directly, so its id, name and release date replace any document
     * keys in the JSON.
     */
    public P4PAudioItem(@NonNull JSONObject data, @NonNull PdfDocument document, @Nullable P4PAudioItemContentResolver contentResolver) {
        numericId = data.optInt("id", -1);
        uuid = data.optString("uuid", null);
        url = data.optString("url");
        contentUri = Uri.parse(url);
        this.document = document;

        docId = document.getId();
        docName = document.getName();
        docDate = document.getReleaseDateFull();

        mTitle = data.optString("title");
        mSubtitle = data.optString("subtitle");
        mTeaser = data.optString("teaser");
        mRessort = data.optString("ressort");
        mArtworkUrl = data.optString("artworkUrl");
        mDuration = data.optLong("duration", 0L);

        articleIds = new ArrayList<>();

        boolean hasTitle = (mTitle != null && mTitle.length()>0);

        // Article ids come from exactly one source, in this order of precedence: objects in
        // "identityCollection" each carrying "articleId", then the "articleIds" string array, then
        // a single "articleId". With both arrays present, only identityCollection is read and its
        // empty ids are skipped.
        JSONArray collection = data.optJSONArray("identityCollection");
        JSONArray articleIds = data.optJSONArray("articleIds");
        if(collection != null) {
            for (int i = 0; i < collection.length(); i++) {
                JSONObject article = collection.optJSONObject(i);
                if (article != null) {
                    String id = article.optString("articleId", null);
                    if (id != null && id.length() > 0) {
                        this.articleIds.add(id);
                        if (!hasTitle)
                            hasTitle = contentResolver != null && loadContent(contentResolver, id);
                    }
                }
            }
        } else if(articleIds != null && articleIds.length() > 0) {
            for (int i = 0; i < articleIds.length(); i++) {
                String id = articleIds.optString(i);
                if (id != null) {
                    this.articleIds.add(id);
                    if (!hasTitle)
                        hasTitle = contentResolver != null && loadContent(contentResolver, id);
                }
            }
        } else {
            // A missing key yields null here, so no id is added.
            String id = data.optString("articleId", null);
            if(id != null) {
                this.articleIds.add(id);
                if(!hasTitle)
                    hasTitle = contentResolver != null && loadContent(contentResolver, id);
            }
        }
    }

    @Override
    public boolean equalsContent(PlayableItem item) {
        // Two items match when their guids are equal ignoring case, so items built by different
        // constructors with the same first article id count as the same content.
        if(item instanceof P4PAudioItem)
            return ((P4PAudioItem)item).getGuid().equalsIgnoreCase(getGuid());
        return false;
    }

    @Override
    public String getArtworkUrl() {
        return mArtworkUrl;
    }

    @Override
    public Uri getContentUrl() {
        return contentUri;
    }

    @Override
    public long getContentSize() {
        return -1L;
    }

    @Override
    public String getFilename() {
        // Gives the last segment of the url path; a path ending in /audio/b.mp3 yields b.mp3.
        return contentUri.getLastPathSegment();
    }

    @Override
    public String getGuid() {
        // Identity falls back in three steps: the first non-empty article id, then the uuid, then
        // the MD5 of the url. An item with articleIds ["", "a12"] and a uuid gets "a12"; with no
        // article ids and no uuid it gets the url hash.
        for(String article : articleIds)  {
            if(article.length() > 0)
                return article;
        }

        if(uuid != null)
            return uuid;

        return Settings.calculateMD5(url);
    }

    @Override
    public int getItemId() {
        // Without an "id", the hash code of the guid is used, so the number derives from the
        // article id, uuid or url.
        if(numericId != -1)
            return numericId;

        if(getGuid() != null)
            return getGuid().hashCode();

        return -1;
    }

    @Override
    public long getLength() {
        return mDuration;
    }

    @Override
    public Object getParent() {
        return document;
    }

    @Override
    public int getParentId() {
        return docId;
    }

    @Override
    public CharSequence getParentName() {
        return docName;
    }

    @Override
    public Date getReleaseDate() {
        return docDate;
    }

    @Override
    public CharSequence getRessort() {
        return mRessort;
    }

    @Override
    public CharSequence getSubtitle() {
        // Trimming writes back into the field, so later reads and toJSONObject see the trimmed
        // value.
        if(mSubtitle != null)
            mSubtitle = mSubtitle.trim();

        return mSubtitle;
    }

    @Override
    public CharSequence getTeaser() {
        return mTeaser;
    }

    @Override
    public CharSequence getTitle() {
        if(mTitle != null)
            mTitle = mTitle.trim();

        return mTitle;
    }

    @Override
    public boolean hasAccess() {
        // Returns false when no document is attached or App.get().abo() is null.
        if(document != null && App.get().abo() != null)
            return App.get().abo().hasDocAccess(document);
        return false;
    }

    @Override
    public boolean isDownloaded() {
        return false;
    }

    /**
     * Compares case-insensitively against the uuid and each stored article id; a null id never
     * matches. The content resolver's sort relies on this to find an item's entry.
     */
    public boolean hasArticleId(String id) {
        if(id == null)
            return false;

        if(id.equalsIgnoreCase(uuid))
            return true;

       for(String article : articleIds) {
           if(article.equalsIgnoreCase(id))
               return true;
       }

       return false;
    }

    @Override
    public boolean isDownloading() {
        return false;
    }

    @Override
    public boolean isUpdated() {
        return false;
    }

    public boolean loadContent(@NonNull P4PAudioItemContentResolver contentResolver, String guid) {
        // Takes the first resolver entry whose id equals guid ignoring case and copies its title,
        // subtitle, teaser, ressort and artwork, overwriting JSON values even with nulls.
        // Duration, ids and document are untouched. Returns false and changes nothing when no
        // entry matches.
        for(final P4PAudioItemContentResolver.P4PAudioItemContent content : contentResolver.getItems()) {
            if(content.getId().equalsIgnoreCase(guid)) {
                mTitle = content.getTitle();
                mSubtitle = content.getSubtitle();
                mTeaser = content.getTeaser();
                mRessort = content.getRessort();
                mArtworkUrl = content.getArtworkUrl();
                return true;
            }
        }
        return false;
    }

    @Override
    public Uri getDownloadedUrl() {
        return null;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // Adds the display texts to the short form; null fields are left out, while empty strings
        // are still written.
        JSONObject o = toShortJSONObject();

        if(mTitle != null)
            o.put("title", mTitle);

        if(mSubtitle != null)
            o.put("subtitle", mSubtitle);

        if(mTeaser != null)
            o.put("teaser", mTeaser);

        if(mRessort != null)
            o.put("ressort", mRessort);

        if(mArtworkUrl != null)
            o.put("artworkUrl", mArtworkUrl);

        return o;
    }

    public JSONObject toShortJSONObject() throws JSONException {
        JSONObject o = new JSONObject();

        // Keys match what the first constructor reads. docId is always written, even as -1, while
        // id, uuid, docName, docDate and articleIds are omitted when absent or empty. Display
        // texts are not included here.
        if(numericId != -1)
            o.put("id", numericId);

        if(uuid != null)
            o.put("uuid", uuid);

        o.put("url", url);

        o.put("docId", docId);

        if(docName != null)
            o.put("docName", docName);

        // Stored as epoch milliseconds, which the constructor turns back into a Date.
        if(docDate != null)
            o.put("docDate", docDate.getTime());

        o.put("duration", mDuration);

        JSONArray articleIds = new JSONArray();
        for(String articleId : this.articleIds)
            articleIds.put(articleId);

        if(articleIds.length()>0)
            o.put("articleIds", articleIds);

        return o;
    }
}
