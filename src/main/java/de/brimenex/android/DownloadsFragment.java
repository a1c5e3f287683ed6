/*
 * Shows the archived, downloaded documents in a grid split into five tabs (all, Brimenex, LEO,
 * Sonderthemen, Prospekte), optionally limited to a year/month range, and lets the user open,
 * download, update or delete them. reloadDocs builds a DateOrderTree from the merged archive
 * documents, picks the node for the stored range and hands its docs to splitDocs, which refills
 * five shared lists in place. A fillWith method then points DocsAdapter at one of those lists and
 * records it in mCurrTab. Each bound DocViewHolder follows its document's zip-dir event name to
 * redraw download state and loads its cover thumb. Edit mode marks items and runs DeleteDocsTask,
 * and the two delete-done events reload and refill the current tab.
 */
package de.brimenex.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.uilib.EditModeController;
import com.obnomex.util.TextUtils;
import com.obnomex.util.dateorder.DateOrderTree;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import de.brimenex.android.c1sdk.C1;
import de.brimenex.android.xmlfeatures.MerkzettelManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as click listener for the range button and tabs, as receiver of the names registered in
 * onResume, and as listener for ZeitraumFragment results. All views are looked up in onCreateView,
 * so reloadDocs and the fillWith methods, which touch mZeitraumBtn, the tab buttons and the
 * adapter, need it to have run first.
 */
public class DownloadsFragment extends RHPFragment implements View.OnClickListener, EvReceiver, ZeitraumListener<PdfDocumentArchived>{
    /**
     * Downloads fragment: lists the downloaded documents by tab
     */

    //UI controls

    //Navi-ZeitraumBtn
    protected TextView mZeitraumBtn;
    //Navi-tabs
    protected TextView mTabAll, mTabBrimenex, mTabLeo, mTabSonderthemen, mTabProspekte;
    //Smartphone tabs button
    protected TextView mTabCtrlShowBtn;

    //main grid of documents to display
    protected RecyclerView mGrid;

    //Grid layout manager
    protected GridLayoutManager mGridLayoutManager;

    //no-download desciption-text (empty-view)
    protected View mDescriptionText;

    //Tab-control panel (smartphone - only tabs - activated/deactivated)
    protected View mTabCtrls;
    //Edit-control helper
    protected EditModeController mEditCtrl;

    /**
     * ACTIVE TAB
     */
    protected enum TAB {
        /**
         * mCurrTab holds one of these values so that a range selection or a delete-done event can
         * refill the same tab; trackTab maps each value to a screen name.
         */
        ALL, BRIMENEX, LEO, SONDERTHEMEN, PROSPEKTE
    }

    //current active tab
    protected TAB mCurrTab = TAB.ALL;

    /**
     * APP-STATE DATA
     */
    //all docs tree
    protected DateOrderTree<PdfDocumentArchived> mDocTree;

    //Zeitraum Fragment-instance to select zeitraum
    protected ZeitraumFragment mZeitraumFragment;

    //all documents (splitted by tab)
    protected List<PdfDocumentArchived> mAllDocs = new ArrayList<PdfDocumentArchived>();
    /**
     * The shown code never replaces these list objects; splitDocs only clears and refills them,
     * and the adapter holds one of them by reference.
     */
    protected List<PdfDocumentArchived> mBrimenex = new ArrayList<PdfDocumentArchived>();
    protected List<PdfDocumentArchived> mLeo = new ArrayList<PdfDocumentArchived>();
    protected List<PdfDocumentArchived> mSonderthemen = new ArrayList<PdfDocumentArchived>();
    protected List<PdfDocumentArchived> mProspekte = new ArrayList<PdfDocumentArchived>();

    //Zeitraum selection (if not set: Integer.MAX_VALUE)
    protected int mZeitraumSelectedYear = Integer.MAX_VALUE, mZeitraumSelectedMonth = Integer.MAX_VALUE;

    //every item takes a single span
    protected GridLayoutManager.SpanSizeLookup mNoAdvertSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // Every position gets one span, so each document fills exactly one of the
            // gridColumnCount columns set up in onCreateView.
            return 1;
        }
    };

    /**
     * GRID ADAPTER
     */
    protected DocsAdapter mAdapter;

    /**
     * MAIN GRID ADAPTER: docs item(s)
     */
    class DocsAdapter extends RecyclerView.Adapter{

        /**
         * main data: all loaded items
         */
        protected List<PdfDocumentArchived> documents;

        /**
         * Grid adapter creation
         */
        DocsAdapter(){
            // Item ids come from PdfDocument.getId, so for stable ids to work the ids within the
            // shown list must be unique when RecyclerView matches items across
            // notifyDataSetChanged.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            // documents stays null until the first setContent call, so the grid reports zero items
            // before any tab is filled.
            if( documents == null ){ return 0; }
            return documents.size();
        }

        @Override
        public long getItemId(int position) {
            return documents.get(position).getId();
        }

        @Override
        public int getItemViewType(int position) {
            // The returned layout resource id doubles as the view type and is inflated as is in
            // onCreateViewHolder. Example: a Brimenex doc of HTML type gives dl_rhpf_html_item,
            // another Brimenex doc gives dl_rhpf_item, and any doc that isBrimenex rejects gives
            // dl_leo_item.
            PdfDocument pdfDoc = documents.get(position);
            if( RHPApp.get().isBrimenex(pdfDoc) ){
                if( pdfDoc.isTypeHtml() ){
                    return R.layout.dl_rhpf_html_item;
                }
                return R.layout.dl_rhpf_item;
            }
            return R.layout.dl_leo_item;
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(i, viewGroup, false);
            // The layout id is kept in the holder so that onBindViewHolder can pick the LEO-style
            // cover handling for dl_leo_item.
            return new DocViewHolder(view, i);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder docViewHolder, int position) {
            DocViewHolder viewHolder = (DocViewHolder) docViewHolder;
            // A position beyond the current list is not bound, and the holder keeps showing what
            // it held before.
            if( position < documents.size() ) {
                PdfDocument pdf = documents.get(position);
                // The holder is rebound to this document: evName becomes the doc's zip-dir event
                // name passed to EV.register, and updateStatus draws the state of the zip dir App
                // holds for the doc. The name of the holder's previous doc no longer matches in
                // uiEvent.
                viewHolder.pdfDoc = pdf;
                if( viewHolder.pdfDoc instanceof PdfDocumentArchived){
                    // archivedDoc feeds the isUpdated checks in the holder's onClick and in
                    // updateStatus.
                    viewHolder.archivedDoc = (PdfDocumentArchived) viewHolder.pdfDoc;
                }

                //register doc to evqueue zipdir download events
                EV.register(viewHolder.evName = viewHolder.pdfDoc.getEvQueueZipDirEvent(), viewHolder);

                //acquire already set zipdir
                viewHolder.updateStatus(( viewHolder.zipDir = App.get().getZipDirForDoc(viewHolder.pdfDoc) ));

                if( viewHolder.layoutId == R.layout.dl_leo_item ) {
                    // LEO-style items get a fixed cover size from the dlRhpfCoverWidth and
                    // dlLeoCoverHeight dimens and start fully transparent. The listener fades the
                    // image in once ThumbsManager reports it, and an error leaves it hidden.
                    FrameLayout.LayoutParams coverLp = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dlRhpfCoverWidth),
                            getResources().getDimensionPixelSize(R.dimen.dlLeoCoverHeight));

                    viewHolder.coverImage.setLayoutParams(coverLp);
                    viewHolder.coverImage.setAlpha(0.0f);

                    ThumbsManager.get().loadImageMaxQuality(getMainActivity(), viewHolder.pdfDoc.getCoverUrl(false), Long.toString(viewHolder.pdfDoc.getPdfUpdate().getTime()), viewHolder.coverImage, new ThumbListener() {
                        @Override
                        public boolean thumbAvailable(Thumb thumb) {

                            viewHolder.coverImage.animate()
                                    .alpha(1.0f)
                                    .start();

                           return true;
                        }

                        @Override
                        public void thumbError(Thumb thumb, int errNo) {
                        }
                    });

                }else{
                    viewHolder.itemView.setTag(viewHolder);

                    //load cover thumb
                    viewHolder.thumb = ThumbsManager.get().getThumb(viewHolder.pdfDoc.getCoverUrl(false), Long.toString(viewHolder.pdfDoc.getPdfUpdate().getTime()), viewHolder);
                    // getThumb takes the holder as listener and the Thumb is stored in
                    // viewHolder.thumb, which lets thumbAvailable drop results from an earlier
                    // binding. A null bitmap means the image is not ready yet, so the cover stays
                    // transparent until thumbAvailable fades it in.
                    Bitmap bmp = viewHolder.thumb.getBitmap();

                    if( bmp == null ){
                        viewHolder.coverImage.setAlpha(0.0f);
                    }else{
                        viewHolder.coverImage.setAlpha(1.0f);
                    }
                    viewHolder.coverImage.setImageBitmap(bmp);
                }

                String pdfName = pdf.getName();
                viewHolder.nameText.setText(RHPApp.get().formatRegionGroupName(pdfName));

                // LEO and Prospekte docs show their date through formatDateWithAusgabe; every
                // other doc, Brimenex included, shows formatIssueDate of the full release date.
                if(RHPApp.get().isLeo(pdf)){
                    viewHolder.dateText.setText(RHPApp.get().formatDateWithAusgabe(pdf));
                }else if(RHPApp.get().isProspekte(pdf)){
                    viewHolder.dateText.setText(RHPApp.get().formatDateWithAusgabe(pdf));
                }else {
                    viewHolder.dateText.setText(RHPApp.get().formatIssueDate(pdf.getReleaseDateFull()));
                }

                //update merkzettel-mark
                if(RHPApp.get().pdfHasMerks(pdf.getId())){
                    // The merkzettel marker shows only when pdfHasMerks is true for the doc id;
                    // INVISIBLE rather than GONE keeps the item layout the same size either way.
                    viewHolder.merkMark.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.merkMark.setVisibility(View.INVISIBLE);
                }

                //mark by edit mode
                boolean mEditMode = mEditCtrl.isEditMode();
                boolean isMarked = mEditCtrl.isMarked(viewHolder.pdfDoc);
                // In edit mode every item shows its delete mark, and the mark is activated only
                // when the controller has this doc marked; outside edit mode the marks are hidden.
                // onEditModeStateChanged rebinds all items, so this runs on every mode switch.
                viewHolder.deleteMark.setVisibility( (mEditMode ? View.VISIBLE : View.INVISIBLE) );

                viewHolder.deleteMark.setActivated( isMarked );
            }
        }

        /**
         * Stores the list reference, not a copy, so later splitDocs calls change what the adapter
         * sees; each fillWith call reaches here, which reapplies the one-span lookup and rebinds
         * every item.
         */
        public void setContent(List<PdfDocumentArchived> content) {
            documents = content;
            mGridLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
            notifyDataSetChanged();
        }
    }

    /**
     * GRID ADAPTER: item-view holder
     */
    class DocViewHolder extends RecyclerView.ViewHolder implements ThumbListener, EvReceiver, View.OnClickListener {

        //docs-view
        protected View itemView;

        //currently loaded thumb
        protected Thumb thumb;
        //item-controls
        protected ImageView coverImage;
        protected TextView nameText, dateText, progressText;

        protected View merkMark;
        protected View downloadMark;
        protected View downloadLayer;
        protected View deleteMark;

        /**
         * The inflated layout resource id, equal to the item's view type.
         */
        protected int layoutId;

        //pdf doc, used zip and ev-queue name
        protected String evName;
        /**
         * Set on each binding: evName and zipDir follow the doc's download, pdfDoc is the bound
         * doc, and archivedDoc is the same object when it is a PdfDocumentArchived.
         */
        protected ZipDir zipDir;
        protected PdfDocument pdfDoc;
        protected PdfDocumentArchived archivedDoc;

        /**
         * Item click: toggle mark in edit mode, else open, update or download the doc
         */
        @Override
        public void onClick(View v) {

            // Edit mode is checked first, so a tap in edit mode never opens or downloads. Outside
            // edit mode only the STATUS_READY and STATUS_NONE cases act, and a tap in any other
            // status, such as a running download, does nothing.
            if ( mEditCtrl.isEditMode() ) {

                boolean selected = mEditCtrl.toggleMark(pdfDoc);

                // The delete mark stays visible while its activated state follows the result of
                // toggleMark.
                deleteMark.setVisibility(View.VISIBLE);
                deleteMark.setActivated(selected);

            } else if (zipDir.getStatus() == ZipDir.STATUS_READY) {

                // An archived doc flagged as updated opens the update popup only when Settings
                // reports a network; otherwise the reader opens the doc at page 0.
                if(archivedDoc != null && archivedDoc.isUpdated() && Settings.hasNetwork()) {
                    //update popup
                    issueUpdatePopupShow(archivedDoc, zipDir);
                }else {
                    //open reader at init-page
                    getMainActivity().openReader(pdfDoc, 0, false);
                }

            } else if( zipDir.getStatus() == ZipDir.STATUS_NONE ){

                //check for network
                if( getMainActivity().noNetwork() ){
                    // When noNetwork reports no connection, nothing is queued.
                    return;
                }

                //queue for download
                App.get().downloadDoc(pdfDoc);
            }

        }

        /**
         * View-Holder creation
         */
        public DocViewHolder(@NonNull View item, int layoutId) {
            // Listeners are attached once per holder; onClick reads whichever doc is bound at the
            // moment of the tap.
            super(item);

            itemView = item;
            itemView.setOnClickListener(this);

            coverImage = (ImageView) item.findViewById(R.id.dlItemCoverImg);
            nameText = (TextView) item.findViewById(R.id.dlItemPdfNameText);
            dateText = (TextView) item.findViewById(R.id.dlItemPdfDateText);
            progressText = (TextView) item.findViewById(R.id.dlItemDownloadProgressText);
            downloadLayer = item.findViewById(R.id.dlItemDownloadLayer);
            deleteMark = item.findViewById(R.id.dlItemDeleteMark);
            downloadMark = item.findViewById(R.id.dlItemDownloadMark);
            merkMark = item.findViewById(R.id.dlItemHasMerkMark);
            this.layoutId = layoutId;
        }

        /**
         * Download status update
         */
        protected void updateStatus(ZipDir zipDir) {
            // Keeps zipDir equal to the object delivered by the event, so onClick checks the
            // latest status. Status 0 shows the download mark, 1 and 2 show the progress layer, 3
            // hides the layer, and any other value leaves the views as they were.
            this.zipDir = zipDir;
            switch (zipDir.getStatus()) {
                //not downloaded
                case 0:
                    downloadMark.setVisibility(View.VISIBLE);
                    downloadLayer.setVisibility(View.INVISIBLE);
                    break;

                //download in progress
                case 1:
                case 2:
                    final ZipDownload task = zipDir.getDownloadTask();
                    if (task == null) {
                        // With no task yet the text is built from 0 out of 1000, which is zero
                        // progress; with a task at 250 of 1000 those two values go to getPercent
                        // instead.
                        progressText.setText(TextUtils.getPercent(0, 1000));
                    } else {
                        progressText.setText(TextUtils.getPercent(task.getProgress(), task.getProgressMax()));
                    }
                    progressText.setVisibility(View.VISIBLE);
                    downloadLayer.setVisibility(View.VISIBLE);
                    downloadMark.setVisibility(View.INVISIBLE);
                    break;

                //available
                case 3:
                    // For status 3 the download mark is reused to flag an archived doc that
                    // isUpdated; otherwise it is hidden.
                    downloadLayer.setVisibility(View.INVISIBLE);

                    // archivedDoc is only set when the bound doc is a PdfDocumentArchived; the
                    // adapter only receives such docs, so it is set whenever STATUS_READY is reached
                    // here.
                    if( archivedDoc.isUpdated() ){
                        downloadMark.setVisibility(View.VISIBLE);
                    }else{
                        downloadMark.setVisibility(View.INVISIBLE);
                    }

                    break;
            }
        }

        /**
         * A recycled holder can still receive the thumb it requested for its previous binding, so
         * only the Thumb stored by the last onBindViewHolder is shown, and any other returns
         * false.
         */
        @Override
        public boolean thumbAvailable(Thumb thumb) {
            //skip any loaded thumbs that do not match recent
            if (thumb != this.thumb) {
                return false;
            }

            Bitmap bmp = thumb.getBitmap();
            coverImage.setImageBitmap(bmp);

            // The fade-in runs only when a bitmap arrived; a null bitmap clears the image and
            // leaves the alpha as binding set it.
            if (bmp != null) {
                coverImage.animate().alpha(1.0f);
            }

            return true;
        }

        @Override
        public void thumbError(Thumb thumb, int errNo) {
            // Clears the cover image; the alpha is left as it was.
            coverImage.setImageBitmap(null);
        }

        @Override
        public boolean uiEvent(String selector, Object eventData) {
            // evName is replaced on each bind, so events for a doc this holder no longer shows
            // return false. eventData must be a ZipDir for the cast to succeed.
            if (selector.equals(evName)) {
                updateStatus((ZipDir) eventData);
                return true;
            }
            return false;
        }
    }

    /**
     * ZEITRAUM CALENDER SELECT LISTENER
     */
    @Override
    public void zeitraumSelect(List<PdfDocumentArchived> docsInRange, String zeitraumString, int year, int month) {

        // The chosen year and month are stored so that reloadDocs and the next ZeitraumFragment
        // setup reuse them. Only the docs in range are split, and the tab that was active is
        // refilled, so the tab choice survives a range change.
        mZeitraumBtn.setText(zeitraumString);
        mZeitraumSelectedYear = year;
        mZeitraumSelectedMonth = month;

        //cache docs
        splitDocs(docsInRange);
        //by current tab - select cached items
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
        }

        //track tab
        trackTab(mCurrTab);
    }

    /**
     * Click handler for navi + tab controls
     */
    @Override
    public void onClick(View v) {
        if (v == mZeitraumBtn) {

            // The range popup is created once and then reused; setup runs on every open, so the
            // popup always receives the current doc tree and the stored selection.
            if( mZeitraumFragment == null ){
                mZeitraumFragment = new ZeitraumFragment();

                // Both device types place the popup just below the top nav bar; smartphones center
                // it horizontally and tablets align it to the right.
                if( RHPApp.get().isSmartphone() ) {
                    mZeitraumFragment.setPositionY(getResources().getDimensionPixelSize(R.dimen.top_nav_bar_height));
                    mZeitraumFragment.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                }else {
                    mZeitraumFragment.setPositionY(getResources().getDimensionPixelSize(R.dimen.top_nav_bar_height));
                    mZeitraumFragment.setGravity(Gravity.RIGHT | Gravity.TOP);
                }
            }
            mZeitraumFragment.setup(mDocTree, this, mZeitraumSelectedYear, mZeitraumSelectedMonth);
            mZeitraumFragment.show(getChildFragmentManager(), "zeitraum");

        } else if (v == mTabCtrlShowBtn) {

            mTabCtrls.setVisibility(View.VISIBLE);
        }
        // This is a separate if chain: the range and show-tabs buttons match none of its views and
        // pass through it. A tap on the tab panel itself hides the panel.
        if (v == mTabCtrls) {

            mTabCtrls.setVisibility(View.INVISIBLE);

        } else if (v == mTabAll) {

            // Each tab click fills the grid from the cached list, closes the smartphone tab panel
            // and records the tab.
            fillWithAll();
            if( isSmartphone() ) {
                mTabCtrls.setVisibility(View.INVISIBLE);
            }
            trackTab(TAB.ALL);

        } else if (v == mTabBrimenex) {

            fillWithBrimenex();
            if( isSmartphone() ) {
                mTabCtrls.setVisibility(View.INVISIBLE);
            }
            trackTab(TAB.BRIMENEX);

        } else if (v == mTabLeo) {

            fillWithLeo();
            if( isSmartphone() ) {
                mTabCtrls.setVisibility(View.INVISIBLE);
            }
            trackTab(TAB.LEO);

        } else if (v == mTabSonderthemen) {

            fillWithSonderthemen();
            if( isSmartphone() ) {
                mTabCtrls.setVisibility(View.INVISIBLE);
            }
            trackTab(TAB.SONDERTHEMEN);

        }else if (v == mTabProspekte) {

            fillWithProspekte();
            if( isSmartphone() ) {
                mTabCtrls.setVisibility(View.INVISIBLE);
            }
            trackTab(TAB.PROSPEKTE);

        }
    }

    /**
     * Create View: get all views
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater i, ViewGroup root, Bundle b) {
        // Only views and listeners are set up here; the documents are loaded later by init from
        // onResume or from uiEvent, so the grid starts empty.
        View v = i.inflate(R.layout.downloads_fragment, root, false);

        mDescriptionText = v.findViewById(R.id.dlDescriptionText);

        //tab controls
        mTabCtrls = v.findViewById(R.id.dlTabCtrlLayout);
        mTabCtrlShowBtn = (TextView) v.findViewById(R.id.dlTabCtrlBtn);

        //Navi Zeitraum-Button
        mZeitraumBtn = (TextView) v.findViewById(R.id.dlZeitraumBtn);
        mZeitraumBtn.setOnClickListener(this);

        //TABs click handler & names
        mTabAll = (TextView) v.findViewById(R.id.dlTabAll);
        mTabAll.setOnClickListener(this);

        mTabBrimenex = (TextView) v.findViewById(R.id.dlTabBrimenex);
        mTabBrimenex.setOnClickListener(this);

        mTabLeo = (TextView) v.findViewById(R.id.dlTabLeo);
        mTabLeo.setOnClickListener(this);

        mTabSonderthemen = (TextView) v.findViewById(R.id.dlTabSonderthemen);
        mTabSonderthemen.setOnClickListener(this);

        mTabProspekte = (TextView) v.findViewById(R.id.dlTabProspekte);
        mTabProspekte.setOnClickListener(this);

        //create grid, with current column count & set adapter
        mGrid = (RecyclerView) v.findViewById(R.id.dlGrid);
        mGrid.setHasFixedSize(true);
        // The column count comes from the gridColumnCount integer resource, so it can differ by
        // device configuration.
        mGridLayoutManager = new GridLayoutManager(getMainActivity(), getResources().getInteger(R.integer.gridColumnCount), GridLayoutManager.VERTICAL, false);
        mGrid.setLayoutManager(mGridLayoutManager);

        mAdapter = new DocsAdapter();
        //adapter
        mGrid.setAdapter(mAdapter);

        //mechanism to delete
        View[] directDeleteClickViews = new View[]{v.findViewById(R.id.dlDeleteCancelBtn),
                v.findViewById(R.id.dlDeleteConfirmBtn)};
        // On tablets the whole tab layout is disabled during edit mode. On smartphones the
        // show-tabs button stands in for it because the panel starts hidden, and only there do the
        // button and the panel get click handlers.
        View[] disableClicksOnEditModeViews = new View[] {v.findViewById(R.id.dlDeleteBtn),
                v.findViewById(R.id.dlTabCtrlLayout), v.findViewById(R.id.dlZeitraumBtn)};

        if( isSmartphone() ){
            disableClicksOnEditModeViews = new View[] {mTabCtrlShowBtn,
                    v.findViewById(R.id.dlDeleteBtn), v.findViewById(R.id.dlZeitraumBtn)};
            mTabCtrlShowBtn.setOnClickListener(this);
            mTabCtrls.setOnClickListener(this);
        }

        //CREATE EDIT MODE CONTROLLER
        mEditCtrl = new EditModeController(getActivity(), v.findViewById(R.id.dlDeleteBtn), directDeleteClickViews[0], directDeleteClickViews[1], directDeleteClickViews, disableClicksOnEditModeViews, null, getText(R.string.dlDeleteTaskProgressText)) {
            // An empty selection does nothing. The marked objects are the pdfDoc values passed to
            // toggleMark, which is why they are cast to PdfDocument. If any marked doc has
            // merkzettel marks, the favorites variant of the confirm text is used.
            @Override
            public void onDeleteConfirm(HashSet<Object> toDelete, ProgressDialog pd) {
                //confirm the delete dialog (and run the async-task)
                if (toDelete.size() > 0) {
                    //some of the current to delete has favorites?
                    boolean hasFavorites = false;

                    //build collection
                    ArrayList<PdfDocument> docs = new ArrayList<PdfDocument>();
                    for (PdfDocument pdf : ((HashSet<PdfDocument>)(HashSet<?>)toDelete)) {
                        if( RHPApp.get().pdfHasMerks(pdf.getId()) ){
                            hasFavorites = true;
                        }
                        docs.add(pdf);
                    }

                    String message = getString((hasFavorites ? R.string.archiveDeleteWithFavConfirmMsg : R.string.archiveDeleteConfirmMsg));

                    //show confirm alert
                    new AlertDialog.Builder(getMainActivity()).setMessage(message)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                // Yes runs DeleteDocsTask with the marked docs and the
                                // controller's progress dialog; No is handled by the controller
                                // itself, passed in as this.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //run task!
                                    new DeleteDocsTask(docs, pd).execute((Void) null);
                                }
                            })
                            .setNegativeButton(R.string.no, this).create().show();
                }
            }

            @Override
            public void onEditModeStateChanged(boolean isEditMode) {
                // Rebinding every item shows or hides the delete marks for the new mode.
                mGrid.getAdapter().notifyDataSetChanged();
            }
        };

        //on smartphone: hide controls layout initially
        if( isSmartphone() ) {
            // The smartphone tab panel starts hidden; mTabCtrlShowBtn opens it, and a tab click, a
            // tap on the panel or a back press closes it.
            mTabCtrls.setVisibility(View.INVISIBLE);
        }

        if( isTablet() ){
            getMainActivity().selectNavBtn(this);
        }

        return v;
    }

    /**
     * Destroy zeitraum window
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here and in onPause keeps the popup from staying open once the screen goes;
        // the instance is kept for the next open.
        if (mZeitraumFragment != null && mZeitraumFragment.isVisible()) {
            mZeitraumFragment.dismiss();
        }
    }

    /**
     * Dismiss zeitraum window
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mZeitraumFragment != null && mZeitraumFragment.isVisible()) {
            mZeitraumFragment.dismiss();
        }
    }

    /**
     * Track fragment & register evs
     */
    @Override
    public void onResume() {
        // Registers for app init and both delete-done names on every resume. When App has no state
        // yet, init is skipped and runs later from uiEvent once evAppInitDone arrives with status
        // 1 or 2.
        super.onResume();

        //app init event
        EV.register("evAppInitDone", this);

        //evs
        EV.register("evArchivDeleteTaskDone", this);
        EV.register("evOldIssuesAutoDeleteTaskDone", this);

        //no app - no work
        if( App.get().getState() == null ){
            return;
        }

        // init switches to the ALL tab on every resume, whatever tab was active before, so
        // trackTab then records ALL.
        init();

        //track current tab
        trackTab(mCurrTab);

        //track using c1
        C1.get().trackEvent("NA_Downloads", C1.C1DocType.Default, null);
    }

    /**
     * Reload documents and show the all tab
     */
    public void init() {
        // reloadDocs must run first so the lists are filled before fillWithAll hands mAllDocs to
        // the adapter.
        reloadDocs();
        fillWithAll();
    }

    /**
     * Events handler
     */
    @Override
    public boolean uiEvent(String selector, Object eventData) {
        //skip before attaching
        if (!isAdded()) {
            // Before the fragment is added, events are left unhandled and return false.
            return false;
        }

        boolean eventResult = false;

        //app init done
        if (selector.equals("evAppInitDone")) {
            AppState appState = (AppState) eventData;
            //no app - it is not EV we waited for
            if (appState == null) {
                // A null AppState is consumed without any work.
                return true;
            }

            // Only status codes 1 and 2 trigger init; other codes leave the grid as it is.
            if (appState.getStatusCode() == 1 ||
                    appState.getStatusCode() == 2) {
                init();
            }

        } else if (selector.equals("evZipDirReady") || selector.equals("evZipDirRemoved")) {
            //ev not used

        } else if (selector.equals("evArchivDeleteTaskDone") ||
                   selector.equals("evOldIssuesAutoDeleteTaskDone")) {
            //Archive delete-task done - reload
            reloadDocs();

            //reload based on tab
            switch (mCurrTab) {
                // The tab that was active is refilled, so after a delete the user stays on the
                // same tab, and on the same range if its node still exists.
                case SONDERTHEMEN:
                    fillWithSonderthemen();
                    break;
                case ALL:
                    fillWithAll();
                    break;
                case LEO:
                    fillWithLeo();
                    break;
                case BRIMENEX:
                    fillWithBrimenex();
                    break;

                case PROSPEKTE:
                    fillWithProspekte();
                    break;
            }
        }

        // eventResult keeps its initial false, so this returns false unless the fragment is
        // resumed and visible, and true for any selector when it is.
        if (!isResumed() || !isVisible()) {
            return eventResult;
        }

        return true;
    }

    class DeleteDocsTask extends ArchiveDeleteTask{
        public DeleteDocsTask(Collection<PdfDocument> toDelete, Dialog progress) {
            super(toDelete, progress);
        }

        /**
         * Merkzettel data is loaded before any deletion so that removeBookmarksForDoc works on
         * current data, and it is saved and reloaded at the end. Archive removal and access
         * revocation take the whole list at once, while zip dir, cloud bookmark and merkzettel
         * cleanup run doc by doc.
         */
        @Override
        protected Void doInBackground(Void... params) {
            //load merkzettel
            if( MerkzettelManager.get() != null ){
                MerkzettelManager.get().loadData();
            }

            //remove from archive
            App.get().archive().removeDocuments(mTargetDocs);

            //revoke local doc access
            App.get().abo().revokeLocalDocAccess(mTargetDocs);

            //delete zipDir, remove cloud data
            for (int i = 0; i < mTargetDocs.size(); i++) {
                // Each doc has its own try, so a failure skips the rest of that doc's cleanup but
                // not the docs after it.
                try{
                    PdfDocument pdf = mTargetDocs.get(i);

                    App.get().getZipDirForDoc(pdf).delete();

                    //remove cloud bookmarks
                    CloudBookmarksManager.get().removeAllForPdf(pdf.getId());

                    //remove merkzettel bookmarks of the doc
                    if (MerkzettelManager.get() != null){
                        MerkzettelManager.get().removeBookmarksForDoc(pdf.getId());
                    }

                }catch(Throwable e){

                }
            }

            // The merkzettel changes of all docs are saved once after the loop and then loaded
            // again.
            if( MerkzettelManager.get() != null ){
                MerkzettelManager.get().save();
                MerkzettelManager.get().loadData();
            }

            return null;
        }
    }

    /**
     * Reload archived (merged) documents and split them by tab
     */
    protected void reloadDocs() {

        // Any failure is printed and stops the reload at that point.
        try {
            //loading archived docs
            ArchiveModel archive = App.get().archive();
            PdfPlaces pdfPlaces = App.get().getState().getPdfPlaces();
            AboModel abo = App.get().abo();

            List<PdfDocument> backendDocs = pdfPlaces.getAllDocs();

            //make copy to filter
            ArrayList<PdfDocument> filteredDocs = new ArrayList<PdfDocument>(backendDocs);
            //filter by archive: remove from downloads-tab non-archived documents!
            Iterator<PdfDocument> backendDocsIterator = filteredDocs.iterator();
            // Filtering works on a copy, so dropping the docs the archive lacks leaves the
            // PdfPlaces list unchanged; only archived docs reach getDocumentsMerged.
            while(backendDocsIterator.hasNext()){
                PdfDocument doc = backendDocsIterator.next();
                if (!archive.hasDocument(doc)){
                    backendDocsIterator.remove();
                }
            }

            //obtain merged docs
            List<PdfDocumentArchived> archiveMerged = archive.getDocumentsMerged(filteredDocs, true, abo);

            //build date tree of merged docs
            mDocTree = new DateOrderTree<PdfDocumentArchived>(archiveMerged);

            //acquire node
            DateOrderTree.DateOrderTreeNode node = mDocTree.getNode(mZeitraumSelectedYear, mZeitraumSelectedMonth);
            // When getNode returns null for the stored year and month, all merged docs are shown,
            // the button gets the default label and the range goes back to the unset
            // Integer.MAX_VALUE pair.
            if( node == null ) {
                splitDocs(archiveMerged);
                mZeitraumBtn.setText(getString(R.string.zeitraum));

                mZeitraumSelectedYear = Integer.MAX_VALUE;
                mZeitraumSelectedMonth = Integer.MAX_VALUE;

            }else{
                // Otherwise only that node's items are split, and the button shows the node's
                // formatted range.
                splitDocs((List<PdfDocumentArchived>) node.getItems());
                mZeitraumBtn.setText(node.formatToString(getString(R.string.zeitraum), false));
            }

        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /*
     * Activate the given tab button, deactivate the others
     */
    public void selectTabBtn(View v) {
        // Every tab button except v is deactivated and v is activated; a null button is skipped by
        // both helpers.
        if (v != mTabAll) {
            deactivateHeaderBtn(mTabAll);
        }
        if (v != mTabBrimenex) {
            deactivateHeaderBtn(mTabBrimenex);
        }
        if (v != mTabLeo) {
            deactivateHeaderBtn(mTabLeo);
        }
        if (v != mTabSonderthemen) {
            deactivateHeaderBtn(mTabSonderthemen);
        }
        if (v != mTabProspekte) {
            deactivateHeaderBtn(mTabProspekte);
        }

        activateHeaderBtn(v);
    }

    /**
     * deactivate button
     *
     * @param textButton button to deactivate, may be null
     */
    public void deactivateHeaderBtn(View textButton) {
        if (textButton == null) {
            return;
        }

        textButton.setActivated(false);
    }

    //activate button
    public void activateHeaderBtn(View textButton) {
        if (textButton == null) {
            return;
        }

        textButton.setActivated(true);
    }

    /**
     * Select all tab
     * - set titles
     */
    public void fillWithAll() {
        // Every fillWith method takes the same steps: record mCurrTab for later refills, set the
        // smartphone tab label, mark the button, point the adapter at the tab's list, and show the
        // empty-state text when that list has no docs.
        mCurrTab = TAB.ALL;

        if( isSmartphone() ){ mTabCtrlShowBtn.setText(R.string.alle_tab); }

        selectTabBtn(mTabAll);
        mAdapter.setContent(mAllDocs);

        if(mAllDocs != null &&!mAllDocs.isEmpty()){
            hideDescription();
        }else {
            showDescription();
        }
    }

    //show main newspaper tab
    public void fillWithBrimenex() {
        // Lists the docs that isBrimenex accepted in splitDocs.
        mCurrTab = TAB.BRIMENEX;

        if( isSmartphone() ){ mTabCtrlShowBtn.setText(R.string.die_brimenex_tab); }

        selectTabBtn(mTabBrimenex);
        mAdapter.setContent(mBrimenex);

        if(mBrimenex != null && !mBrimenex.isEmpty()) {
            hideDescription();
        }else{
            showDescription();
        }
    }

    //show leo
    public void fillWithLeo() {
        // Besides isLeo docs, this list also holds the docs isPrisma accepts.
        mCurrTab = TAB.LEO;

        if( isSmartphone() ){ mTabCtrlShowBtn.setText(R.string.leo_tab); }

        selectTabBtn(mTabLeo);
        mAdapter.setContent(mLeo);

        if(mLeo != null &&!mLeo.isEmpty()){
            hideDescription();
        }else{
            showDescription();
        }
    }

    //show specials
    public void fillWithSonderthemen() {
        // Lists the docs that isSonderthemenBundle accepted and that matched neither the Brimenex
        // nor the LEO check.
        mCurrTab = TAB.SONDERTHEMEN;

        if( isSmartphone() ){ mTabCtrlShowBtn.setText(R.string.sonderthemen); }

        selectTabBtn(mTabSonderthemen);
        mAdapter.setContent(mSonderthemen);

        if(mSonderthemen != null && !mSonderthemen.isEmpty()){
            hideDescription();
        }else{
            showDescription();
        }
    }

    //show prospekte
    public void fillWithProspekte() {
        // Lists the docs that isProspekte accepted and that matched none of the earlier checks in
        // splitDocs.
        mCurrTab = TAB.PROSPEKTE;

        if( isSmartphone() ){ mTabCtrlShowBtn.setText(R.string.prospekte); }

        selectTabBtn(mTabProspekte);
        mAdapter.setContent(mProspekte);

        if(mProspekte != null && !mProspekte.isEmpty()){
            hideDescription();
        }else{
            showDescription();
        }
    }

    /**
     * collect documents from merged docs
     */
    protected void splitDocs(List<PdfDocumentArchived> mergedDocs) {
        //clear all
        mAllDocs.clear();
        // All five shared lists are cleared and refilled; because the adapter holds one of them,
        // callers follow with a fillWith call so it is notified.
        mBrimenex.clear();
        mLeo.clear();
        mSonderthemen.clear();
        mProspekte.clear();

        //enum by group
        for (int i = 0; i < mergedDocs.size(); i++) {
            PdfDocumentArchived currDoc = mergedDocs.get(i);

            //enum docs - put to apropriate cache
            mAllDocs.add(currDoc);
            // Each doc goes into mAllDocs and into at most one other list, checked in this order:
            // Brimenex, LEO or Prisma, Sonderthemen bundle, Prospekte. A doc matching both isLeo
            // and isProspekte lands only in mLeo, and a doc matching none shows up only under ALL.
            if (RHPApp.get().isBrimenex(currDoc)) {
                mBrimenex.add(currDoc);
            }else if (RHPApp.get().isLeo(currDoc) || RHPApp.get().isPrisma(currDoc)) {
                //add to leo mode - if leo or prisma
                mLeo.add(currDoc);

            } else if (RHPApp.get().isSonderthemenBundle(currDoc)) {
                mSonderthemen.add(currDoc);

            } else if (RHPApp.get().isProspekte(currDoc)) {
                mProspekte.add(currDoc);
            }
        }

        //enum - sort within collections by release date
        Collections.sort(mAllDocs, PdfDocument.RELEASE_DATE_COMPARATOR);
        // Every list is sorted with RELEASE_DATE_COMPARATOR after filling, so the grid order does
        // not depend on the order of the input docs.
        Collections.sort(mBrimenex, PdfDocument.RELEASE_DATE_COMPARATOR);
        Collections.sort(mLeo, PdfDocument.RELEASE_DATE_COMPARATOR);
        Collections.sort(mSonderthemen, PdfDocument.RELEASE_DATE_COMPARATOR);
        Collections.sort(mProspekte, PdfDocument.RELEASE_DATE_COMPARATOR);
    }

    private void hideDescription(){
        mDescriptionText.setVisibility(View.GONE);
    }

    private void showDescription(){
        mDescriptionText.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean handleBackPressed() {
        // On smartphones an open tab panel takes the first back press; otherwise RHPFragment
        // decides.
        if( isSmartphone() && mTabCtrls.getVisibility() == View.VISIBLE ){
            //hide tabs first
            mTabCtrls.setVisibility(View.INVISIBLE);

            return true;
        }

        return super.handleBackPressed();
    }

    /**
     * Track the screen view of the given tab
     */
    private void trackTab(TAB tab){
        // Gives screen names like "Downloads : Alle"; the Brimenex tab is reported as
        // "Tageszeitung".
        String screenName = "Downloads";

        switch (tab){
            case ALL:
                screenName = screenName + " : Alle";
                break;

            case SONDERTHEMEN:
                screenName = screenName + " : Sonderthemen";
                break;

            case LEO:
                screenName = screenName + " : LEO";
                break;

            case BRIMENEX:
                screenName = screenName + " : Tageszeitung";
                break;

            case PROSPEKTE:
                screenName = screenName + " : Prospekte";
                break;
        }

        //track screen view
        GA.trackScreenView(
                screenName,
                "Downloads"
        );
    }

    @Override
    protected int getFragmentNameResId() {
        return R.string.downloads;
    }
}
