/*
 * Runs text searches one at a time on a single background thread and reports their progress
 * through EV events. startSearch stops any current search, gives it a fresh result list and
 * phrase, then queues a task that posts the started event, calls the subclass's runSearch with the
 * lowercased phrase, and posts the stopped event. Subclasses report hits through postResult.
 * postResult drops any item whose phrase no longer matches mCurrPhrase, so hits from a stopped or
 * replaced search never reach listeners. mCurrPhrase and mCurrResults are shared state, read and
 * written only inside the synchronized methods.
 */
package com.obnomex.html.search;

import com.obnomex.events.EV;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class HtmlSearchProvider {
    public static final String EV_HTML_SEARCH_STARTED = "eventHtmlSearchStarted";
    public static final String EV_HTML_SEARCH_RESULTS = "eventHtmlSearchResults";
    public static final String EV_HTML_SEARCH_STOPPED = "eventHtmlSearchStopped";
    protected String mCurrPhrase;
    protected List<HtmlSearchResultItem> mCurrResults;
    protected Executor mSearchTaskExecutor;

    public HtmlSearchProvider(){
        mSearchTaskExecutor = Executors.newSingleThreadExecutor();
    }

    protected abstract void runSearch(String phrase);
    public abstract boolean jumpToResult(HtmlSearchResultItem result);
    /**
     * The comparison ignores case, so the lowercased phrase passed to runSearch still matches the
     * phrase the caller gave: "Foo" as current phrase and "foo" on an item means not cancelled.
     * After stopSearch, mCurrPhrase is null and every phrase counts as cancelled.
     */
    protected boolean isSearchCancelled(String phrase){
        if (phrase==null)
            return true;
        return !phrase.equalsIgnoreCase(mCurrPhrase);
    }

    public interface HtmlSearchResultItem{
        public long getUniqueId();
        public String getSearchPhrase();
        public String getPageTitle();
        public String getFoundTextPart();
    }

    protected synchronized void postResult(HtmlSearchResultItem resultItem){
        if (isSearchCancelled(resultItem.getSearchPhrase()))
            return;
        mCurrResults.add(resultItem);
        // The whole growing list is posted each time, not just the new item.
        EV.post(EV_HTML_SEARCH_RESULTS, mCurrResults);
    }

    public synchronized void startSearch(String phrase){
        stopSearch();
        final String lowerCasePhrase = phrase.toLowerCase();
        mCurrResults = new ArrayList<>();
        mCurrPhrase = phrase;
        // The executor has one thread, so a newly queued search only starts once the earlier task
        // has returned.
        mSearchTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                EV.post(EV_HTML_SEARCH_STARTED, phrase);
                try {
                    runSearch(lowerCasePhrase);
                } catch (Throwable t){

                }
                EV.post(EV_HTML_SEARCH_STOPPED, phrase);
            }
        });
    }

    public synchronized void stopSearch(){
        if (mCurrPhrase!=null)
            EV.post(EV_HTML_SEARCH_STOPPED, mCurrPhrase);
        mCurrPhrase = null;
    }
}
