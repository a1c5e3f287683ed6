/*
 * Describes one playable audio item as the media code uses it: ids for lookup and parent grouping,
 * display text for session metadata, artwork and content locations, length, download and access
 * status, and a JSON form.
 */
package com.obnomex.audio.media;

import android.net.Uri;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public interface PlayableItem {

    String getGuid();
    int getItemId();
    int getParentId();
    Object getParent();
    String getFilename();
    String getArtworkUrl();
    long getLength();
    CharSequence getTitle();
    CharSequence getSubtitle();
    CharSequence getRessort();
    CharSequence getParentName();
    CharSequence getTeaser();
    Date getReleaseDate();
    Uri getContentUrl();
    long getContentSize();
    boolean hasAccess();
    Uri getDownloadedUrl();
    boolean isDownloaded();
    boolean isDownloading();
    boolean isUpdated();
    boolean equalsContent(PlayableItem other);
    JSONObject toJSONObject() throws JSONException;
}
