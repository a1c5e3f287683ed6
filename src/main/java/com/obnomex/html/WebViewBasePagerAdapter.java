/*
 * Supplies a ViewPager with WebView-based page views, recycles pages that scroll away, and lets
 * subclasses fill each view through loadContentToView. attach installs the adapter and registers
 * it as its own page-change listener, and it must run before getCurrPageIdx or the loop handling,
 * which use mPager. Pages that leave the pager are blanked, reset and queued in mViewCache for the
 * next instantiateItem, while the view that is current at dettach can be set aside and reattached
 * unchanged. With looping on, the item count is a hundred times the page count, and the pager is
 * kept near the middle. A shared touch listener reports taps on WebViews through onWebViewClick.
 */
package com.obnomex.html;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * Basic PagerAdapter that controls WebView display and reports WebView clicks.
 * Actual content loading is implemented in the subclass by filling the generated view with the necessary content.
 */
public abstract class WebViewBasePagerAdapter extends PagerAdapter implements HtmlPagerAdapter {

    /**
     * Url of the blank page, loaded into a WebView when its page is destroyed and the view is cached for reuse.
     */
    public static final String EMPTY_PAGE_LOADED_URL = "about:blank";

    /**
     * Set only by attach, and dereferenced by getCurrPageIdx and onPageSelected.
     */
    protected ViewPager mPager;

    /**
     * destroyItem fills this FIFO with blanked, reset views, and instantiateItem polls from it.
     * destroyCache tears down the WebViews inside but leaves the entries in the queue.
     */
    protected Queue<View> mViewCache = new LinkedList<View>();

    /**
     * Set by dettach and consumed by instantiateItem when a page with the same adapter position is
     * created again. destroyItem leaves this view out of the cache so it stays intact.
     */
    protected WebViewBasePagerAdapter.VisibleView mOnDetachedView;

    /**
     * All views, that are currently added to the ViewPager
     */
    protected Set<WebViewBasePagerAdapter.VisibleView> mVisibleViews = new HashSet<>();

    /**
     * Provides the activity from which the touch detector reads its touch slop.
     */
    private HtmlInterface mHtmlInterface;

    private boolean mLoopEnabled = false;

    /**
     * Null until the first setPrimaryItem call, so getCurrentView and requestOpForVisibleViews
     * need a primary item to exist first.
     */
    protected WebViewBasePagerAdapter.VisibleView mCurrView;

    /**
     * If <code>true</code> - the current view is kept on detach and reused when its page is instantiated again,
     * so the WebView internal scroll position may be retained.
     */
    protected boolean mRetainWebViewScrollIfPossible = true;
    /**
     * Adapter position requested by the last attach. setPrimaryItem sets the flag below once the
     * pager makes that same position primary.
     */
    protected int mAttachRequestedPosition = -1;
    protected boolean mAttachRequestedPositionAchieved = false;

    /**
     * Limits onPageScrolled to one loop callback per drag. It is re-armed when the offset passes
     * 0.8 moving forward or 0.2 moving backward.
     */
    private boolean mCanFireLoopEvent = true;
    /**
     * Offset seen by the previous onPageScrolled call, used to tell the drag direction. A value of
     * 0 means neither direction is known.
     */
    private float mLastPositionOffset = 0f;


    public WebViewBasePagerAdapter(HtmlInterface htmlInterface, boolean loopEnabled) {
        mLoopEnabled = loopEnabled;
        mHtmlInterface = htmlInterface;
    }

    @Override
    public void destroyCache() {
        // Any throwable ends the loop and is only printed, so the WebViews after the failing one
        // are not destroyed.
        try {
            for (View view : mViewCache) {
                WebView webView = findWebView(view);
                if (webView != null) {
                    webView.stopLoading();
                    webView.onPause();
                    webView.destroy();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with the raw position outside loop mode. In loop mode it gets position modulo the
     * page count, except with a single page, where it gets the raw position.
     * requestReloadVisiblePages calls it again with the stored index.
     */
    protected abstract void loadContentToView(View container, int pageIdx);


    /**
     * returns a first found WebView in the container hierarchy.
     * Null is returned if no WebView is found within the container
     */
    public static WebView findWebView(View container) {
        // Direct children are checked before any descendant. For a container holding
        // [LinearLayout[WebView A], WebView B], the result is B.
        if (container instanceof WebView) {
            return (WebView) container;
        } else if (container instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) container;

            for (int i = 0 ; i < viewGroup.getChildCount() ; i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof WebView) {
                    return (WebView) child;
                }
            }

            for (int i = 0 ; i < viewGroup.getChildCount() ; i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof ViewGroup) {
                    WebView webView = findWebView(child);
                    if (webView != null) {
                        return webView;
                    }
                }
            }
        }

        return null ;
    }



    /**
     * Sets the ViewPager, to which this adapter will be attached to.
     * also the current "page"/item will be brought to the foreground
     */
    @Override
    public final void attach(ViewPager pager, int currPageIndex) {
        // The previous adapter is unregistered as a listener first, so re-attaching does not leave
        // two listeners reacting to the same page changes.
        mPager = pager;
        mAttachRequestedPosition = currPageIndex;
        mAttachRequestedPositionAchieved = false;

        if (mPager.getAdapter() instanceof ViewPager.OnPageChangeListener) {
            mPager.removeOnPageChangeListener((ViewPager.OnPageChangeListener)mPager.getAdapter());
        }

        mPager.setAdapter(this);
        mPager.addOnPageChangeListener(this);

        if (getCount() > 1) {
            // Starts in the middle block so the user can swipe either way. For 5 pages and
            // currPageIndex 2, the pager goes to item 252 of 500.
            int currPosition = mLoopEnabled ? (currPageIndex + getPageCount() * 50) : currPageIndex;
            mPager.setCurrentItem(currPosition);
        }
    }

    @Override
    public void dettach(ViewPager pager) {
        // Keeping the current view here lets instantiateItem reattach the same WebView, with its
        // scroll state, instead of reloading the page.
        if (mRetainWebViewScrollIfPossible) {
            mOnDetachedView = mCurrView;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final int getCount() {
        // With 5 pages and looping on, the count is 500. A single page is never multiplied, so one
        // page never loops.
        return mLoopEnabled ? getPageCount() > 1? (getPageCount() * 100) : getPageCount() : getPageCount();
    }


    @Override
    public int getCurrPageIdx() {
        // Maps the adapter position back to a page, for example 252 % 5 = 2. A page count of 0
        // makes the modulo throw.
        return mPager.getCurrentItem() % getPageCount();
    }


    public View getCurrentView() {
        return mCurrView.view;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as the key object, so identity is enough.
        return view == o;
    }

    @Override
    public HtmlInterface getHtmlInterface() {
        return mHtmlInterface;
    }


    /* =========================================== 
     *          inflate/destroy/reuse Items
     * ===========================================
     */

    protected void attachWebViewClickOnTouchListener(WebView webView) {
        // A single detector is shared by every WebView, so its touch state is common to all pages.
        if (mTouchClickDetector == null) {
            mTouchClickDetector = new TouchClickDetector();
        }
        webView.setOnTouchListener(mTouchClickDetector);

    }

    protected void onWebViewClick() {
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected View createAndConfigureView(ViewGroup parent) {
        // The bare WebView can be replaced by a layout containing one, because findWebView
        // searches the whole hierarchy.
        WebView webView = new WebView(parent.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        return webView;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // Custom pages are checked first and skip both the view cache and the detached-view reuse.
        if (isCustomItem(null, position % getPageCount())) {
            return instantiateCustomItem(container, position % getPageCount());
        }

        WebViewBasePagerAdapter.VisibleView onDettachedView = mOnDetachedView;
        // mCurrView stored the raw adapter position, so the match is against the raw position, not
        // the page index.
        if (onDettachedView != null && onDettachedView.pageIdx == position) {
            View keptDettachedV = onDettachedView.getView();
            container.addView(keptDettachedV, 0);
            mOnDetachedView = null;
            return keptDettachedV;
        }

        View view = null;
        View defWebView = null;
        if (mLoopEnabled) {
            // With looping on, fewer than two items means the page count is at most one. Such
            // views are always newly created and never taken from the cache.
            if (getCount() < 2) {
                defWebView = createAndConfigureView(container);
                container.addView(defWebView, 0);
                loadContentToView(defWebView, position);
                mVisibleViews.add(new VisibleView(defWebView, position));

                return defWebView;

            } else {
                if (mViewCache.size() > 0) {
                    view = mViewCache.poll();
                    // A recycled view got blank layout params in destroyItem, so it asks for a new
                    // layout pass.
                    view.requestLayout();

                }

                if (view == null) {
                    view = createAndConfigureView(container);
                }

                container.addView(view, 0);
                loadContentToView(view, position % getPageCount());

                // In loop mode the page index modulo the page count is stored, so many adapter
                // positions share one index.
                mVisibleViews.add(new VisibleView(view, position % getPageCount()));

                return view;
            }

        } else {
            if (mViewCache.size() > 0) {
                view = mViewCache.poll();

            } else {
                view = createAndConfigureView(container);
            }

            container.addView(view, 0);
            loadContentToView(view, position);
            // Requests a redraw for the newly filled non-loop view.
            view.postInvalidate();

            mVisibleViews.add(new VisibleView(view, position));


            return view;
        }
    }

    public void destroyCustomItem(ViewGroup container, int position, Object object) {
    }

    /**
     * Checked with a null view from instantiateItem, and with the page view from destroyItem, so
     * overrides must handle both.
     */
    public boolean isCustomItem(View view, int position) {
        return false;
    }

    public Object instantiateCustomItem(ViewGroup container, int position) {
        return new View(container.getContext());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final View view = (View) object;

        if (isCustomItem(view, position % getPageCount())) {
            destroyCustomItem(container, position % getPageCount(), object);
            return;
        }

        container.removeView((View) object);
        // The view kept by dettach is only removed from the container, so instantiateItem can add
        // it back unchanged.
        if (mOnDetachedView != null && mOnDetachedView.getView() == object) {
            return;
        }
        // VisibleView equality is based on the wrapped view only
        mVisibleViews.remove(new VisibleView(view, position));
        final WebView webView = findWebView(view);
        if (webView != null) {
            webView.stopLoading();
            // Loading the blank page clears the old content before the view waits in the cache.
            webView.loadUrl(EMPTY_PAGE_LOADED_URL);
        }
        view.destroyDrawingCache();
        // Layout params, translation and alpha are reset because page transforms and the pager may
        // have changed them. Without this, a recycled view would appear shifted or faded.
        view.setLayoutParams(createBlankLayoutParams());
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setTranslationZ(0);
        view.setAlpha(1);

        mViewCache.offer(view);

    }


    protected ViewPager.LayoutParams createBlankLayoutParams() {
        // A fresh params object makes sure nothing from the view's previous page params carries
        // into its next use.
        ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
        layoutParams.width = ViewPager.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewPager.LayoutParams.MATCH_PARENT;
        layoutParams.isDecor = false;
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }


    /* =========================================== 
     *              LOOPING MANAGEMENT 
     * ===========================================
     */


    @Override
    public void onPageSelected(int position) {
        if (mLoopEnabled) {
            final int count = getCount();

            // The first and last items jump, without animation, to an equivalent item in the
            // middle. For 5 pages, item 0 goes to 250 (page 0), and item 499 goes to 249 (page 4).
            if (position == 0) {
                int newPosition = getPageCount() * 50;
                mPager.setCurrentItem(newPosition, false);

            } else if (position == count - 1) {
                int newPosition = getPageCount() * 50 - 1;
                mPager.setCurrentItem(newPosition, false);

            }  else if (position == getPageCount() * 50 - 1) {
                onLoopBack(true);

            }  else if (position == (getPageCount() * 50 + getPageCount())) {
                onLoopForward(true);
            }
        }
    }

    /**
     * Hook that only logs. triggeredViaSwipe is true from onPageSelected and false from the
     * mid-drag detection in onPageScrolled.
     */
    public void onLoopBack(final boolean triggeredViaSwipe) {
        Log.i("WebViewBasePagerAdapter", "onLoopBack( " + triggeredViaSwipe + " )");
    }

    public void onLoopForward(final boolean triggeredViaSwipe) {
        Log.i("WebViewBasePagerAdapter", "onLoopForward( " + triggeredViaSwipe + " )");
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
        if (mLoopEnabled) {
            // Both flags stay false when the previous offset was exactly 0, so the first callback
            // of a drag never fires a loop event.
            boolean forward = mLastPositionOffset != 0 && mLastPositionOffset < v;
            boolean backward = mLastPositionOffset != 0 && mLastPositionOffset > v;
            // For 5 pages, dragging back from 250 gives i = 249. The event fires once while the
            // offset falls through the 0.5–0.8 range.
            if (i == (getPageCount() * 50) - 1 && v < 0.8f && v > 0.5f && backward) {
                if (mCanFireLoopEvent) {
                    onLoopBack(false);
                }
                mCanFireLoopEvent = false;


            } else if (i == (getPageCount() * 50) + getPageCount() - 1 && v > 0.2f && v < 0.5f && forward) {
                if (mCanFireLoopEvent) {
                    onLoopForward(false);
                }
                mCanFireLoopEvent = false;

            }

            mLastPositionOffset = v;
            if ((v > 0.80f && forward) || (v < 0.20f && backward)) {
                mCanFireLoopEvent = true;
            }
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // The raw adapter position is stored, not the page index, which instantiateItem relies on
        // when matching mOnDetachedView.
        mCurrView = new VisibleView((View) object, position);
        // Delayed invalidations of the page and then its container request a redraw after the
        // pager has settled the primary page.
        mCurrView.getView().postInvalidateDelayed(80);
        container.postInvalidateDelayed(100);
        // In loop mode this compares against the position passed to attach, not the offset middle
        // item the pager was moved to.
        if (position == mAttachRequestedPosition) {
            mAttachRequestedPositionAchieved = true;
        }
    }


    /**
     * The bookmark, print, share, speech and font-size members below report these features as
     * unavailable, and subclasses override the ones they support.
     */
    @Override
    public void setBookmark(int pageIdx, boolean isBookmarked) {
    }

	@Override
	public boolean isBookmarked(int pageIdx) {
		return false;
	}

    @Override
    public boolean bookmarksEnabled(int position) {
        return false;
    }

    @Override
    public boolean printPageEnabled(int position) {
        return false;
    }

    @Override
    public boolean printPage(int position) {
        return false;
    }

    @Override
    public boolean sharePage(int position) {
        return false;
    }

    @Override
    public boolean sharePageEnabled(int position) {
        return false;
    }

    @Override
    public String getSpeechTextData(int position) {
        // null means there is no text to speak for the page.
        return null;
    }

    @Override
    public boolean speechEnabled(int position) {
        return false;
    }

    @Override
    public boolean incFontSize() {
        return false;
    }

    @Override
    public boolean decFontSize() {
        return false;
    }

    @Override
    public boolean fontSizeAdjustEnabled(int position) {
        return false;
    }

    @Override
    public int getFontSizeAdjustCurrLvl() {
        return 0;
    }

    @Override
    public int getFontSizeAdjustLvlCount() {
        return 0;
    }

    @Override
    public void requestReloadVisiblePages() {
        // Each tracked view is reloaded with its stored index, which is the raw position outside
        // loop mode and the modulo index in loop mode.
        for (WebViewBasePagerAdapter.VisibleView page : mVisibleViews) {
            loadContentToView(page.view, page.getPageIdx());
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    public void requestOpForVisibleViews(final ViewOp op) {
        if (op == null) {
            return;
        }

        for (WebViewBasePagerAdapter.VisibleView page : mVisibleViews) {
            // The current view is found by identity with mCurrView, so mCurrView must already be
            // set whenever any visible views exist.
            op.doFor(page, page.view == mCurrView.view);
        }

    }

    /**
     * Callback for requestOpForVisibleViews, which passes each tracked page and whether it is the
     * primary one.
     */
    public abstract class ViewOp {
        public abstract void doFor(final WebViewBasePagerAdapter.VisibleView currentV, final boolean isCurrent);
    }

    /**
     * Pairs a page view with the index it was loaded for, and is used as an element of
     * mVisibleViews.
     */
    public class VisibleView {
        View view;
        int pageIdx;

        protected VisibleView(View view, int pageIndex) {
            this.view = view;
            pageIdx = pageIndex;
        }

        public View getView() {
            return view;
        }

        public int getPageIdx() {
            return pageIdx;
        }

        @Override
        public int hashCode() {
            // Hashing uses the wrapped view, so view must not be null.
            return view.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof WebViewBasePagerAdapter.VisibleView && view != null) {
                return (view == ((WebViewBasePagerAdapter.VisibleView) object).view);
            }
            // Also compares equal to the bare View it wraps.
            if (object instanceof View) {
                return (view == (View) object);
            }
            return false;
        }
    }


    private TouchClickDetector mTouchClickDetector;
    private class TouchClickDetector implements View.OnTouchListener {
        /**
         * 0 is idle, 1 is pressed, and 2 is moved beyond the touch slop. 3 is set by an unexpected
         * sequence and cleared only on ACTION_UP.
         */
        private int touchState = 0;
        float downX = 0;
        float downY = 0;
        /**
         * Read when the detector is first created, so the HtmlInterface must already return its
         * activity by then.
         */
        final float touchSlop = ViewConfiguration.get(WebViewBasePagerAdapter.this.getHtmlInterface().getHtmlReaderActivity()).getScaledTouchSlop();

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // getAction is not masked, so a second pointer's down or up event falls to the default
            // branch and sets state 3.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = motionEvent.getX();
                    downY = motionEvent.getY();
                    if (touchState == 0) {
                        touchState = 1;
                    } else {
                        touchState = 3;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchState == 1 || touchState == 2) {
                        if (Math.abs(motionEvent.getX() - downX) > touchSlop || Math.abs(motionEvent.getY() - downY) > touchSlop) {
                            touchState = 2;
                        }
                    } else {
                        touchState = 3;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Every state except "moved beyond slop" reports a click, including state 3.
                    if (touchState != 2) {
                        touchState = 0;
                        onWebViewClick();
                    } else {
                        if (touchState == 2) {
                            touchState = 0;
                        } else {
                            touchState = 3;
                        }
                    }
                    break;

                default:
                    touchState = 3;
                    break;

            }
            // Returning false leaves the event to the WebView, so scrolling and link handling keep
            // working.
            return false;
        }
    }

}
