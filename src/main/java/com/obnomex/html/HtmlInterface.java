package com.obnomex.html;

import com.obnomex.html.search.HtmlSearchProvider;

/**
 * Base for an HTML reader implementation, bound to the HtmlReaderActivity given at construction.
 */
public abstract class HtmlInterface {
    public abstract HtmlPagerAdapter getMainAdapter();
    public abstract HtmlSearchProvider getSearchProvider();
    public abstract boolean performLoadingHtmlIssue();
    public abstract void release();

    private HtmlReaderActivity htmlReaderActivity;

    public HtmlInterface(HtmlReaderActivity htmlReaderActivity) {
        this.htmlReaderActivity = htmlReaderActivity;
    }

    public HtmlReaderActivity getHtmlReaderActivity() {
        return htmlReaderActivity;
    }
}
