/*
 * Shows the app's region groups in a list and lets the user pick one, either in an onboarding
 * layout with previous and next buttons or in a settings layout with a close button. A tap stores
 * the group in mNewRegion, redraws the selection marks through the inner adapter and sends
 * tracking events. The choice reaches the app only when applyNewRegion runs, which each button
 * branch and the back handler reach after navigating. The mode flag is set through setBoardingMode
 * before the view is built and survives recreation in the saved state.
 */
package de.brimenex.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.p4p.model.PdfGroup;

import de.brimenex.android.c1sdk.C1;
import de.brimenex.android.tracking.GA_CONSTS;

import java.util.HashMap;
import java.util.List;

public class RegionsFragment extends RHPFragment implements View.OnClickListener, AdapterView.OnItemClickListener{

    /**
     * Read in onCreateView to pick the layout, so it must be set before the view exists; it is
     * kept across recreation under the "mIsBoarding" key.
     */
    protected boolean mIsBoarding = false;

    protected ListView mRegionList;
    protected RegionListAdapter mAdapter;

    /**
     * Group held by the app when the view was built; only used to decide whether next starts
     * disabled.
     */
    protected PdfGroup mCurrRegionGroup;
    /**
     * Pending choice; it starts equal to the app's current group, so leaving without a tap writes
     * the same group back, which may be null.
     */
    protected PdfGroup mNewRegion;

    protected View mBoardingNextBtn, mBoardingPrevBtn, mCloseBtn;

    public RegionsFragment() {}

    /**
     * Stores the pending group in the app first, then starts reloading the main documents.
     */
    protected void applyNewRegion() {

        // pdf group speichern
        RHPApp.get().setSelectedRegionPdfGroup(mNewRegion);

        // feeds laden starten
        RHPApp.get().reloadMainDocs();
    }

    @Override
    public boolean handleBackPressed() {
        // In onboarding, back acts like the previous button: onClick shows the login fragment and
        // applies the region, and returning true consumes the event.
        if (mIsBoarding){
            // sozusagen xml onclick handling -> bei onboarding halt prevoious tab (=anmelden) anzeigen
            mBoardingPrevBtn.performClick();
            return true;
        }

        // In settings mode, back applies the pending region before the normal back handling.
        applyNewRegion(); 	// Änderungen bei Normalbetrieb (non-Boarding) sofort übernehmen
        return super.handleBackPressed();
    }

    @Override
    public void onClick(View v) {

        // Buttons are matched by identity; each branch navigates first and then applies the
        // pending region.
        if (v == mCloseBtn){
            getMainActivity().onBackPressed();
            applyNewRegion();

        }else if (v == mBoardingPrevBtn){
            getMainActivity().showLoginFragment(true);
            applyNewRegion();

        }else if (v == mBoardingNextBtn){
            getMainActivity().showAppModeSetupFragment(true);
            applyNewRegion();
        }

    }

    // boarding flag wiederherstellen
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null){
            mIsBoarding = savedInstanceState.getBoolean("mIsBoarding", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.regions_fragment, container, false);

        // Both fields start from the stored selection, so the list opens with the current group
        // marked.
        mNewRegion = mCurrRegionGroup = RHPApp.get().getSelectedRegionPdfGroup();

        mCloseBtn = v.findViewById(R.id.closeBtn);
        mBoardingNextBtn = v.findViewById(R.id.region_btn_next);
        mBoardingPrevBtn = v.findViewById(R.id.region_btn_prev);

        mRegionList = (ListView) v.findViewById(R.id.regionList);
        mAdapter = new RegionListAdapter(RHPApp.get().getRegionGroups());

        mRegionList.setAdapter(mAdapter);
        mRegionList.setOnItemClickListener(this);
        
        // disable next button until user clicks on one region
        if (mIsBoarding){

            // close button nur im boarding modus verstecken
            mCloseBtn.setVisibility(View.INVISIBLE);

            mBoardingNextBtn.setVisibility(View.VISIBLE);
            mBoardingPrevBtn.setVisibility(View.VISIBLE);

            mBoardingNextBtn.setOnClickListener(this);
            
            // wichtig: wir muessen den Button disablen, wenn noch keine Region gesetzt ist
            if (mCurrRegionGroup == null){
            	// With no stored group, next stays disabled until onItemClick enables it.
            	mBoardingNextBtn.setEnabled(false);
            }

            mBoardingPrevBtn.setOnClickListener(this);
        }
        else {
            mCloseBtn.setOnClickListener(this);
            mCloseBtn.setVisibility(View.VISIBLE);
            mBoardingNextBtn.setVisibility(View.INVISIBLE);
            mBoardingPrevBtn.setVisibility(View.INVISIBLE);
        }

        return v;
    }

/**
 * When the user clicks on a region in the list
 */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The holder tagged onto the row in getView carries that row's group, so the tapped view
        // itself identifies the choice.
        mNewRegion = ((RegionViewHolder) view.getTag() ).region;

        // Redraws every row so getView moves the selection mark to the new group.
        mAdapter.notifyDataSetChanged();
        
        if (mIsBoarding) {
        	//nun steht die region -> weitermachen darf/soll man nun
        	if (mBoardingNextBtn != null)
        		mBoardingNextBtn.setEnabled(true);
        }

        // Tracking: Lokalausgabe auswählen
        if (mIsBoarding)
            GA.legacyTrackEvent("Lokalausgabenauswahl", "Onboarding", mNewRegion.getName());
        else
            GA.legacyTrackEvent("Lokalausgabenauswahl", "Einstellungen", mNewRegion.getName());

        // Tracking: einstellungen_bev_lokalausgabe_<FULL_NAME>
        if (mNewRegion.getFullName() != null) {
            // Both events are sent only when getFullName is non-null; the join event carries the
            // GA_CONSTS tracking code under "group_id".
            GA.trackEvent("einstellungen_bev_lokalausgabe_" + mNewRegion.getFullName(), null);
            HashMap<String, String> data = new HashMap<>();
            data.put("group_id", GA_CONSTS.getTrackingCodeWithType(mNewRegion));
            GA.trackEvent("join_group", data);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // select the region in view
        mRegionList.clearChoices();
        // After clearing, the row whose group id matches mNewRegion is checked; -1 means no match
        // and leaves nothing checked.
        int pos = mAdapter.getPositionForRegionGroup(mNewRegion);
        if (pos >= 0)
            mRegionList.setItemChecked(pos, true);


        if (mIsBoarding) {
            // Screen name depends on the mode, and each name goes to both tracking services.
            GA.trackScreen("OB_Lokalausgabe",getActivity());
            C1.get().trackEvent("OB_Lokalausgabe", C1.C1DocType.Settings, null);
        } else {
            GA.trackScreen("NA_Einstellungen_Lokalausgabe", getActivity());
            C1.get().trackEvent("NA_Einstellungen_Lokalausgabe", C1.C1DocType.Settings, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("mIsBoarding", mIsBoarding);
    }

    /**
     * Adapter for the list view containing the regions
     */
    class RegionListAdapter extends BaseAdapter {

        /**
         * List passed in from RHPApp.getRegionGroups; positions index it directly.
         */
        List<PdfGroup> groups;

        public RegionListAdapter(List<PdfGroup> groups) {
            this.groups = groups;
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the positions themselves.
            return position;
        }

        @Override
        public View getView(int position, View existingContainer, ViewGroup parent) {
            RegionViewHolder vh;
            // Recycled rows already carry their holder as tag; new rows are inflated and tagged
            // once.
            if (existingContainer == null){
                existingContainer = LayoutInflater.from(getMainActivity()).inflate(R.layout.region_list_item, parent, false);
                vh = new RegionViewHolder(existingContainer);
                existingContainer.setTag(vh);
            }
            else {
                vh = (RegionViewHolder) existingContainer.getTag();
            }

            vh.region = groups.get(position);
            vh.nameView.setText(vh.region.getName());

            // A row is marked when its group id equals mNewRegion's; with ids 4, 8 and 12 and
            // mNewRegion id 8, only the second row shows the mark.
            if (mNewRegion != null && mNewRegion.getGroupId() == vh.region.getGroupId()){
                vh.selectedMark.setVisibility(View.VISIBLE);
            }
            else {
                vh.selectedMark.setVisibility(View.INVISIBLE);
            }

            return existingContainer;
        }


		/**
		 * @return Position der aktuell gewaehlten Region (mNewRegion) in der Liste, -1 wenn nicht gefunden
		 */
		public int getPositionForRegionGroup(PdfGroup regionGroup) {

			// Linear scan returning the first index whose group id equals mNewRegion's; ids 4, 8
			// and 12 with mNewRegion id 12 give 2, and a null list or null selection gives -1.
			if (groups != null && mNewRegion != null){
				for (int i=0; i<groups.size(); i++){
					if (groups.get(i).getGroupId() == mNewRegion.getGroupId()){
						return i;
					}
				}
			}

			return -1;
		}

    }

    /**
     * Cached child views of one row plus the group it currently shows, reassigned on every
     * getView.
     */
    class RegionViewHolder {
        TextView nameView;
        View selectedMark;
        PdfGroup region;

        public RegionViewHolder(View v) {
            nameView = (TextView) v.findViewById(R.id.regionNameText);
            selectedMark = v.findViewById(R.id.regionSelectedMark);
        }
    }

	/**
	 * Returns this so it can be chained right after construction.
	 */
	public RegionsFragment setBoardingMode(boolean isBoarding) {
		mIsBoarding = isBoarding;
		return this;
	}


}
