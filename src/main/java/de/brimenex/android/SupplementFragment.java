/*
 * Shows one of three document collections in a grid: Freizeit (Leo plus Prisma documents),
 * Sonderthemen or Prospekte. Three mode flags choose the collection, and each setup method sets
 * exactly one of them. The flags survive recreation through the saved-state bundle. onResume loads
 * the documents for the temporary region, calls the setup method for the current mode and tracks
 * the screen. Each setup call ends in refreshView, which hands the matching list to
 * SupplementAdapter and picks the layout manager, empty text and region button. App and region
 * events reload the lists and repeat the same setup, while each bound item holder follows its own
 * document's download event and cover thumbnail.
 */
package de.brimenex.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import de.brimenex.android.c1sdk.C1;
import de.brimenex.android.tracking.GA_CONSTS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles clicks on the region and back buttons, and receives the four app events registered in
 * onResume.
 */
public class SupplementFragment extends RHPFragment implements View.OnClickListener, EvReceiver {
	
	protected TextView mTitleText;
	protected TextView mEmptySectionDescText;
    protected TextView mRegionBtn;
    protected TextView mBackButton;
    protected RecyclerView mGrid;
    
    /**
     * Region whose documents are listed; it is set from the temporary region on resume and by the
     * event handlers, and may be null before either has run, in which case onClick falls back to
     * the app's selected region.
     */
    protected PdfGroup mSelectedRegion;
    protected GridLayoutManager mGridLayoutManager;
    /**
     * A separate manager lets Prospekte use its own column count; refreshView swaps the two
     * managers on mGrid.
     */
    protected GridLayoutManager mProspekteGridLayoutManager;
    
    /**
     * reloadDocs clears and refills mLeoDocs in place but replaces the other two lists with new
     * objects, so the adapter only sees new Sonderthemen or Prospekte content after setContent
     * runs again.
     */
    protected List<PdfDocumentArchived> mLeoDocs = new ArrayList<PdfDocumentArchived>();
    protected List<PdfDocumentArchived> mSonderthemenDocs = new ArrayList<PdfDocumentArchived>();
    protected List<PdfDocumentArchived> mProspekteDocs = new ArrayList<PdfDocumentArchived>();
    
    protected SupplementAdapter mAdapter;
    
    /**
     * Mode flags; once a setup method has run at most one is true, and with all three false
     * refreshView takes the Prospekte branch while name and tag use the base values.
     */
    protected boolean mFreizeit;
    protected boolean mSonderthemen;
    protected boolean mProspekte;
    
    /**
     * Gives every position one span, so with a column count of 3 each row holds three items.
     */
    protected GridLayoutManager.SpanSizeLookup mNoAdvertSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
		
		@Override
		public int getSpanSize(int position) {
			return 1;
		}
	};
    
    /**
     * Maps each document through the archive model in input order; an empty input gives an empty
     * list.
     */
    private List<PdfDocumentArchived> convertToArchivedDocs(List<PdfDocument> docs){
    	ArchiveModel archiveModel = App.get().archive();
    	List<PdfDocumentArchived> result = new ArrayList<PdfDocumentArchived>();
    	for(PdfDocument doc : docs){
    		result.add(archiveModel.getArchivedDoc(doc));
    	}
    	return result;
    }
	
	private void refreshView() {
		// Does nothing before onCreateView has built the adapter or while the fragment is
		// detached, so setup calls made then only change the flags.
		if (mAdapter != null && isAdded()) {
			// Freizeit hides the region button in HTML app mode, while the other two modes always
			// show it; here the empty text is blank and only becomes visible when the list is
			// empty.
			if (isFreizeit()) {
				mGrid.setLayoutManager(mGridLayoutManager);
				mAdapter.setContent(mLeoDocs);
				mEmptySectionDescText.setText("");
				if(mLeoDocs != null && !mLeoDocs.isEmpty()) {
					mEmptySectionDescText.setVisibility(View.INVISIBLE);
				} else {
					mEmptySectionDescText.setVisibility(View.VISIBLE);
				}
				if(RHPApp.get().isSelectedAppModeHtml()){
					mRegionBtn.setVisibility(View.GONE);
				} else {
					mRegionBtn.setVisibility(View.VISIBLE);
				}
				// mTitleText is only looked up on tablets, so each branch only writes the title
				// there.
				if(isTablet()){
					mTitleText.setText(getResources().getString(R.string.supplementFragmentLEOTitle));
				}
			} else if(isSonderthemen()){
				mGrid.setLayoutManager(mGridLayoutManager);
				mAdapter.setContent(mSonderthemenDocs);
				mEmptySectionDescText.setText("");
				if(mSonderthemenDocs != null && !mSonderthemenDocs.isEmpty()) {
					mEmptySectionDescText.setVisibility(View.INVISIBLE);
				} else {
					mEmptySectionDescText.setVisibility(View.VISIBLE);
				}
				mRegionBtn.setVisibility(View.VISIBLE);
				if(isTablet()){
					mTitleText.setText(getResources().getString(R.string.supplementFragmentSonderthemenTitle));
				}
			} else {
				// Every state other than Freizeit or Sonderthemen lands here, including all flags
				// false, and only this branch fills the empty text with a description.
				mGrid.setLayoutManager(mProspekteGridLayoutManager);
				mAdapter.setContent(mProspekteDocs);
				mEmptySectionDescText.setText(R.string.prospekteDescription);
				if(mProspekteDocs != null && !mProspekteDocs.isEmpty()) {
					mEmptySectionDescText.setVisibility(View.INVISIBLE);
				} else {
					mEmptySectionDescText.setVisibility(View.VISIBLE);
				}
				mRegionBtn.setVisibility(View.VISIBLE);
				if(isTablet()){
					mTitleText.setText(getResources().getString(R.string.supplementFragmentProspekteTitle));
				}
			}
		}
	}

	/**
	 * Follows the same mode order as refreshView and falls back to the base name when no flag is
	 * set.
	 */
	@Override
	protected int getFragmentNameResId() {
		if (isFreizeit()) {
			return R.string.leofreizeit;
		} else if(isSonderthemen()){
			return R.string.sonderthemen;
		} else if(isProspekte()){
			return R.string.prospekte;
		}
		return super.getFragmentNameResId();
	}
	
	/**
	 * The suffixes are the same strings used as saved-state keys, so each mode gets a distinct
	 * tag, e.g. the base tag plus isProspekte.
	 */
	@Override
	protected String getFragmentTag() {
		if (isFreizeit()) {
			return super.getFragmentTag() + "isFreizeit";
		} else if(isSonderthemen()){
			return super.getFragmentTag() + "isSonderthemenBundle";
		} else if(isProspekte()){
			return super.getFragmentTag() + "isProspekte";
		}
		return super.getFragmentTag();
	}

	public boolean isFreizeit() {
		return mFreizeit;
	}
	
	public boolean isProspekte() {
		return mProspekte;
	}

	public boolean isSonderthemen() {
		return mSonderthemen;
	}



	@Override
	public void onClick(View view) {
		if (view == mRegionBtn) {
			// The dialog opens for this fragment's region when one is set, otherwise for the app's
			// selected region.
			PdfGroup region = mSelectedRegion != null ? mSelectedRegion : RHPApp.get().getSelectedRegionPdfGroup();
			this.getMainActivity().showRegionsDialogFragment(region.getGroupId(), GA_CONSTS.REGION_OPEN_LOCATIONS.SONDERTHEMEN.toString());
		} else if(view == mBackButton){
			getMainActivity().onBackPressed();
			RHPApp.get().resetTmpRegion();
		}
	}
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.supplement_fragment, container, false);
		mRegionBtn = root.findViewById(R.id.suppRegionBtn);
		mRegionBtn.setOnClickListener(this);
		mBackButton = root.findViewById(R.id.suppBackButton);
		mBackButton.setOnClickListener(this);
		if(isTablet()) {
			mTitleText = root.findViewById(R.id.suppTitleText);
		}
		mGrid = root.findViewById(R.id.suppGrid);
		mGrid.setHasFixedSize(true);
		// Both column counts come from integer resources, so they can differ per configuration;
		// the adapter is attached before any content is set, when getItemCount reports 0.
		mGridLayoutManager = new GridLayoutManager(getMainActivity(), getResources().getInteger(R.integer.supplementGridColumnCount), GridLayoutManager.VERTICAL, false);
		mProspekteGridLayoutManager = new GridLayoutManager(getMainActivity(), getResources().getInteger(R.integer.prospekteGridColumnCount), GridLayoutManager.VERTICAL, false);
		mAdapter = new SupplementAdapter();
		mGrid.setAdapter(mAdapter);
		// Restores the mode flags under the keys onSaveInstanceState writes; without saved state
		// the flags keep their current values, which setup calls made before the view existed may
		// already have set.
		if (savedInstanceState != null) {
			mFreizeit = savedInstanceState.getBoolean("isFreizeit");
			mSonderthemen = savedInstanceState.getBoolean("isSonderthemenBundle");
			mProspekte = savedInstanceState.getBoolean("isProspekte");
		}
		mEmptySectionDescText = root.findViewById(R.id.suppDescriptionText); 
		if(isTablet()) {
			getMainActivity().selectNavBtn(this);
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The temporary region may be null, in which case nothing is reloaded here and the lists
		// keep their previous contents until an event arrives.
		mSelectedRegion = RHPApp.get().getTmpRegion();
		// Registration is repeated on every resume; uiEvent handles all four events.
		EV.register("evAppInitDone", this);
		EV.register("evAppModeChanged", this);
		EV.register("evRegionChanged", this);
		EV.register("ev_temp_region_changed", this);
		if (mSelectedRegion != null) {
			mRegionBtn.setText(RHPApp.get().formatRegionGroupName(mSelectedRegion.getName()));
			reloadDocs(mSelectedRegion);
		}
		// The setup call redraws the view for the restored mode; with no flag set nothing is set
		// up or tracked.
		if (isFreizeit()) {
			setupFreizeit();
			GA.trackScreenView("Home","LEO-Freizeit");
			C1.get().trackEvent("NA_Freizeit", C1.C1DocType.Ressort, null);
		} else if (isSonderthemen()){
			setupSonderthemen();
			GA.trackScreenView("Sonderthemen : " + (mSelectedRegion != null ? mSelectedRegion.getName() : ""), "Beilagen");
			C1.get().trackEvent("NA_Sonderthemen", C1.C1DocType.Ressort, null);
		} else if (isProspekte()){
			setupProspekte();
			GA.trackScreenView("Prospekte : " + (mSelectedRegion != null ? mSelectedRegion.getName() : ""), "Prospekte");
			C1.get().trackEvent("NA_Prospekte", C1.C1DocType.Ressort, null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onCreateView.
		outState.putBoolean("isFreizeit", mFreizeit);
		outState.putBoolean("isSonderthemenBundle", mSonderthemen);
		outState.putBoolean("isProspekte", mProspekte);
	}
		
	/**
	 * Leo and Prisma documents are sorted separately and the Prisma block is appended, so two Leo
	 * documents and one Prisma document give both Leo entries in comparator order followed by the
	 * Prisma one, not one merged sort.
	 */
	protected void reloadDocs(PdfGroup group) {
		try{
			mLeoDocs.clear();
			List<PdfDocumentArchived> leoDocs = convertToArchivedDocs(RHPApp.get().getLeoDocs(group));
			Collections.sort(leoDocs, PdfDocument.RELEASE_DATE_COMPARATOR);
			mLeoDocs.addAll(leoDocs);
			List<PdfDocumentArchived> prismaDocs = convertToArchivedDocs(RHPApp.get().getPrismaDocs(group));
			Collections.sort(prismaDocs, PdfDocument.RELEASE_DATE_COMPARATOR);
			mLeoDocs.addAll(prismaDocs);

			// These two lists are fetched for mSelectedRegion rather than the group argument;
			// every caller here passes mSelectedRegion, so the two are the same.
			mSonderthemenDocs = convertToArchivedDocs(RHPApp.get().getSonderthemenDocs(mSelectedRegion));
			mProspekteDocs = convertToArchivedDocs(RHPApp.get().getProspekteDocs(mSelectedRegion));

		} catch(Throwable e){
			e.printStackTrace();
		}
	}

	/**
	 * Callers run a setup method after reloadDocs so that setContent picks up the replaced lists.
	 */
	public void setupFreizeit() {
		mFreizeit = true;
		mSonderthemen = false;
		mProspekte = false;
		refreshView();
	}
	
	public void setupProspekte() {
		mFreizeit = false;
		mSonderthemen = false;
		mProspekte = true;
		refreshView();
	}

	public void setupSonderthemen() {
		mFreizeit = false;
		mSonderthemen = true;
		mProspekte = false;
		refreshView();
	}

	@Override
	public boolean uiEvent(String evName, Object data) {
		// A detached fragment ignores events and reports them as unhandled.
		if (!isAdded()) {
			return false;
		}
		if (evName.equals("evAppInitDone") || evName.equals("evRegionChanged") || evName.equals("evAppModeChanged")) {
			// These global events switch back to the app's selected region, dropping any temporary
			// one, then reload and redraw in the current mode.
			mSelectedRegion = RHPApp.get().getSelectedRegionPdfGroup();
			mRegionBtn.setText(RHPApp.get().formatRegionGroupName(mSelectedRegion.getName()));
			reloadDocs(mSelectedRegion);
			if (isFreizeit()) {
				setupFreizeit();
			} else if (isSonderthemen()) {
				setupSonderthemen();
			} else if (isProspekte()) {
				setupProspekte();
			}
		} else if (evName.equals("ev_temp_region_changed")) {
			// fall back to the selected region if the temporary one is unknown
			mSelectedRegion = RHPApp.get().getState().getPdfPlaces().findGroupById((Integer) data);
			if (mSelectedRegion == null) {
				mSelectedRegion = RHPApp.get().getSelectedRegionPdfGroup();
			}
			mRegionBtn.setText(RHPApp.get().formatRegionGroupName(mSelectedRegion.getName()));
			reloadDocs(mSelectedRegion);
			if (isFreizeit()) {
				setupFreizeit();
			} else if (isSonderthemen()) {
				setupSonderthemen();
			} else if (isProspekte()) {
				setupProspekte();
			}
		}
		// Reports the event as handled only while the fragment is resumed and visible.
		return isResumed() && isVisible();
	}

	/**
	 * Adapter over whichever list refreshView passes in; ids are stable and taken from each
	 * document's id.
	 */
	class SupplementAdapter extends RecyclerView.Adapter {
		protected List<PdfDocumentArchived> items;

		SupplementAdapter() {
			setHasStableIds(true);
		}

		@Override
		public int getItemCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public long getItemId(int position) {
			// Relies on items being set; getItemCount returns 0 while it is null, so no positions
			// exist then.
			return items.get(position).getId();
		}

		@Override
		public int getItemViewType(int position) {
			// The layout resource id serves as the view type, so onCreateViewHolder inflates it
			// directly; Freizeit and Sonderthemen get the big item, every other state the small
			// one.
			if (isFreizeit() || isSonderthemen()) {
				return R.layout.supplement_big_item;
			} else {
				return R.layout.supplement_small_item;
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			SupplementItemHolder rowHolder = (SupplementItemHolder) holder;
			// A position beyond the list leaves the holder as it was.
			if (position < items.size()) {
				PdfDocument item = items.get(position);
				rowHolder.doc = item;
				if(items.get(position) instanceof PdfDocumentArchived){
					rowHolder.archivedDoc = (PdfDocumentArchived)items.get(position);
				}
				// The holder registers for its document's download event on each bind, and its
				// uiEvent ignores other names, so after recycling it reacts only to the current
				// document.
				rowHolder.zipDirEvent = rowHolder.doc.getEvQueueZipDirEvent();
				EV.register(rowHolder.zipDirEvent, rowHolder);

				// Sets the initial download state; later changes arrive through the event.
				rowHolder.zipDir = App.get().getZipDirForDoc(rowHolder.doc);
				rowHolder.updateDownloadState(rowHolder.zipDir);

				// Small items get a fixed cover size from dimension resources and load at maximum
				// quality through a listener, starting fully transparent.
				if (rowHolder.layoutType == R.layout.supplement_small_item) {
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.suplementSmallCoverWidth), getResources().getDimensionPixelSize(R.dimen.suplementSmallCoverHeight));
					rowHolder.coverImg.setLayoutParams(layoutParams);
					rowHolder.coverImg.setAlpha(0.0f);
					// The document's update time in milliseconds is passed as a string next to the
					// cover url, so a changed PDF gives a different value.
					ThumbsManager.get().loadImageMaxQuality(getMainActivity(), rowHolder.doc.getCoverUrl(false), Long.toString(rowHolder.doc.getPdfUpdate().getTime()), rowHolder.coverImg, new SupplementImageLoadListener(rowHolder));
				} else {
					// Big items use the thumbnail manager with the holder as listener; a missing
					// bitmap stays transparent until thumbAvailable fades it in.
					rowHolder.rootView.setTag(rowHolder);
					rowHolder.thumb = ThumbsManager.get().getThumb(rowHolder.doc.getCoverUrl(false), Long.toString(rowHolder.doc.getPdfUpdate().getTime()), rowHolder);
					Bitmap bmp = rowHolder.thumb.getBitmap();
					if (bmp == null) {
						rowHolder.coverImg.setAlpha(0.0f);
					}else{
						rowHolder.coverImg.animate().alpha(1.0f);
					}
					rowHolder.coverImg.setImageBitmap(bmp);
				}

				rowHolder.nameText.setText(item.getName());
				// Leo, Sonderthemen bundle and Prisma items read "Ausgabe vom " followed by the
				// formatted date; every other item shows the formatted date alone.
				if (RHPApp.get().isLeo(item) || RHPApp.get().isSonderthemenBundle(item) || RHPApp.get().isPrisma(item)) {
					rowHolder.dateText.setText("Ausgabe vom " + RHPApp.get().formatLeoDate(item));
				} else if (RHPApp.get().isProspekte(item)) {
					rowHolder.dateText.setText(RHPApp.get().formatLeoDate(item));
				} else {
					rowHolder.dateText.setText(RHPApp.get().formatLeoDate(item));
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
			return new SupplementItemHolder(itemView, viewType);
		}

		public void setContent(List<PdfDocumentArchived> items) {
			this.items = items;
			// Only the main grid manager gets the one-span lookup; the Prospekte manager keeps its
			// default.
			mGridLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
			notifyDataSetChanged();
		}
	}

	/**
	 * One holder per grid cell, keeping the bound document, its download directory and thumbnail
	 * so that events and clicks act on the current binding.
	 */
	class SupplementItemHolder extends RecyclerView.ViewHolder implements ThumbListener, EvReceiver, View.OnClickListener {
		protected View rootView;
		protected ImageView coverImg;
		protected TextView nameText;
		protected TextView dateText;
		protected TextView progressText;
		protected View downloadLayer;
		protected View downloadMark;
		protected String zipDirEvent;
		protected Thumb thumb;
		protected ZipDir zipDir;
		protected int layoutType;
		protected PdfDocument doc;
		protected PdfDocumentArchived archivedDoc;

		public SupplementItemHolder(View itemView, int viewType) {
			super(itemView);
			rootView = itemView;
			rootView.setOnClickListener(this);
			coverImg = itemView.findViewById(R.id.suplementItemCoverImg);
			nameText = itemView.findViewById(R.id.suplementItemPdfNameText);
			dateText = itemView.findViewById(R.id.suplementItemPdfDateText);
			progressText = itemView.findViewById(R.id.suplementItemDownloadProgressText);
			downloadLayer = itemView.findViewById(R.id.suplementItemDownloadLayer);
			downloadMark = itemView.findViewById(R.id.suplementItemDownloadMark);
			layoutType = viewType;
		}

		/**
		 * Status 1 and 2 show download progress; with no download task yet it shows 0 of 1000,
		 * that is 0 percent. STATUS_READY reads archivedDoc, so that branch depends on the holder
		 * having been bound with an archived document.
		 */
		protected void updateDownloadState(ZipDir zipDir) {
			this.zipDir = zipDir;
			// Status 0 hides both overlays, statuses 1 and 2 show the progress overlay, and 3
			// shows the update mark only when the archived document reports an update; other
			// values change nothing.
			switch (zipDir.getStatus()) {
				case 0:
					downloadLayer.setVisibility(View.INVISIBLE);
					downloadMark.setVisibility(View.INVISIBLE);
					break;
				case 1:
				case 2:
					ZipDownload dl = zipDir.getDownloadTask();
					if (dl == null) {
						progressText.setText(TextUtils.getPercent(0, 1000));
					} else {
						// Current and maximum progress of the running task go to the percentage
						// formatter.
						progressText.setText(TextUtils.getPercent(dl.getProgress(), dl.getProgressMax()));
					}
					progressText.setVisibility(View.VISIBLE);
					downloadLayer.setVisibility(View.VISIBLE);
					downloadMark.setVisibility(View.INVISIBLE);
					break;
				case 3:
					if(archivedDoc.isUpdated()){
						downloadMark.setVisibility(View.VISIBLE);
					} else {
						downloadMark.setVisibility(View.INVISIBLE);
					}
					downloadLayer.setVisibility(View.INVISIBLE);
					break;
			}
		}

		@Override
		public void onClick(View v) {
		// STATUS_READY opens the reader, or asks about the update first when a newer version exists
		// and the network is up. Status 0 goes to the buy/read screen, and clicks during a
		// download do nothing.
		if (zipDir.getStatus() == ZipDir.STATUS_READY) {
			if(this.archivedDoc != null && archivedDoc.isUpdated() && Settings.hasNetwork()) {
				issueUpdatePopupShow(archivedDoc, this.zipDir);
			} else {
				getMainActivity().openReader(doc, 0, false);
			}
		} else if (zipDir.getStatus() == ZipDir.STATUS_NONE) {
				getMainActivity().showBuyReadFragment(doc);
			}
		}

		@Override
		public boolean thumbAvailable(Thumb thumb) {
			// Holders are recycled, so a thumbnail for an earlier binding is refused with false
			// and cannot overwrite the current cover.
			if (thumb != this.thumb) {
				return false;
			}
			Bitmap bmp = thumb.getBitmap();
			coverImg.setImageBitmap(bmp);
			if (bmp != null) {
				coverImg.animate().alpha(1.0f);
			}
			return true;
		}

		@Override
		public void thumbError(Thumb thumb, int err) {
			coverImg.setImageBitmap(null);
		}

		@Override
		public boolean uiEvent(String evName, Object data) {
			// Only the current document's event is handled, and its data carries the new ZipDir.
			if (evName.equals(zipDirEvent)) {
				this.zipDir = (ZipDir) data;
				updateDownloadState(this.zipDir);
				return true;
			}
			return false;
		}
	}

}
