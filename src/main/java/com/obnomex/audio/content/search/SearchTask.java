/*
 * Base for asynchronous audio searches that collect PlayableItem hits in one list and announce
 * them through subclass hooks. onPreExecute clears the list, and each progress update merges new
 * items without duplicates and posts the list. Completion posts a final event only when nothing
 * was found.
 */
package com.obnomex.audio.content.search;

import android.os.AsyncTask;

import com.obnomex.audio.media.PlayableItem;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchTask extends AsyncTask<String, PlayableItem, Boolean> {
    public static final String EV_AUDIO_SEARCH_RESULTS_CHANGED = "evAudioSearchResultsChanged";
    public static final String EV_AUDIO_SEARCH_RESULTS_FINAL = "evAudioFinalSearchResults";

    protected List<PlayableItem> mResults = new ArrayList<>();
    /**
     * Subclasses read this when their search starts, so set it before execute; it is -1 until set.
     */
    protected int mDocumentId = -1;
    
    @Override
    protected synchronized void onPreExecute() {
        mResults.clear();
        super.onPreExecute();
    }

    public void setDocumentId(int documentId) {
        if(this.mDocumentId != documentId) {
            this.mDocumentId = documentId;
        }
    }

     @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Progress updates have already posted any non-empty result, so only the empty case needs
        // a final event here.
        if(mResults.size() == 0) {
            postFinalResults();
        }
    }
    
    protected abstract void postResults();
    
    protected abstract void postFinalResults();
    
    @Override
    protected synchronized void onProgressUpdate(PlayableItem... values) {
        super.onProgressUpdate(values);
        if(values != null && values.length > 0) {
            for(final PlayableItem item : values) {
                if(item != null && !mResults.contains( item )) {
                    mResults.add( item );
                }
            }
        }
        
        postResults();
    }
}
