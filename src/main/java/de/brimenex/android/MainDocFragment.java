/*
 * Shows one PDF document's cover, a list of its supplement documents and a web widget, and opens
 * the buy/read screen when an item is tapped. The factory stores the document id in the arguments,
 * and onCreateView inflates and sizes the views. onResume registers for events and calls loadData,
 * which resolves the document through getPdfDocument, requests the cover thumbnail, fills the
 * supplements via setupGrids and loads the widget via setupWeekli. When the app state is not ready
 * yet, loadData returns early and the "evAppInitDone" event calls it again through uiEvent.
 */
package de.brimenex.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;


import java.util.ArrayList;
import java.util.List;

public class MainDocFragment extends RHPFragment implements View.OnClickListener, ThumbListener, EvReceiver {

    /**
     * Stays -1 until read from the arguments; getPdfDocument looks up a document only for values
     * of 0 or more.
     */
    protected int mMainDocId = -1;
    /**
     * Set true only in uiEvent after "evAppInitDone", and cleared by getPdfDocument when the app
     * state is missing, so that a later init event reloads.
     */
    protected boolean isLoaded = false;
    /**
     * Cached on first successful lookup; once non-null, getPdfDocument returns it without reading
     * the arguments again.
     */
    protected PdfDocument mPdfDocument;
    /**
     * Kept so thumbAvailable can match callbacks by identity against the most recent cover
     * request.
     */
    protected Thumb mThumb;
    protected ImageView mCover;
    protected View mCoverLoading;
    protected View mBeilagenLayout;
    protected View mBeilageGridsSpace;
    protected RecyclerView mBeilagenGrid;
    protected RecyclerView.LayoutManager mGridLayoutManager;
    protected TextView mBeilagenTitle;
    protected View mWeekliWidget;
    protected WebView mWeekliWidgetWebView;

    protected List<PdfDocument> mBeilagenDocs;
    protected DocAdapter mBeilagenAdapter;
    /**
     * Created lazily and held in a field so onDestroyView removes the same instance that
     * onCreateView added.
     */
    private RecyclerView.OnItemTouchListener itemTouchListener;

    public MainDocFragment() {

    }

    /**
     * The value goes under "mainDocIdx", the key getPdfDocument reads, and is passed to
     * findDocumentById; createWithMainDocPdfId(7) leads to findDocumentById(7).
     */
    public static MainDocFragment createWithMainDocPdfId(int pPdfIdx) {

        MainDocFragment f = new MainDocFragment();

        Bundle args = new Bundle();
        args.putInt("mainDocIdx", pPdfIdx);
        f.setArguments(args);

        return f;

    }

    /**
     * Returns null with no arguments, with a missing or negative id (default -1), or while the app
     * state is null. A failed lookup leaves the field null, so the next call tries again.
     */
    public PdfDocument getPdfDocument() {

        if (mPdfDocument == null && getArguments() != null) {

            mMainDocId = getArguments().getInt("mainDocIdx", -1);

            if (mMainDocId >= 0) {

                if (App.get().getState() != null) {

                    mPdfDocument = App.get().getState().getPdfPlaces().findDocumentById(mMainDocId);

                } else {

                    isLoaded = false;
                    return null;

                }

            }

        }

        return mPdfDocument;

    }


    /**
     * Needs the views from onCreateView, since it writes to mCover and mCoverLoading; it touches
     * no view when the document cannot be resolved.
     */
    protected void loadData() {

        getPdfDocument();

        if (mPdfDocument == null) return;

        //load thumb
        mThumb = ThumbsManager.get().getThumb(mPdfDocument.getCoverUrl(true), Long.toString(mPdfDocument.getPdfUpdate().getTime()), this);
        // The request passes the cover URL, the document's update time in milliseconds as a
        // string, and this fragment as the listener for later delivery.
        Bitmap bmp = mThumb.getBitmap();
        // Without a bitmap yet the cover is made fully transparent; thumbAvailable fades it back
        // to alpha 1 once the image arrives.
        if (bmp == null) mCover.setAlpha(0f);
        mCover.setImageBitmap(bmp);
        // The loading indicator is hidden as soon as the request is made, even if the bitmap is
        // still pending.
        mCoverLoading.setVisibility(View.INVISIBLE);

        //supplements grid
        setupGrids();

        //set up weekliwidget
        setupWeekli();

    }

    @Override
    public void onClick(View pView) {

        // Only the cover is registered with this listener; supplement taps are handled by
        // DocViewHolder.onClick.
        if (pView == mCover) {

            getMainActivity().showBuyReadFragment(mPdfDocument);

        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {

        View v = pInflater.inflate(R.layout.main_doc_fragment, pContainer, false);

        mCover = (ImageView) v.findViewById(R.id.mainDocCoverImg);
        mCoverLoading = v.findViewById(R.id.mainDocCoverLoading);
        mCoverLoading.setVisibility(View.VISIBLE);

        // On portrait tablets the cover size is overridden from dimensions, with a shorter height
        // in HTML app mode than otherwise.
        if (isTablet() && isPortrait()) {

            Resources r = getResources();
            mCover.getLayoutParams().width = r.getDimensionPixelSize(R.dimen.mainDocFolderCoverWidth);
            if (RHPApp.get().isSelectedAppModeHtml()) {
                mCover.getLayoutParams().height = r.getDimensionPixelSize(R.dimen.mainDocFolderCoverHeight);
            }
            else {
                mCover.getLayoutParams().height = r.getDimensionPixelSize(R.dimen.mainDocFolderCoverHeightFull);
            }
            mCover.invalidate();
        }

        mCover.setOnClickListener(this);

        //rahmenabs
        mBeilagenLayout = v.findViewById(R.id.kioskBeilageGridLayout);
        mBeilageGridsSpace = v.findViewById(R.id.kioskBeilageGridsSpace);
        mBeilagenGrid = (RecyclerView) v.findViewById(R.id.kioskBeilageGrid);
        mBeilagenTitle = (TextView) v.findViewById(R.id.beilage_title);

        // Tablets only; the same listener instance is reused so it can be removed again in
        // onDestroyView.
        if (isTablet()) {
            if (itemTouchListener == null) {
                itemTouchListener = new MainDocSwipeInterceptListener(this);
            }
            mBeilagenGrid.addOnItemTouchListener(itemTouchListener);
        }

        //init the adapter with layout manager
        if (getMainActivity().isSmartphone()) {
            // Smartphones get a vertical grid whose column count comes from resources; other
            // devices get a single horizontal row.
            mGridLayoutManager = new GridLayoutManager(getMainActivity(), getResources().getInteger(R.integer.kioskSupplementsGridColumnCount), GridLayoutManager.VERTICAL, false);
        } else {
            mGridLayoutManager = new LinearLayoutManager(getMainActivity(), LinearLayoutManager.HORIZONTAL, false);
        }
        mBeilagenGrid.setLayoutManager(mGridLayoutManager);

        mWeekliWidget = v.findViewById(R.id.kioskWeekliWidget);
        mWeekliWidgetWebView = (WebView) v.findViewById(R.id.kioskWeekliWidgetWebView);

        // On smartphones the widget also gets a client that applies the side padding as left and
        // right margins; elsewhere only the shared WebView setup runs.
        if(isSmartphone()) {
            int margin = getResources().getDimensionPixelSize(R.dimen.weekliWidgetSidePadding);
            WeekliManager.INSTANCE.configureWebView(mWeekliWidgetWebView);
            mWeekliWidgetWebView.setWebViewClient(WeekliManager.INSTANCE.new WeekliWebViewClient(0, margin, 0, margin));
        }
        else {

            WeekliManager.INSTANCE.configureWebView(mWeekliWidgetWebView);
        }

        return v;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the intercept listener added in onCreateView, under the same tablet condition.
        if (isTablet()) {
            if (itemTouchListener == null) {
                itemTouchListener = new MainDocSwipeInterceptListener(this);
            }
            mBeilagenGrid.removeOnItemTouchListener(itemTouchListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered before loadData so that, if the state is not ready now, the later init event
        // still reaches uiEvent and triggers the load.
        EV.register("evAppInitDone", this);
        loadData();

        //watch for access updates on this doc
        if (App.get() != null && mPdfDocument != null) {
            // Registered only once the document has been resolved; uiEvent acts only on
            // "evAppInitDone".
            EV.register("evDocAccessUpdated", this);
        }

    }

    /**
     * Builds a fresh list on each call in a fixed order, pre-ras, leo, sonderthemen, prisma,
     * skipping the null ones; with only leo and prisma present the list is [leo, prisma]. A new
     * list instance each time means submitList diffs it rather than ignoring it as the same list.
     */
    public void setupGrids() {

        mBeilagenDocs = new ArrayList<>();

        PdfDocument docPreRas = RHPApp.get().getPreRasForDoc(mPdfDocument);
        if (docPreRas != null) {
            mBeilagenDocs.add(docPreRas);
        }

        PdfDocument docLeo = RHPApp.get().getLeoForDoc(mPdfDocument);
        if (docLeo != null) {
            mBeilagenDocs.add(docLeo);
        }

        PdfDocument docSondertheme = RHPApp.get().getSonderthemenForDoc(mPdfDocument);
        if (docSondertheme != null) {
            mBeilagenDocs.add(docSondertheme);
        }

        PdfDocument docPrisma = RHPApp.get().getPrismaForDoc(mPdfDocument);
        if (docPrisma != null) {
            mBeilagenDocs.add(docPrisma);
        }

        // The title, layout and spacer may be absent from the layout and are null-checked; the
        // grid itself is assumed present.
        if (mBeilagenDocs.size() > 0) {

            if (mBeilagenTitle != null) mBeilagenTitle.setVisibility(View.VISIBLE);
            if (mBeilagenLayout != null) mBeilagenLayout.setVisibility(View.VISIBLE);
            if (mBeilageGridsSpace != null) mBeilageGridsSpace.setVisibility(View.VISIBLE);

            mBeilagenGrid.setVisibility(View.VISIBLE);

            //create the adapter once and attach it if not yet set
            if (mBeilagenAdapter == null) {
                mBeilagenAdapter = new DocAdapter();
            }

            if (mBeilagenGrid.getAdapter() == null) {
                mBeilagenGrid.setAdapter(mBeilagenAdapter);
            }

            //this is REPLACING all data here!
            mBeilagenAdapter.submitList(mBeilagenDocs);

            if (isSmartphone()) {
                // On smartphones the grid does not scroll on its own and takes no focus, leaving
                // scrolling to the enclosing layout.
                mBeilagenGrid.setNestedScrollingEnabled(false);
                mBeilagenGrid.setFocusable(false);
            }

        } else {

            if (mBeilagenTitle != null) mBeilagenTitle.setVisibility(View.GONE);
            if (mBeilagenLayout != null) mBeilagenLayout.setVisibility(View.GONE);
            if (mBeilageGridsSpace != null) mBeilageGridsSpace.setVisibility(View.GONE);


            mBeilagenGrid.setVisibility(View.GONE);

        }

    }

    /**
     * Does nothing when the widget views are missing, and hides the widget when there is no
     * network.
     */
    protected void setupWeekli() {

        if (mWeekliWidget == null || mWeekliWidgetWebView == null) {
            return;
        }

        if (!Settings.hasNetwork()) {
            mWeekliWidget.setVisibility(View.GONE);
            return;
        }

        Resources r = getResources();

        mWeekliWidget.setVisibility(View.VISIBLE);
        String currentUrl = mWeekliWidgetWebView.getUrl();

        String url = WeekliManager.INSTANCE.buildUrl(WeekliManager.WidgetType.APP, WeekliManager.ScrollDirection.HORIZONTAL, r.getDimensionPixelSize(R.dimen.kioskWeekliCoverHeight), 0, r.getDimensionPixelSize(R.dimen.weekliItemHorizontalSpace));

        // Loads only when the built URL differs from the one already shown, so repeated onResume
        // calls do not reload the page; the load is posted to the view's queue.
        if (!url.equals(currentUrl)) {

            mWeekliWidgetWebView.post(() -> mWeekliWidgetWebView.loadUrl(url));
        }

    }

    @Override
    public boolean thumbAvailable(Thumb pThumb) {
        // Callbacks arriving after the fragment is detached are refused. Thumbs other than mThumb,
        // such as an earlier request, return false and change nothing.
        if (!isAdded()) return false;
        if (pThumb == mThumb) {
            Bitmap bmp = pThumb.getBitmap();
            mCover.setImageBitmap(bmp);
            if (bmp != null) mCover.animate().alpha(1);
            return true;
        }

        return false;
    }

    @Override
    public void thumbError(Thumb pThumb, int pErrorCode) {
        // Clears the cover for any failed thumb; the alpha stays as loadData set it.
        mCover.setImageBitmap(null);
    }

    @Override
    public boolean uiEvent(String pKey, Object pObj) {
        // Returns false only when detached and true for every other key; only "evAppInitDone"
        // triggers loadData, and only while isLoaded is false.
        if (!isAdded()) return false;

        if (pKey.equals("evAppInitDone")) {
            if (!isLoaded) loadData();
            isLoaded = true;
        }

        return true;
    }

    //beilagenadapter
    class DocAdapter extends ListAdapter<PdfDocument, DocViewHolder> {

        /**
         * Items are diffed by DocDiffCallback, and stable ids come from the document ids through
         * getItemId.
         */
        public DocAdapter() {
            super(new DocDiffCallback());
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        @NonNull
        @Override
        public DocViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

            View view = inflater.inflate(R.layout.kiosk_beilage_item, viewGroup, false);
            return new DocViewHolder(view, R.layout.kiosk_beilage_item);
        }

        @Override
        public void onBindViewHolder(DocViewHolder holder, int position) {
            PdfDocument doc = getItem(position);

            holder.document = doc;
            if (holder.document instanceof PdfDocumentArchived) {
                PdfDocumentArchived datum = (PdfDocumentArchived) doc;
            }

            // Documents that count as prospekte show the formatted date alone; all others prefix
            // it with "Ausgabe vom ".
            holder.nameView.setText(doc.getName());

            if (RHPApp.get().isProspekte(doc)){
                holder.dateView.setText(RHPApp.get().formatLeoDate(doc));
            }
            else {
                String dt = new StringBuilder()
                        .append("Ausgabe vom ")
                        .append(RHPApp.get().formatLeoDate(doc))
                        .toString();
                holder.dateView.setText(dt);
            }
            // Loads the supplement cover straight into the holder's image view, passing false to
            // getCoverUrl where the main cover passes true.
            ThumbsManager.get().loadImage(getMainActivity(), holder.document.getCoverUrl(false), Long.toString(holder.document.getPdfUpdate().getTime()), holder.coverView);

        }
    }

    //beilagenDiff callback
    static class DocDiffCallback extends DiffUtil.ItemCallback<PdfDocument>{

        @Override
        public boolean areContentsTheSame(@NonNull PdfDocument oldItem, @NonNull PdfDocument newItem) {
            // Documents with the same cover version count as unchanged, so no rebind happens for
            // them; identity is checked separately by id.
            return oldItem.getCoverVersion().equals(newItem.getCoverVersion());
        }

        @Override
        public boolean areItemsTheSame(@NonNull PdfDocument oldItem, @NonNull PdfDocument newItem) {
            return oldItem.getId() == newItem.getId();
        }
    }

    //beilagenviewholder
    class DocViewHolder extends RecyclerView.ViewHolder implements ThumbListener, View.OnClickListener {
        /**
         * Assigned in onBindViewHolder; the click handler opens whatever document was bound last.
         */
        protected PdfDocument document;

        protected ImageView coverView;
        protected TextView nameView;
        protected TextView dateView;
        protected int viewType;


        /**
         * viewType is a layout resource id; DocAdapter always passes kiosk_beilage_item, so its
         * holders take the first branch.
         */
        public DocViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            itemView.setOnClickListener(this);

            if (this.viewType == R.layout.kiosk_beilage_item){
                coverView = itemView.findViewById(R.id.kioskBeilageItemCoverImg);
                nameView = itemView.findViewById(R.id.kioskBeilageItemPdfNameText);
                dateView = itemView.findViewById(R.id.kioskBeilageItemPdfDateText);
            } else {
                coverView = itemView.findViewById(R.id.kioskProspekteItemCoverImg);
                nameView = itemView.findViewById(R.id.kioskProspekteItemPdfNameText);
                dateView = itemView.findViewById(R.id.kioskProspekteItemPdfDateText);
            }
        }

        @Override
        public void onClick(View v) {
            getMainActivity().showBuyReadFragment(document);
        }

        @Override
        public boolean thumbAvailable(Thumb thumb) {
            // Not matched against any particular request; any non-null thumb is shown and fades
            // the cover in when its bitmap exists.
            if (thumb == null) return false;
            Bitmap bmp = thumb.getBitmap();
            coverView.setImageBitmap(bmp);
            if (bmp != null) coverView.animate().alpha(1);
            return true;
        }

        @Override
        public void thumbError(Thumb thumb, int i) {
            coverView.setImageBitmap(null);
        }
    }

}
