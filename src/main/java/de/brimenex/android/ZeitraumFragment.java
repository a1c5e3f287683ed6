/*
 * Shows a dialog listing the periods of a DateOrderTree, one clickable row per node with
 * separators between rows. When a row is tapped, the node's items, label, year and month go to the
 * listener and the dialog closes. setup has to run before onResume builds the rows and before a
 * row is tapped, because fillList and onClick read the tree, the listener and the preselected year
 * and month that setup stores.
 */
package de.brimenex.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.util.dateorder.DateOrderTree;
import com.obnomex.util.dateorder.DateOrdered;

import java.util.List;

public class ZeitraumFragment<T extends DateOrdered> extends RHPDialogFragment implements View.OnClickListener {

    protected ViewGroup mItemsContainer;

    /**
     * Integer.MAX_VALUE equals ZeitraumListener.ALL. A row is activated only when both its year
     * and its month equal these values.
     */
    protected int mZeitraumSelectedYear = Integer.MAX_VALUE;
    protected int mZeitraumSelectedMonth = Integer.MAX_VALUE;

    protected DateOrderTree<T> mTree;
    protected ZeitraumListener mListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.zeitraum_fragment, container, false);

        mItemsContainer = contentView.findViewById(R.id.zeitraumContainer);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        isSmartphone();

        fillList();
    }

    /**
     * Rebuilds the rows on each resume; removing the old views first prevents duplicates. With no
     * tree the container stays empty.
     */
    protected void fillList() {
        mItemsContainer.removeAllViews();

        if (mTree == null) {
            return;
        }

        List<DateOrderTree<T>.DateOrderTreeNode> items = mTree.getOrderedItems();

        for (int i = 0; i < items.size(); i++) {
            DateOrderTree.DateOrderTreeNode node = items.get(i);

            TextView zeitraumItem = (TextView) LayoutInflater.from(getMainActivity()).inflate(R.layout.zeitraum_item, mItemsContainer, false);
            String alleOption = getString(R.string.zeitraumAllOption);
            zeitraumItem.setText(node.formatToString(alleOption, false));
            // The node is stored as the tag so onClick can recover it.
            zeitraumItem.setTag(node);
            zeitraumItem.setOnClickListener(this);

            if (node.getYear() == mZeitraumSelectedYear && node.getMonth() == mZeitraumSelectedMonth) {
                zeitraumItem.setActivated(true);
            }

            mItemsContainer.addView(zeitraumItem);

            // Separators go between rows only, e.g. three rows get two separators.
            if (i < items.size() - 1) {
                addSeparatorView(mItemsContainer);
            }
        }
    }

    /**
     * Builds a full-width line of separator height with side margins. It is added only when a
     * container is given, and it is returned either way.
     */
    protected View addSeparatorView(ViewGroup container) {
        View separator = new View(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.seperatorHeight));
        int side = getResources().getDimensionPixelSize(R.dimen.top_nav_bar_line_side_margin);
        lp.setMargins(side, 0, side, 0);
        separator.setBackgroundColor(getResources().getColor(R.color.separator_gray));

        separator.setLayoutParams(lp);

        if (container != null) {
            container.addView(separator, lp);
        }
        return separator;
    }

    @Override
    public void onClick(View view) {
        // Views without a node tag are ignored.
        DateOrderTree.DateOrderTreeNode node = (DateOrderTree.DateOrderTreeNode) view.getTag();
        if (node != null) {
            mListener.zeitraumSelect(node.getItems(), node.formatToString(getString(R.string.zeitraumAllOption), false), node.getYear(), node.getMonth());
            dismiss();
        }
    }

    public void setup(DateOrderTree<T> treeData, ZeitraumListener<T> listener, int selectedYear, int selectedMonth) {
        mTree = treeData;
        mListener = listener;
        mZeitraumSelectedYear = selectedYear;
        mZeitraumSelectedMonth = selectedMonth;
    }
}
