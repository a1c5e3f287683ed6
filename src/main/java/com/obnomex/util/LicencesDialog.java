/*
 * Shows a dialog listing licence entries in an expandable list, with one group per entry and a
 * single child holding that entry's text. showLicences reads the base name and asset-name string
 * arrays, appends the additional arrays in index order, hands both lists to LicencesAdapter, and
 * shows the list in an AlertDialog whose OK button only dismisses it. The adapter pairs the two
 * lists by index, so entry i of the names must match entry i of the asset names. Each text is
 * loaded the first time its child view is drawn, then cached for the life of the dialog.
 */
package com.obnomex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class LicencesDialog {

    /**
     * Rendering Licences dialog means that you just add all the libraries to R.array.licencesName and R.array.licencesFullText and run the method
     *
     * @param context - context of current activity
     */
    public static void showLicences(final Context context) {
        // Inflated without a parent, since the dialog attaches this view through setView below.
        View content = LayoutInflater.from(context).inflate(R.layout.licences_dialog, null);
        ExpandableListView listView = (ExpandableListView) content.findViewById(R.id.licencesDialogListView);
        LicencesAdapter adapter = new LicencesAdapter(context);
        ArrayList<String> licencesH = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.licencesName)));
        ArrayList<String> licencesT = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.licencesFullText)));
        ArrayList<String> additionalLicencesH = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.additionalLicencesName)));
        ArrayList<String> additionalLicencesT = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.additionalLicencesFullText)));
        // Additional entries are appended only when both additional arrays have items, and they
        // follow the base entries: with 3 base names and 2 additional names the list shows 5
        // groups, the extra ones at positions 3 and 4.
        if(!additionalLicencesH.isEmpty() && !additionalLicencesT.isEmpty()) {
            for (int i = 0; i < additionalLicencesH.size() || i < additionalLicencesT.size(); i++) {
                licencesH.add(additionalLicencesH.get(i));
                licencesT.add(additionalLicencesT.get(i));
            }
        }
        // The adapter fields start as null and every adapter method reads them, so they must be
        // filled before setAdapter.
        adapter.groupNames = licencesH;
        adapter.childTexts = licencesT;
        listView.setAdapter(adapter);
        new AlertDialog.Builder(context)
                .setView(content)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Adapts two parallel lists to the expandable list: groupNames[i] is the header of group i and
     * childTexts[i] is the asset name whose text fills that group's only child.
     */
    static class LicencesAdapter extends BaseExpandableListAdapter {
        ArrayList<String> groupNames;
        ArrayList<String> childTexts;

        /**
         * Maps asset name to loaded text, so collapsing and reopening a group reuses the text
         * instead of reading the asset again.
         */
        Map<String, String> textCache = new HashMap<>();

        public LicencesAdapter(Context ctx) {

        }

        @Override
        public int getGroupCount() {
            return groupNames.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every group has exactly one child, the full text.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupNames.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childTexts.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Packs the group into the high 32 bits and the child into the low bits, so ids stay
            // distinct across groups: group 2, child 0 gives 2 << 32 = 8589934592.
            return (long) groupPosition << 32 | childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids come only from positions, and the lists are not changed after the dialog opens.
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.licenses_dialog_header_item, parent, false);
            }

            // The header layout's root must be a TextView for this cast to hold; the same applies
            // to the text item layout in getChildView.
            TextView tv = (TextView) convertView;
            tv.setText(groupNames.get(groupPosition));
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.license_dialog_text_item, parent, false);
            }

            TextView tv = (TextView) convertView;
            String fName = childTexts.get(groupPosition);
            String text;
            // The assignment sits inside the test: on a cache miss the asset is loaded through the
            // application context and stored, so later draws of the same child skip the read.
            if ((text = textCache.get(fName)) == null) {
                text = TextUtils.loadTextAsset(parent.getContext().getApplicationContext(), fName);
                textCache.put(fName, text);
            }
            tv.setText(text);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children are display only; tapping the text does nothing.
            return false;
        }
    }

}
