/*
 * Runs one prefix search per term against the TMGS service and maps each hit back to an audio item
 * of the content manager. The search is limited to accessible items and, when the document can be
 * found, to its group. Each term's matches are collected into one batch and published through
 * publishProgress, which merges them into the shared results of SearchTask. Exceptions from the
 * document lookup or from a query are swallowed.
 */
package com.obnomex.audio.content.search;

import com.obnomex.audio.content.P4PAudioContentManager;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSItem;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSQuery;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TMGSSearchTask extends SearchTask {
    /**
     * Held weakly; a null manager makes the search return false before any query runs.
     */
    private WeakReference<P4PAudioContentManager> contentManager;

    public TMGSSearchTask(P4PAudioContentManager contentManager) {
        if(contentManager != null) {
            this.contentManager = new WeakReference<>(contentManager);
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
        
        final TMGSFilter.Builder tmgsFilterBuilder = new TMGSFilter.Builder();
        tmgsFilterBuilder.setOnlyAccessible( true );
        final int mDocumentId = this.mDocumentId;
        
        PdfDocument document = null;
        // Looks in the places state first and then in the archive. A failure leaves the document
        // null, and the filter then has no group restriction.
        try {
            document = App.get().getState().getPdfPlaces().findDocumentById( mDocumentId );
            if(document == null) {
                document = App.get().archive().getDocument( mDocumentId );
            }
        }catch(Throwable t) {
            
        }

        if(document != null) {
            tmgsFilterBuilder.setPdfGroupSelected( document.getGroupId(), true );
        }
        final TMGSFilter filter = tmgsFilterBuilder.build();
        // Limit on hits requested per term.
        int maxHitsDefault = 1000;
        
        publishProgress((PlayableItem[]) null); //publish that a new search happened
        for(final String term : search) {
            final List<PlayableItem> results = new ArrayList<>();
            PlayableItem result = null;
            if(term != null) {
                try {
                    // Appending an asterisk requests a prefix match; for example, "jazz" becomes
                    // "jazz*". A term that isValidSearchTerm rejects is skipped without publishing
                    // a batch.
                    String prefixTerm = term + "*";
                    if(!TMGSManager.get().isValidSearchTerm( prefixTerm )) {
                        continue;
                    }
                    
                    final TMGSQuery.Builder queryBuilder = new TMGSQuery.Builder();
                    // Persistence, filter persistence and the second-search flag are all off.
                    queryBuilder.setAppId( TMGSManager.get().getAppCallback().getAppId() )
                    .setSsoId( TMGSManager.get().getAppCallback().getSsoid())
                    .setSearchPhrase(  prefixTerm )
                    .setPersist( false )
                    .setPersistFilters( false )
                    .setSecondSearch( false )
                    .setFilter( filter );
                    final TMGSQuery query = queryBuilder.build();
                    
                    final int maxHits = maxHitsDefault;
                    query.loadNextSubsetSync( maxHits, this.mDocumentId );
                    if(query.getReponse() != null) {
                        for(final TMGSItem item : query.getReponse().getDisplayedItems()) {
                            result = null;
                            if(item.getArticle() != null) {
                                String articleId = item.getArticle().getArticleId();
                                if(articleId != null && articleId.length() > 0) {
                                    // The article id is tried first, and a match skips the
                                    // fallback. The gs id is used only when the article id is
                                    // empty or finds no item.
                                    if(( result = contentManager.get().findItem( articleId ) ) != null ) {
                                        results.add( result );
                                        continue;
                                    }
                                }
                                
                                articleId = item.getArticle().getGsId();
                                if(articleId != null && articleId.length() > 0) {
                                    if(( result = contentManager.get().findItem( articleId ) ) != null ) {
                                        results.add( result );
                                    }
                                }
                            }
                        }
                    }                                
                    
                    
                }catch(Throwable t) {
                    
                }

                // Published even after an exception, so items found before the failure still reach
                // the results.
                publishProgress(results.toArray( new PlayableItem[results.size()] ));
            }
        }
        
        return null;
    }
}
