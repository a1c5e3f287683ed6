/*
 * Searches one document's items from the content manager by case-insensitive substring match and
 * streams each hit through publishProgress into the shared result list of SearchTask. Each
 * non-null term is checked against title, subtitle, ressort and teaser in that order. The first
 * matching field publishes the item, so one term publishes an item at most once. Hits from several
 * terms are merged and de-duplicated by onProgressUpdate.
 */
package com.obnomex.audio.content.search;

import com.obnomex.audio.content.P4PAudioContentManager;
import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class LocalSearchTask extends SearchTask {
    /**
     * Weak, so a pending task does not keep the manager alive. It is null when constructed with
     * null, which makes the search return false.
     */
    private WeakReference<P4PAudioContentManager> contentManager;

    public LocalSearchTask(P4PAudioContentManager contentManager) {
        if(contentManager != null) {
            this.contentManager = new WeakReference<P4PAudioContentManager>(contentManager);
        }
    }

    protected void postFinalResults() {
        EV.post(SearchTask.EV_AUDIO_SEARCH_RESULTS_FINAL, mResults);
    };
    
    protected void postResults() {
        EV.post(SearchTask.EV_AUDIO_SEARCH_RESULTS_CHANGED, mResults);

    };
    
    @Override
    protected Boolean doInBackground(String... search) {
        if(isCancelled()) {
            return false;
        }
        if(contentManager == null || contentManager.get() == null) {
            return false;
        }
        if(search == null || search.length == 0) {
            return false;
        }
        
        // Copied once, so a setDocumentId call during the search does not change which items are
        // scanned.
        final int mDocumentId = this.mDocumentId;
        // A null progress value adds nothing but triggers postResults, which announces the list
        // cleared in onPreExecute.
        publishProgress((PlayableItem[]) null);
        
        for(final String term : search) {
            if(term == null) {
                continue;
            }
            
            // Example: " Jazz " becomes "jazz" and matches the title "Late Night JAZZ". A blank
            // term becomes empty and matches any item with a non-null field.
            String termLC = term.trim().toLowerCase( Locale.getDefault() );
            
            for( P4PAudioItem item : contentManager.get().getItems( mDocumentId ) ) {
                CharSequence resultTitle = null;
                
                // Cancellation is checked before each field, so a long scan stops promptly.
                if(isCancelled()) {
                    return false;
                }
                resultTitle = item.getTitle();
                if(resultTitle != null && resultTitle.toString().toLowerCase( Locale.getDefault() ).contains( termLC ) ) {
                    publishProgress( item );
                }else {
                    if(isCancelled()) {
                        return false;
                    }
                    resultTitle = item.getSubtitle();
                    if(resultTitle != null && resultTitle.toString().toLowerCase( Locale.getDefault() ).contains( termLC ) ) {
                        publishProgress( item );
                    }else {
                        if(isCancelled()) {
                            return false;
                        }
                        resultTitle = item.getRessort();
                        if(resultTitle != null && resultTitle.toString().toLowerCase( Locale.getDefault() ).contains( termLC ) ) {
                            publishProgress( item );
                        }else {
                            if(isCancelled()) {
                                return false;
                            }
                            resultTitle = item.getTeaser();
                            if(resultTitle != null && resultTitle.toString().toLowerCase( Locale.getDefault() ).contains( termLC ) ) {
                                publishProgress( item );
                            }
                        }
                        
                    }
                }
            }

        }
        
        
        // Completion returns null, unlike the false returned on early exits; onPostExecute does
        // not look at the value.
        return null;
    }

}
