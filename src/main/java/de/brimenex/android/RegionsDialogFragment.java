/*
 * Region picker that lists the app's region groups in sorted order and highlights the one the user
 * has chosen. A tap makes the tapped group the selection, posts a temporary region change carrying
 * the group id, redraws the highlight, tracks the choice and, on smartphones, closes the screen
 * through back navigation. The chosen group id is kept in the saved state and looked up again when
 * the view is recreated, and onResume checks and scrolls to the chosen row. On tablets the
 * fragment uses a transparent frameless dialog style and closes by dismissing itself.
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

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfGroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Region selection dialog. Closes via back navigation on smartphones
 * and is dismissed as a dialog with a transparent theme on tablets.
 */
public class RegionsDialogFragment extends RHPDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
    public static final String TEMP_REGION_CHANGED = "ev_temp_region_changed"; //when the user selected something
    public static final String TEMP_REGION_ID = "bundle_temp_region_id";

    protected View mCloseBtn;
    protected ListView mRegionList;
    protected RegionAdapter mAdapter;
    protected PdfGroup mNewRegion;//selected region
    protected PdfGroup mCurrRegionGroup;//the (maybe temporary) selected region so user can see things change in real time
    protected String mOpenLocation = "";//tracking information about where the dialog was called from

    /**
     * A null name (a group without a name) sends nothing; the close button reports a fixed label
     * through the same event.
     */
    private void trackRegionSelection(String name)
    {
        if(name==null) return;

        HashMap<String, String> trackingParams = new HashMap<String, String>();
        trackingParams.put("auswahl_lokalausgabe_name", name);
        trackingParams.put("auswahl_menu", mOpenLocation);
        GA.trackEvent("auswahl_lokalausgabe", trackingParams);
    }

    @Override
    public void onClick(View v)
    {
        // Only the close button registers this listener, so other views are ignored.
        if(v == mCloseBtn)
        {
            trackRegionSelection("schließen");
            if(isSmartphone())
            {
                getMainActivity().onBackPressed();
            }
            else
            {
                dismiss();
            }
        }
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(isTablet())//transparent dialog theme on tablets
            setStyle(STYLE_NO_FRAME, R.style.Theme_Transparent);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.regions_dialog_fragment, container, false);

        // Bundle.getInt returns 0 when the key was never saved, and setCurrentRegionGroup then
        // falls back to the app's selected region if no group has that id.
        if(savedInstanceState != null)
        {
            int id = savedInstanceState.getInt(TEMP_REGION_ID);
            setCurrentRegionGroup(id);
        }

        // The adapter highlights mNewRegion, so it starts equal to the current group, which may be
        // null if setCurrentRegionGroup was never called.
        mNewRegion = mCurrRegionGroup;

        mCloseBtn = layout.findViewById(R.id.closeBtn);
        mRegionList = (ListView)layout.findViewById(R.id.regionList);

        mAdapter = new RegionAdapter(RHPApp.get().getRegionGroups());

        mRegionList.setAdapter(mAdapter);
        mRegionList.setOnItemClickListener(this);
        mCloseBtn.setOnClickListener(this);
        mCloseBtn.setVisibility(View.VISIBLE);

        return layout;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        //parent is ListView
        RegionViewHolder vh = (RegionViewHolder)view.getTag();
        mCurrRegionGroup = vh.group;
        mNewRegion = vh.group;

        //inform listeners about the temporary region selection
        EV.post(TEMP_REGION_CHANGED, mCurrRegionGroup.getGroupId());

        // Redraws the rows so getView moves the highlight to the new selection.
        mAdapter.notifyDataSetChanged();

        trackRegionSelection(mNewRegion.getName());

        // On tablets the dialog stays open after a tap and the close button dismisses it.
        if(isSmartphone())
            getMainActivity().onBackPressed();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Clears earlier checks so that only the selected row, when found, is checked after
        // sorting and recreation.
        mRegionList.clearChoices();
        int position = mAdapter.findAdapterGroupIdx();
        if(position >= 0)
        {
            mRegionList.setItemChecked(position, true);
            mRegionList.smoothScrollToPosition(position);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(mCurrRegionGroup != null)
            outState.putInt(TEMP_REGION_ID, mCurrRegionGroup.getGroupId());
    }

    /**
     * Falls back to the app's selected region when the id is unknown, so a stale or default id
     * still gives a group when one exists.
     */
    public void setCurrentRegionGroup(int groupId)
    {
        PdfGroup g = App.get().getState().getPdfPlaces().findGroupById(groupId);
        if(g != null)
            mCurrRegionGroup = g;
        else
            mCurrRegionGroup = RHPApp.get().getSelectedRegionPdfGroup();
    }

    /**
     * The constructor sorts the list object it is given with the name comparator, so adapter
     * positions follow that order and not the source order.
     */
    class RegionAdapter extends BaseAdapter
    {
        List<PdfGroup> groups;

        public RegionAdapter(List<PdfGroup> g)
        {
            groups = g;
            Collections.sort(groups, PdfGroup.NAME_AZ_COMPARATOR);
        }

        @Override
        public int getCount()
        {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Matches by group id rather than by object, and returns -1 when there is no selection or
         * no matching group.
         */
        public int findAdapterGroupIdx()
        {
            //Now find selected index which is not necessarily region index due to sorting
            int selIdx = -1;
            if(groups != null && mNewRegion != null)
            {
                for(int i=0 ; i<groups.size() ; i++)
                {
                    if(groups.get(i).getGroupId() == mNewRegion.getGroupId())
                    {
                        selIdx = i;
                        break;
                    }
                }
            }

            return selIdx;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            RegionViewHolder vh;
            if(convertView == null)
            {
                convertView = LayoutInflater.from(getMainActivity()).inflate(R.layout.region_dialog_list_item, parent, false);
                vh = new RegionViewHolder(convertView);
                convertView.setTag(vh);
            }
            else
            {
                vh = (RegionViewHolder)convertView.getTag();
            }

            // Recycled rows keep their old holder, so the group, text and selected state are all
            // set again on every call.
            vh.group = groups.get(position);
            vh.nameText.setText(vh.group.getName());

            if(mNewRegion != null && mNewRegion.getGroupId() == vh.group.getGroupId())
            {//set user selection
                vh.nameText.setSelected(true);
            }
            else
            {
                vh.nameText.setSelected(false);
            }

            return convertView;
        }
    }

    /**
     * Internal convenience class.
     */
    class RegionViewHolder
    {
        TextView nameText;
        PdfGroup group;

        public RegionViewHolder(View list_item)
        {
            nameText = (TextView)list_item.findViewById(R.id.regionNameText);
        }
    }

    public void setOpenLocation(String openLocation) { mOpenLocation = openLocation; }
}
