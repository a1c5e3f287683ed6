package com.obnomex.html;

import androidx.viewpager.widget.ViewPager;

/**
 * A page set shown by the HTML reader's pager: the pages, or the articles of one page.
 * The reader keeps one adapter attached at a time; the others wait in its history.
 * Page indices are real page indices, not (looping) pager positions.
 */
public interface HtmlPagerAdapter extends ViewPager.OnPageChangeListener {

    /**
     * Number of real pages (without any looping).
     */
    int getPageCount();

    /**
     * Index of the page shown now.
     */
    int getCurrPageIdx();

    /**
     * Installs this adapter on the pager and brings the given page to the front.
     */
    void attach(ViewPager pager, int currPageIndex);

    /**
     * Called before another adapter takes the pager over.
     */
    void dettach(ViewPager pager);

    HtmlInterface getHtmlInterface();

    /**
     * Releases the views kept for reuse.
     */
    void destroyCache();

    /**
     * A page file of a page-by-page download became available.
     */
    void ppdPagePdfReady(int pageNo, int rawPageIdx, boolean[] readyForPages);

    /**
     * Reloads the content of every page currently added to the pager.
     */
    void requestReloadVisiblePages();

    boolean bookmarksEnabled(int pageIdx);

    boolean isBookmarked(int pageIdx);

    void setBookmark(int pageIdx, boolean isBookmarked);

    boolean printPageEnabled(int pageIdx);

    boolean printPage(int pageIdx);

    boolean sharePageEnabled(int pageIdx);

    boolean sharePage(int pageIdx);

    boolean speechEnabled(int pageIdx);

    String getSpeechTextData(int pageIdx);

    boolean fontSizeAdjustEnabled(int pageIdx);

    /**
     * @return true if the size changed, false at the upper limit
     */
    boolean incFontSize();

    /**
     * @return true if the size changed, false at the lower limit
     */
    boolean decFontSize();

    int getFontSizeAdjustCurrLvl();

    int getFontSizeAdjustLvlCount();
}
