/*
 * Holds an ordered list of article texts (title, subtitle, teaser, ressort, artwork path) that
 * P4PAudioItem.loadContent matches by article id, plus a guid naming the set. The list is either
 * extracted from a PdfMedia page by page or supplied directly. The guid alone defines equality and
 * hashing, which P4PMediaBrowserService uses to register and find resolvers. The list order also
 * drives sort, which drops audio items and orders the rest by the position of their matching
 * article. Being Parcelable, a resolver travels with its items and guid.
 */
package com.obnomex.audio.content;


import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import androidx.annotation.NonNull;

import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class P4PAudioItemContentResolver implements Parcelable {

    private List<P4PAudioItemContent> items;
    private String guid;

    /**
     * Walks pages in order and keeps only PdfArticleJson entries, so item order follows page
     * order, then order within a page. The guid is "pdf_" plus the document id, for example
     * "pdf_42" for document 42, so two resolvers built for the same document are equal.
     */
    public P4PAudioItemContentResolver(@NonNull PdfMedia pdfMedia, int docId) {
        items = new ArrayList<>();
        guid = null;
        guid = "pdf_" + docId;

        for(int i = 0; i < pdfMedia.getPagesCount(); ++i) {
            List<PdfMedia.PdfMediaItem> list = pdfMedia.getMediaForPage(i);
            if(list != null && list.size() > 0) {
                for(PdfMedia.PdfMediaItem mediaItem : list) {
                    if(mediaItem instanceof PdfMedia.PdfArticleJson) {
                        PdfMedia.PdfArticleJson articleJson = (PdfMedia.PdfArticleJson)mediaItem;
                        items.add(new P4PAudioItemContent(articleJson, pdfMedia));
                    }
                }
            }
        }
    }

    /**
     * Copies the given entries into a new list, so later changes to the caller's list do not
     * affect this resolver.
     */
    public P4PAudioItemContentResolver(@NonNull List<P4PAudioItemContent> items, String name) {
        this.items = new ArrayList<>();
        guid = name;

        this.items.addAll(items);
    }

    public static class P4PAudioItemContent {
        private String id, title, subtitle, teaser, ressort, artworkUrl;

        /**
         * Each text is taken from the article's HTML content, reduced to plain text with
         * Html.fromHtml and trimmed. Subtitle falls back to "topline" and teaser to "body" when
         * the first key yields nothing. Ressort is read from "resort" without conversion.
         */
        public P4PAudioItemContent(@NonNull PdfMedia.PdfArticleJson articleJson, @NonNull PdfMedia pdfMedia) {
            id = articleJson.getArticleStringId();

            String tmp = articleJson.getContent("title");
            if(tmp != null && tmp.length() > 0)
                title = Html.fromHtml(tmp).toString().trim();

            tmp = articleJson.getContent("subtitle");
            if(tmp != null && tmp.length() > 0)
                subtitle = Html.fromHtml(tmp).toString().trim();

            if(subtitle == null || subtitle.length() == 0) {
                tmp = articleJson.getContent("topline");
                if(tmp != null && tmp.length() > 0)
                    subtitle = Html.fromHtml(tmp).toString().trim();
            }

            tmp = articleJson.getContent("teaser");
            if(tmp != null && tmp.length() > 0)
                teaser = Html.fromHtml(tmp).toString().trim();

            if(teaser == null || teaser.length() == 0) {
                tmp = articleJson.getContent("body");
                if(tmp != null && tmp.length() > 0)
                    teaser = Html.fromHtml(tmp).toString().trim();
            }

            ressort = articleJson.getContent("resort");

            tmp = articleJson.getContent("image");
            // Artwork is set only when the named file exists in the media directory, as an
            // absolute file path rather than a URL.
            if(tmp != null) {
                File f = pdfMedia.getMediaDir();
                f = new File(f, tmp);
                if(f.exists())
                    artworkUrl = f.getAbsolutePath();
            }
        }

        public P4PAudioItemContent(@NonNull String id, String title, String subtitle, String teaser, String ressort, String artworkUrl) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.teaser = teaser;
            this.ressort = ressort;
            this.artworkUrl = artworkUrl;
        }

        public String getArtworkUrl() {
            return artworkUrl;
        }

        public String getId() {
            return id;
        }

        public String getRessort() {
            return ressort;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getTeaser() {
            return teaser;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Field order must match the Parcel constructor below, which reads the same six strings in
         * the same order.
         */
        public void writeToParcel(Parcel dest) {
            dest.writeString(id);
            dest.writeString(title);
            dest.writeString(subtitle);
            dest.writeString(teaser);
            dest.writeString(ressort);
            dest.writeString(artworkUrl);
        }

        P4PAudioItemContent(Parcel in) {
            id = in.readString();
            title = in.readString();
            subtitle = in.readString();
            teaser = in.readString();
            ressort = in.readString();
            artworkUrl = in.readString();
        }
    }

    /**
     * Returns the position of the first entry whose id the item carries, compared ignoring case,
     * or -1 if none.
     */
    private int findContentIndex(P4PAudioItem item) {
        for(P4PAudioItemContent content : items) {
            if(item.hasArticleId(content.getId()))
                return items.indexOf(content);
        }
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || P4PAudioItemContentResolver.class != o.getClass())
            return false;

        P4PAudioItemContentResolver other = (P4PAudioItemContentResolver) o;

        // Equality and hash use only the guid, which is written to and read from the Parcel.
        return this.guid.equals(other.guid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getGuid() {
        return guid;
    }

    public List<P4PAudioItemContent> getItems() {
        return items;
    }

    @Override
    public int hashCode() {
        return guid.hashCode();
    }

    /**
     * Sorts the caller's list in place. Items with no matching entry are removed first, then the
     * rest are ordered by the index of their first matching entry. With entries [A, B, C] and
     * items for C, X and A, the list becomes [A, C]. Removing unmatched items first keeps every
     * index at 0 or above, so the subtraction in the comparator stays small.
     */
    public void sort(List<P4PAudioItem> items) {
        List<P4PAudioItem> toRemove = new ArrayList<>();
        for(P4PAudioItem item : items) {
            if(findContentIndex(item) == -1)
                toRemove.add(item);
        }

        if(toRemove.size() > 0)
            items.removeAll(toRemove);

        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                P4PAudioItem lhs = (P4PAudioItem)o1;
                P4PAudioItem rhs = (P4PAudioItem)o2;
                return findContentIndex(lhs) - findContentIndex(rhs);
            }
        });
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The items are written first, then the guid.
        dest.writeInt(items.size());
        for(P4PAudioItemContent content : items)
            content.writeToParcel(dest);
        dest.writeString(guid);
    }

    /**
     * Reads the count written by writeToParcel, then that many entries, then the guid; any other
     * order would misalign the fields.
     */
    P4PAudioItemContentResolver(Parcel in) {
        items = new ArrayList<>();
        items.clear();
        int count = in.readInt();
        for(int i = 0; i < count; ++i) {
            P4PAudioItemContent content = new P4PAudioItemContent(in);
            items.add(content);
        }
        guid = in.readString();
    }

    public static final Creator<P4PAudioItemContentResolver> CREATOR = new Creator<P4PAudioItemContentResolver>() {
        @Override
        public P4PAudioItemContentResolver createFromParcel(Parcel in) {
            return new P4PAudioItemContentResolver(in);
        }

        @Override
        public P4PAudioItemContentResolver[] newArray(int size) {
            return new P4PAudioItemContentResolver[size];
        }
    };

}
