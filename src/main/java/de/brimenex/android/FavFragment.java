/*
 * Shows the user's saved favourites, which are cloud bookmarks and locally stored article
 * bookmarks, as one list split across five tabs that can be filtered by period, with items
 * removable in an edit mode. reloadContent merges both sources into FavItem wrappers, sorts them
 * newest first and builds a DateOrderTree. split then distributes the selected period's items into
 * the tab lists, and each fillWith method points the adapter at one list and highlights its tab
 * button. ZeitraumFragment reports a chosen period through zeitraumSelect, which re-splits and
 * refills the active tab. FavAdapter and FavViewHolder render and open items, and
 * BookmarkDeleteTask deletes marked items, synchronizes and reloads.
 */
package de.brimenex.android;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.uilib.EditModeController;
import com.obnomex.util.TextUtils;
import com.obnomex.util.dateorder.DateOrderTree;
import com.obnomex.util.dateorder.DateOrdered;

import de.brimenex.android.c1sdk.C1;
import de.brimenex.android.xmlfeatures.ArticleBookmark;
import de.brimenex.android.xmlfeatures.MerkzettelManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class FavFragment extends RHPFragment implements View.OnClickListener, ZeitraumListener<FavFragment.FavItem>, EvReceiver {

    /**
     * Tab identity; mCurrTab holds the active one so that a period change or a finished delete can
     * refill the same tab.
     */
    protected enum TAB {ALL, BRIMENEX, LEO, SONDERTHEMEN, PROSPEKTE};

    protected View mTabCtrls;
    protected TextView mTabCtrlShowBtn;
    protected TextView mTabAll, mTabBrimenex, mTabLeo, mTabSonderthemen, mTabProspekte;

    protected View mDescriptionText;
    protected TextView mZeitraumBtn;

    protected ZeitraumFragment mZeitraumFragment;

    /**
     * Release dates are shown as the weekday name followed by day.month.year, in the default
     * locale.
     */
    protected SimpleDateFormat mFavItemSdf = new SimpleDateFormat("EEEE, dd.MM.yyyy");

    protected TAB mCurrTab = TAB.ALL;
    /**
     * split clears and refills these same list objects, and the adapter keeps a reference to
     * whichever one setContent last received, so a fillWith call after split is what notifies it.
     */
    protected List<FavItem> mAll = new ArrayList<>();
    protected List<FavItem> mBrimenex = new ArrayList<>();
    protected List<FavItem> mLeo = new ArrayList<>();
    protected List<FavItem> mSonderthemen = new ArrayList<>();
    protected List<FavItem> mProspekte = new ArrayList<>();

    protected RecyclerView mGrid;
    protected LinearLayoutManager mGridLayoutManager;
    protected FavAdapter mAdapter;

    protected DateOrderTree<FavItem> mDocTree;
    /**
     * reloadContent resets both fields to Integer.MAX_VALUE, together with the plain period label,
     * whenever the tree has no node for the stored year and month.
     */
    protected int mZeitraumSelectedYear = Integer.MAX_VALUE;
    protected int mZeitraumSelectedMonth = Integer.MAX_VALUE;

    protected EditModeController mEditCtrl;

    public FavFragment() {
    }

    @Override
    protected int getFragmentNameResId() {
        return R.string.favoriten;
    }

    /**
     * Reports a screen view named "Favoriten : " plus the tab's German label, for example
     * "Favoriten : LEO" for TAB.LEO, with "Favoriten" as the second argument.
     */
    private void trackTab(TAB currentTab) {
        String tab = " : ";
        switch (currentTab) {
            case ALL:
                tab += "Alle";
                break;
            case BRIMENEX:
                tab += "Die Brimenex";
                break;
            case LEO:
                tab += "LEO";
                break;
            case SONDERTHEMEN:
                tab += "Sonderthemen";
                break;
            case PROSPEKTE:
                tab += "Prospekte";
                break;
        }
        GA.trackScreenView("Favoriten" + tab, "Favoriten");
    }

    /**
     * Uses the view's activated state to mark a tab button as selected; a null view is skipped.
     */
    public void activateHeaderBtn(View btn) {
        if (btn == null) {
            return;
        }
        btn.setActivated(true);
    }

    public void deactivateHeaderBtn(View btn) {
        if (btn == null) {
            return;
        }
        btn.setActivated(false);
    }

    /**
     * Each fillWith method records the tab, copies the tab label onto the collapsed selector
     * button on phones, highlights the tab button and hands the matching list to the adapter,
     * which also toggles the empty-state text.
     */
    public void fillWithAll() {
        mCurrTab = TAB.ALL;
        if (isSmartphone()) {
            mTabCtrlShowBtn.setText(R.string.alle_tab);
        }

        selectTabBtn(mTabAll);
        mAdapter.setContent(mAll);
    }

    public void fillWithLeo() {
        mCurrTab = TAB.LEO;
        if (isSmartphone()) {
            mTabCtrlShowBtn.setText(R.string.leo_tab);
        }

        selectTabBtn(mTabLeo);
        mAdapter.setContent(mLeo);
    }

    public void fillWithProspekte() {
        mCurrTab = TAB.PROSPEKTE;
        if (isSmartphone()) {
            mTabCtrlShowBtn.setText(R.string.prospekte);
        }

        selectTabBtn(mTabProspekte);
        mAdapter.setContent(mProspekte);
    }

    public void fillWithBrimenex() {
        mCurrTab = TAB.BRIMENEX;
        if (isSmartphone()) {
            mTabCtrlShowBtn.setText(R.string.die_brimenex_tab);
        }

        selectTabBtn(mTabBrimenex);
        mAdapter.setContent(mBrimenex);
    }

    public void fillWithSonderthemen() {
        mCurrTab = TAB.SONDERTHEMEN;
        if (isSmartphone()) {
            mTabCtrlShowBtn.setText(R.string.sonderthemen);
        }

        selectTabBtn(mTabSonderthemen);
        mAdapter.setContent(mSonderthemen);
    }

    @Override
    public boolean handleBackPressed() {
        // On phones the tab strip is an overlay: back first hides it and consumes the event, and
        // only a later back press reaches the superclass.
        if (isSmartphone() && (mTabCtrls.getVisibility() == View.VISIBLE)) {
            mTabCtrls.setVisibility(View.INVISIBLE);
            return true;
        }
        return super.handleBackPressed();
    }

    /**
     * Reloads from both bookmark stores and always returns to the All tab; the description shows
     * only when the All list, which holds the current period's items, is empty.
     */
    public void init() {
        reloadContent();
        fillWithAll();

        if ((mAll != null) && !mAll.isEmpty()) {
            mDescriptionText.setVisibility(View.GONE);
        } else {
            mDescriptionText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // The period dialog is created once and reused; setup runs on every open so that it sees
        // the newest mDocTree and preselects the stored year and month.
        if (view == mZeitraumBtn) {
            if (mZeitraumFragment == null) {
                mZeitraumFragment = new ZeitraumFragment<>();
                // Both branches use the same offset below the nav bar; only the horizontal gravity
                // differs, centred on phones and right-aligned otherwise.
                if (RHPApp.get().isSmartphone()) {
                    mZeitraumFragment.setPositionY(getResources().getDimensionPixelSize(R.dimen.top_nav_bar_height));
                    mZeitraumFragment.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                } else {
                    mZeitraumFragment.setPositionY(getResources().getDimensionPixelSize(R.dimen.top_nav_bar_height));
                    mZeitraumFragment.setGravity(Gravity.TOP | Gravity.RIGHT);
                }
            }
            mZeitraumFragment.setup(mDocTree, this, mZeitraumSelectedYear, mZeitraumSelectedMonth);
            mZeitraumFragment.show(getChildFragmentManager(), "zeitraum");
        } else if (view == mTabCtrlShowBtn) {
            mTabCtrls.setVisibility(View.VISIBLE);
        }

        // A separate chain from the one above: a tap on the overlay background hides it, and a tab
        // tap switches lists, hides the overlay on phones and reports the new screen view.
        if (view == mTabCtrls) {
            mTabCtrls.setVisibility(View.INVISIBLE);
        } else if (view == mTabAll) {
            fillWithAll();
            if (isSmartphone()) {
                mTabCtrls.setVisibility(View.INVISIBLE);
            }
            trackTab(TAB.ALL);
        } else if (view == mTabBrimenex) {
            fillWithBrimenex();
            if (isSmartphone()) {
                mTabCtrls.setVisibility(View.INVISIBLE);
            }
            trackTab(TAB.BRIMENEX);
        } else if (view == mTabLeo) {
            fillWithLeo();
            if (isSmartphone()) {
                mTabCtrls.setVisibility(View.INVISIBLE);
            }
            trackTab(TAB.LEO);
        } else if (view == mTabSonderthemen) {
            fillWithSonderthemen();
            if (isSmartphone()) {
                mTabCtrls.setVisibility(View.INVISIBLE);
            }
            trackTab(TAB.SONDERTHEMEN);
        } else if (view == mTabProspekte) {
            fillWithProspekte();
            if (isSmartphone()) {
                mTabCtrls.setVisibility(View.INVISIBLE);
            }
            trackTab(TAB.PROSPEKTE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fav_fragment, container, false);

        mDescriptionText = view.findViewById(R.id.favDescriptionText);

        // mTabCtrls is the visible tab strip on tablets and a toggled overlay on phones;
        // mTabCtrlShowBtn is the label that opens the overlay on phones.
        mTabCtrls = view.findViewById(R.id.favTabCtrlLayout);
        mTabCtrlShowBtn = (TextView) view.findViewById(R.id.favTabCtrlBtn);

        mZeitraumBtn = (TextView) view.findViewById(R.id.favZeitraumBtn);
        mZeitraumBtn.setOnClickListener(this);

        mTabAll = (TextView) view.findViewById(R.id.favTabAll);
        mTabAll.setOnClickListener(this);
        mTabBrimenex = (TextView) view.findViewById(R.id.favTabBrimenex);
        mTabBrimenex.setOnClickListener(this);
        mTabLeo = (TextView) view.findViewById(R.id.favTabLeo);
        mTabLeo.setOnClickListener(this);
        mTabSonderthemen = (TextView) view.findViewById(R.id.favTabSonderthemen);
        mTabSonderthemen.setOnClickListener(this);
        mTabProspekte = (TextView) view.findViewById(R.id.favTabProspekte);
        mTabProspekte.setOnClickListener(this);

        mGrid = (RecyclerView) view.findViewById(R.id.favGrid);
        // Tells the RecyclerView that content changes do not change its own size, so it can skip
        // relayout of its parent.
        mGrid.setHasFixedSize(true);
        mGridLayoutManager = new LinearLayoutManager(this.getMainActivity());
        mGrid.setLayoutManager(mGridLayoutManager);
        mAdapter = new FavAdapter();
        mGrid.setAdapter(mAdapter);

        // Passed to EditModeController with the delete button; on phones otherViews holds the show
        // button instead of the tab strip, because the strip is an overlay there.
        View[] confirmViews = new View[]{view.findViewById(R.id.favDeleteCancelBtn), view.findViewById(R.id.favDeleteConfirmBtn)};

        View[] otherViews = new View[]{view.findViewById(R.id.favDeleteBtn), view.findViewById(R.id.favTabCtrlLayout), view.findViewById(R.id.favZeitraumBtn)};

        if (isSmartphone()) {
            otherViews = new View[]{mTabCtrlShowBtn, view.findViewById(R.id.favDeleteBtn), view.findViewById(R.id.favZeitraumBtn)};
            mTabCtrlShowBtn.setOnClickListener(this);
            mTabCtrls.setOnClickListener(this);
        }

        final String BOOKMARK_DELETE_MSG = getString(R.string.favDeleteConfirmMsg);
        // On confirm the controller passes the set of marked FavItems; BookmarkDeleteTask copies
        // them in its constructor, so clearing markedItems right afterwards does not shrink the
        // deletion.
        mEditCtrl = new EditModeController(this.getActivity(), view.findViewById(R.id.favDeleteBtn), confirmViews[0], confirmViews[1], confirmViews, otherViews, BOOKMARK_DELETE_MSG,
                getText(R.string.dlDeleteTaskProgressText)) {

            @Override
            public void onDeleteConfirm(HashSet<Object> markedItems, ProgressDialog progressDlg) {
                if (markedItems.size() > 0) {
                    BookmarkDeleteTask task = new BookmarkDeleteTask(markedItems, progressDlg);
                    task.execute((Void) null);
                    markedItems.clear();
                }
            }

            @Override
            public void onEditModeStateChanged(boolean isEditMode) {
                // Every row is rebound so that onBindViewHolder, which reads the edit state, shows
                // or hides the delete markers.
                mGrid.getAdapter().notifyDataSetChanged();
            }

        };

        // Phones start with the tab overlay hidden until the show button is tapped.
        if (isSmartphone()) {
            mTabCtrls.setVisibility(View.INVISIBLE);
        }

        if (isTablet()) {
            getMainActivity().selectNavBtn(this);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The period dialog is dismissed when the view is destroyed or the fragment pauses, so it
        // never stays open over a list that no longer exists.
        if (mZeitraumFragment != null && mZeitraumFragment.isVisible()) {
            mZeitraumFragment.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mZeitraumFragment != null && mZeitraumFragment.isVisible()) {
            mZeitraumFragment.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without app state nothing is registered, loaded or tracked; FavItem.getPdfGroup also
        // reads this state.
        if (App.get().getState() == null) {
            return;
        }

        // Listens for cloud bookmark content updates so that rows can be rebound when a text
        // article's JSON changes.
        EV.register("cloudBookmarkContentUpdated", this);
        init();
        trackTab(mCurrTab);

        C1.get().trackEvent("NA_Favoriten", C1.C1DocType.Ressort, null);
    }

    /**
     * Merges cloud and article bookmarks into FavItems, sorts them by descending timestamp and
     * builds the date tree over all of them. If the tree still has a node for the stored year and
     * month, only that node's items are split into tabs and the button shows the period; otherwise
     * every item is split and the selection resets. Any exception is printed and skips the
     * remaining steps.
     */
    public void reloadContent() {
        try {
            ArrayList<FavItem> favItems = new ArrayList<>();
            List<CloudBookmark> bms = CloudBookmarksManager.get().getAllBookmarks(true);

            for (int idx = 0; idx < bms.size(); idx++) {
                CloudBookmark curr = bms.get(idx);
                favItems.add(new FavItem(curr));
            }

            // Articles
            List<Bookmark> articles = MerkzettelManager.get().getAllBookmarks();
            for (int idx = 0; idx < articles.size(); idx++) {
                // The cast requires each Merkzettel bookmark to be an ArticleBookmark; any other
                // type throws, is caught below and aborts the reload.
                ArticleBookmark curr = (ArticleBookmark) articles.get(idx);
                favItems.add(new FavItem(curr));
            }

            // Uses FavItem.compareTo, so the newest timestamp comes first.
            Collections.sort(favItems);

            mDocTree = new DateOrderTree(favItems);
            DateOrderTree.DateOrderTreeNode node = mDocTree.getNode(mZeitraumSelectedYear, mZeitraumSelectedMonth);
            if (node == null) {
                split(favItems);

                mZeitraumBtn.setText(getString(R.string.zeitraum));
                mZeitraumSelectedYear = Integer.MAX_VALUE;
                mZeitraumSelectedMonth = Integer.MAX_VALUE;
            } else {
                split((List) node.getItems());

                mZeitraumBtn.setText(node.formatToString(getString(R.string.zeitraum), false));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Deactivates each tab button other than view and then activates view, so exactly one of the
     * five looks selected when view is one of them.
     */
    public void selectTabBtn(View view) {
        if (view != mTabAll) {
            deactivateHeaderBtn(mTabAll);
        }

        if (view != mTabBrimenex) {
            deactivateHeaderBtn(mTabBrimenex);
        }

        if (view != mTabLeo) {
            deactivateHeaderBtn(mTabLeo);
        }

        if (view != mTabSonderthemen) {
            deactivateHeaderBtn(mTabSonderthemen);
        }

        if (view != mTabProspekte) {
            deactivateHeaderBtn(mTabProspekte);
        }

        activateHeaderBtn(view);
    }

    /**
     * Rebuilds all five tab lists from source. Every item goes into mAll, and at most one category
     * list receives it, checked in the order Brimenex, then Leo/Prisma, then Sonderthemen, then
     * Prospekte. An item matching none of these appears only under "All".
     */
    protected void split(List<FavItem> source) {
        // Clearing first lets split run repeatedly on the same list objects the adapter may be
        // showing.
        mAll.clear();
        mBrimenex.clear();
        mLeo.clear();
        mSonderthemen.clear();
        mProspekte.clear();

        for (int idx = 0; idx < source.size(); idx++) {
            FavItem curr = source.get(idx);
            mAll.add(curr);

            // Each predicate receives a lazily resolved group, which may be null if it could not
            // be resolved.
            if (RHPApp.get().isBrimenex(curr.getPdfGroup())) {
                mBrimenex.add(curr);
            } else if (RHPApp.get().isLeo(curr.getPdfGroup()) || RHPApp.get().isPrisma(curr.getPdfGroup())) {
                mLeo.add(curr);
            } else if (RHPApp.get().isSonderthemenBundle(curr.getPdfGroup())) {
                mSonderthemen.add(curr);
            } else if (RHPApp.get().isProspekte(curr.getPdfGroup())) {
                mProspekte.add(curr);
            }
        }

        // Re-sorting makes each list newest first regardless of the order of source, for example a
        // node's item list coming from the period dialog.
        Collections.sort(mAll);
        Collections.sort(mBrimenex);
        Collections.sort(mLeo);
        Collections.sort(mSonderthemen);
        Collections.sort(mProspekte);
    }

    @Override
    public boolean uiEvent(String evId, Object data) {
        // Nothing is done while the fragment is detached; for the content-update event the whole
        // list is rebound, while FavItem instances refresh their cached title and text through
        // their own registration.
        if (!isAdded()) {
            return false;
        }

        if (evId.equals("cloudBookmarkContentUpdated")) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        return true;
    }

    @Override
    public void zeitraumSelect(List<FavItem> doclist, String text, int year, int month) {
        mZeitraumBtn.setText(text);
        mZeitraumSelectedYear = year;
        mZeitraumSelectedMonth = month;

        split(doclist);
        // Refilling the active tab notifies the adapter and updates the empty text for the new
        // period.
        switch (mCurrTab) {
            case ALL:
                fillWithAll();
                break;
            case BRIMENEX:
                fillWithBrimenex();
                break;
            case LEO:
                fillWithLeo();
                break;
            case SONDERTHEMEN:
                fillWithSonderthemen();
                break;
            case PROSPEKTE:
                fillWithProspekte();
                break;
            default:

                break;
        }

        trackTab(mCurrTab);
    }

    /**
     * Each constructor sets exactly one of cloudBookmark or articleBookmark, and every getter
     * forwards to whichever is set, falling back to 0, null or the epoch date when neither is.
     * Title, text and group are cached after the first successful lookup.
     */
    public class FavItem implements Comparable<FavItem>, DateOrdered, EvReceiver {

        String title;
        String text;

        CloudBookmark cloudBookmark;
        ArticleBookmark articleBookmark;

        PdfGroup pdfGroup;

        /**
         * Only text-article cloud bookmarks register, because their title and text come from JSON
         * in getText, which the update event can replace.
         */
        public FavItem(CloudBookmark bm) {
            this.cloudBookmark = bm;
            if (bm.getType().equals("text_article")) {
                EV.register("cloudBookmarkContentUpdated", this);
            }
        }

        public FavItem(ArticleBookmark bm) {
            this.articleBookmark = bm;
        }

        /**
         * Deletion goes to the owning store: the cloud bookmark deletes itself, and an article is
         * removed from the Merkzettel list by its article object.
         */
        public void delete() {
            if (cloudBookmark != null) {
                cloudBookmark.delete();
            }

            if (articleBookmark != null) {
                MerkzettelManager.get().removeMerkzettel(articleBookmark.getArticle());
            }
        }

        @Override
        public int getMonth() {
            if (cloudBookmark != null) {
                return cloudBookmark.getMonth();
            } else if (articleBookmark != null) {
                return articleBookmark.getMonth();
            }
            return 0;
        }

        public String getName() {
            PdfDocument pdfDocument = getPdfDocument();
            if (pdfDocument != null) {
                return pdfDocument.getName();
            }
            PdfGroup pdfGroup = getPdfGroup();
            if (pdfGroup != null) {
                return pdfGroup.getName();
            }
            return "";
        }

        @Override
        public int getOrderIdx() {
            if (cloudBookmark != null) {
                return cloudBookmark.getOrderIdx();
            } else if (articleBookmark != null) {
                return articleBookmark.getOrderIdx();
            }
            return 0;
        }

        /**
         * Cloud bookmarks give a raw page number and articles a page index; both are shown
         * unchanged after "Seite ".
         */
        public int getPageNo() {
            if (cloudBookmark != null) {
                return cloudBookmark.getRawPageNo();
            } else if (articleBookmark != null) {
                return articleBookmark.getPageIdx();
            }
            return 0;
        }

        public PdfDocument getPdfDocument() {
            if (cloudBookmark != null) {
                return cloudBookmark.getPdfDocument();
            } else if (articleBookmark != null) {
                return articleBookmark.getPdfDocument();
            }
            return null;
        }

        /**
         * Resolved lazily and cached: cloud bookmarks look up their group id, and articles look up
         * their group id and fall back to their document's group. Any exception, for example from
         * missing app state, leaves the field null, so the next call tries again.
         */
        public PdfGroup getPdfGroup() {
            if (pdfGroup == null) {
                try {
                    if (cloudBookmark != null) {
                        pdfGroup = App.get().getState().getPdfPlaces().findGroupById(cloudBookmark.getPdfGroupId());
                    }

                    if (articleBookmark != null) {
                        pdfGroup = App.get().getState().getPdfPlaces().findGroupById(articleBookmark.getGroupId());

                        if (pdfGroup == null) {
                            pdfGroup = articleBookmark.getPdfDocument().getGroup();
                        }
                    }
                } catch (Throwable e) {

                }
            }
            return pdfGroup;
        }

        public Date getReleaseDate() {
            if (cloudBookmark != null) {
                return cloudBookmark.getPdfReleaseDate();
            } else if (articleBookmark != null) {
                // A release time of Long.MIN_VALUE means the article has no own date, so the
                // document's full release date is shown instead.
                if (articleBookmark.getReleaseDate().getTime() == Long.MIN_VALUE) {
                    return articleBookmark.getPdfDocument().getReleaseDateFull();
                }
                return articleBookmark.getReleaseDate();
            }
            return new Date(0);
        }

        /**
         * Articles use the article text with HTML tags removed; text-article cloud bookmarks parse
         * JSON with "title" and "text" keys and fill both caches at once. A parse error or missing
         * key leaves the unfilled fields null, so null may be returned and the next call retries.
         */
        public String getText() {
            if (text != null) {
                return text;
            }

            if ((articleBookmark != null) && (articleBookmark.getArticle() != null)) {
                String text = articleBookmark.getArticle().getText();

                if (text != null) {
                    this.text = TextUtils.removeHtmlTags(text);
                }
            } else if ((cloudBookmark != null) && (cloudBookmark.getType().equals("text_article"))) {
                String json = cloudBookmark.getText();
                if (json != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(json);
                        this.title = TextUtils.removeHtmlTags(jsonObj.getString("title"));
                        this.text = TextUtils.removeHtmlTags(jsonObj.getString("text"));
                    } catch (Throwable e) {

                    }
                }
            }

            return text;
        }

        @Override
        public long getTime() {
            if (cloudBookmark != null) {
                return cloudBookmark.getTime();
            } else if (articleBookmark != null) {
                return articleBookmark.getTime();
            }
            return 0;
        }

        public long getTimestamp() {
            if (cloudBookmark != null) {
                return cloudBookmark.getTimestamp();
            } else if (articleBookmark != null) {
                return articleBookmark.getTimestamp();
            }
            return 0;
        }

        /**
         * Same extraction as getText, entered from the title side; one successful JSON parse fills
         * both caches.
         */
        public String getTitle() {
            if (title != null) {
                return title;
            }

            if ((articleBookmark != null) && (articleBookmark.getArticle() != null)) {
                String title = articleBookmark.getArticle().getTitle();

                if (title != null) {
                    this.title = TextUtils.removeHtmlTags(title);
                }
            } else if ((cloudBookmark != null) && (cloudBookmark.getType().equals("text_article"))) {
                String json = cloudBookmark.getText();
                if (json != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(json);
                        this.title = TextUtils.removeHtmlTags(jsonObj.getString("title"));
                        this.text = TextUtils.removeHtmlTags(jsonObj.getString("text"));
                    } catch (Throwable e) {

                    }
                }
            }

            return title;
        }

        /**
         * The bookmark timestamp doubles as the adapter's item id.
         */
        public long getUniqueId() {
            return getTimestamp();
        }

        @Override
        public int getYear() {
            if (cloudBookmark != null) {
                return cloudBookmark.getYear();
            } else if (articleBookmark != null) {
                return articleBookmark.getYear();
            }
            return 0;
        }

        public boolean isArticle() {
            return articleBookmark != null;
        }

        /**
         * Only image-based cloud bookmarks load an image; articles and a null view are ignored.
         */
        public void loadImagetToView(ImageView iv) {
            if ((cloudBookmark != null) && cloudBookmark.isImageBased() && (iv != null)) {
                cloudBookmark.loadImageToView(iv);
            }
        }

        /**
         * When the event carries this item's own cloud bookmark, the cached title and text are
         * re-read from its JSON and false is returned; every other event returns true.
         */
        @Override
        public boolean uiEvent(String evId, Object data) {
            if (evId.equals("cloudBookmarkContentUpdated")) {
                if ((cloudBookmark != null) && (data == cloudBookmark)) {
                    String json = cloudBookmark.getText();
                    if (json != null) {
                        try {
                            JSONObject jsonObj = new JSONObject(json);
                            this.title = TextUtils.removeHtmlTags(jsonObj.getString("title"));
                            this.text = TextUtils.removeHtmlTags(jsonObj.getString("text"));
                        } catch (Throwable e) {

                        }
                    }
                    return false;
                }
            }

            return true;
        }

        /**
         * Compares in reverse by timestamp, another minus this; for example 200 against 100 gives
         * diff -100 and returns -1, so the newer item sorts first. Taking the sign avoids casting
         * the long difference to int.
         */
        @Override
        public int compareTo(FavItem another) {
            long diff = another.getTimestamp() - getTimestamp();

            if (diff < 0) {
                return -1;
            } else if (diff > 0) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Uses a single view type over whatever list setContent last received; a null list counts as
     * empty.
     */
    class FavAdapter extends RecyclerView.Adapter {

        List<FavItem> items;

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            if ((items != null) && (position < items.size())) {
                return items.get(position).getUniqueId();
            }

            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Binds the date, the region-formatted name and the page, then picks one of three layouts:
         * articles and text-based cloud bookmarks show title and text without a cover, and
         * image-based cloud bookmarks show only the cover.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FavViewHolder vh = (FavViewHolder) holder;
            if (position < items.size()) {
                FavItem i = items.get(position);
                vh.item = i;

                String date = FavFragment.this.mFavItemSdf.format(i.getReleaseDate());
                String name = i.getName();
                if (name == null) {
                    name = "";
                } else {
                    name = RHPApp.get().formatRegionGroupName(name);
                }
                // On phones date and name get a trailing ", " so they read as one running line
                // ending with the page.
                if (FavFragment.this.isSmartphone()) {
                    date += ", ";
                    name += ", ";
                }

                vh.dateText.setText(date);
                vh.nameText.setText(name);

                vh.siteText.setText(new StringBuilder().append("Seite ").append(i.getPageNo()).toString());

                if (i.isArticle()) {
                    vh.coverFrame.setVisibility(View.GONE);

                    // An empty or missing title hides the title view with GONE so that the text
                    // moves up.
                    if ((i.getTitle() == null) || (i.getTitle().length() <= 0)) {
                        vh.articleTitle.setVisibility(View.GONE);
                    } else {
                        vh.articleTitle.setVisibility(View.VISIBLE);
                        vh.articleTitle.setText(i.getTitle());
                    }

                    vh.articleText.setVisibility(View.VISIBLE);
                    vh.articleText.setText(i.getText());
                } else if (i.cloudBookmark.isImageBased()) {
                    // INVISIBLE keeps the text views' space in the layout, unlike GONE in the
                    // other branches.
                    vh.articleTitle.setVisibility(View.INVISIBLE);
                    vh.articleText.setVisibility(View.INVISIBLE);

                    vh.coverFrame.setVisibility(View.VISIBLE);

                    // A cached bitmap is shown at once; otherwise the recycled view is cleared
                    // first so that an earlier row's image does not show while the new one loads.
                    if ((i.cloudBookmark.getImage() != null) && (i.cloudBookmark.getImage().getBitmap() != null)) {
                        vh.coverImage.setImageBitmap(i.cloudBookmark.getImage().getBitmap());
                    } else {
                        vh.coverImage.setImageBitmap(null);
                        i.loadImagetToView(vh.coverImage);
                    }
                } else if (i.cloudBookmark.isTextBased()) {
                    // Textblatt

                    vh.coverFrame.setVisibility(View.GONE);

                    if ((i.getTitle() == null) || (i.getTitle().length() <= 0)) {
                        vh.articleTitle.setVisibility(View.GONE);
                    } else {
                        vh.articleTitle.setVisibility(View.VISIBLE);
                        vh.articleTitle.setText(i.getTitle());
                    }

                    vh.articleText.setVisibility(View.VISIBLE);
                    vh.articleText.setText(i.getText());
                }

                // Delete markers are visible only in edit mode and are activated when this item is
                // marked.
                boolean isEditMode = mEditCtrl.isEditMode();
                boolean isMarked = mEditCtrl.isMarked(vh.item);

                vh.deleteMark.setVisibility(isEditMode ? View.VISIBLE : View.INVISIBLE);
                if (isEditMode) {
                    vh.deleteMark.setActivated(isMarked);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fav_item, parent, false);
            return new FavViewHolder(view);
        }

        /**
         * Replaces the shown list, rebinds all rows and toggles the fragment's empty-state text.
         */
        public void setContent(List<FavItem> items) {
            this.items = items;

            notifyDataSetChanged();

            if ((this.items != null) && !this.items.isEmpty()) {
                FavFragment.this.mDescriptionText.setVisibility(View.GONE);
            } else {
                FavFragment.this.mDescriptionText.setVisibility(View.VISIBLE);
            }
        }

    }

    class FavViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        FavItem item;

        TextView dateText;
        TextView nameText;
        TextView siteText;
        TextView articleTitle;
        TextView articleText;
        View coverFrame;
        ImageView coverImage;
        View deleteMark;

        public FavViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            dateText = (TextView) itemView.findViewById(R.id.favItemPdfDateText);
            nameText = (TextView) itemView.findViewById(R.id.favItemPdfNameText);
            siteText = (TextView) itemView.findViewById(R.id.favItemSiteText);
            articleTitle = (TextView) itemView.findViewById(R.id.favItemArticleTitle);
            articleText = (TextView) itemView.findViewById(R.id.favItemArticleText);
            coverImage = (ImageView) itemView.findViewById(R.id.favItemCoverImg);
            coverFrame = itemView.findViewById(R.id.favItemCoverFrame);
            deleteMark = itemView.findViewById(R.id.favItemDeleteMark);
        }

        /**
         * In edit mode a tap toggles the item's mark instead of opening it; otherwise cloud
         * bookmarks open in the reader and articles open in the article view.
         */
        @Override
        public void onClick(View view) {
            if (mEditCtrl.isEditMode()) {
                boolean isMarked = mEditCtrl.toggleMark(item);
                deleteMark.setVisibility(View.VISIBLE);
                deleteMark.setActivated(isMarked);
            } else {
                if (item.cloudBookmark != null) {
                    getMainActivity().openReader(item.cloudBookmark);
                } else if (item.articleBookmark != null) {
                    PdfAVActivity.showArticle(getMainActivity(), item.articleBookmark.getArticle());
                }
            }
        }
    }

    /**
     * Deletes the marked items in the background and synchronizes cloud bookmarks, then reloads on
     * completion, refills the active tab and closes the progress dialog.
     */
    class BookmarkDeleteTask extends P4PAsyncTask<Void, Void, Void> {

        List<FavItem> items = new ArrayList<>();
        ProgressDialog dialog;

        /**
         * Shows the dialog at once on the calling thread and copies the marked objects into a
         * FavItem list; any object that is not a FavItem throws here.
         */
        public BookmarkDeleteTask(Set<Object> markedItems, ProgressDialog dialog) {
            this.dialog = dialog;

            if (dialog != null) {
                dialog.show();
            }

            for (Object markedItem : markedItems) {
                items.add((FavItem) markedItem);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An exception stops the remaining deletions, but synchronize still runs afterwards.
            try {
                for (FavItem i : items) {
                    CloudBookmark cb = i.cloudBookmark;

                    i.delete();
                }
            } catch (Throwable t) {

            }
            CloudBookmarksManager.get().synchronize();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Both stores changed, so the lists are rebuilt before the active tab is refilled and
            // the adapter notified.
            reloadContent();

            switch (mCurrTab) {
                case ALL:
                    fillWithAll();
                    break;
                case LEO:
                    fillWithLeo();
                    break;
                case BRIMENEX:
                    fillWithBrimenex();
                    break;
                case SONDERTHEMEN:
                    fillWithSonderthemen();
                    break;
                case PROSPEKTE:
                    fillWithProspekte();
                    break;
            }

            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

}
