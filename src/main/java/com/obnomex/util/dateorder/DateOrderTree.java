package com.obnomex.util.dateorder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Groups items by year and month. The tree has a root node holding all items, one node per year
 * and one per month of that year. Year and month of a node are {@link #ALL} where the node spans
 * all of them (the root has both ALL, a year node has month ALL). The items of each node keep the
 * order of the list the tree was built from.
 */
public class DateOrderTree<T extends DateOrdered> {

    /** Year or month value of a node that spans all years or months. */
    public static final int ALL = Integer.MAX_VALUE;

    /**
     * Holds every non-null item.
     */
    private final DateOrderTreeNode mRoot = new DateOrderTreeNode(ALL, ALL);
    /** year nodes by year, newest first */
    private final TreeMap<Integer, DateOrderTreeNode> mYears = new TreeMap<Integer, DateOrderTreeNode>(java.util.Collections.<Integer>reverseOrder());
    /** month nodes by year * 12 + month, newest first */
    private final TreeMap<Integer, DateOrderTreeNode> mMonths = new TreeMap<Integer, DateOrderTreeNode>(java.util.Collections.<Integer>reverseOrder());

    public DateOrderTree(List<T> items) {
        if (items == null)
            return;
        for (T item : items) {
            // Null items are skipped; all others go into the root, their year node and their month
            // node.
            if (item == null)
                continue;
            int year = item.getYear();
            int month = item.getMonth();
            mRoot.mItems.add(item);
            DateOrderTreeNode yearNode = mYears.get(year);
            if (yearNode == null) {
                yearNode = new DateOrderTreeNode(year, ALL);
                mYears.put(year, yearNode);
            }
            yearNode.mItems.add(item);
            // With months 0 to 11 the key grows with the date, so the reversed maps list the
            // newest first: March 2024 is 2024 * 12 + 2 = 24290.
            int key = year * 12 + month;
            DateOrderTreeNode monthNode = mMonths.get(key);
            if (monthNode == null) {
                monthNode = new DateOrderTreeNode(year, month);
                mMonths.put(key, monthNode);
            }
            monthNode.mItems.add(item);
        }
    }

    /**
     * @return the node of the year and month (ALL for all), or null when there is no item in that
     * time
     */
    public DateOrderTreeNode getNode(int year, int month) {
        // A month without a year has no node.
        if (year == ALL)
            return month == ALL ? mRoot : null;
        if (month == ALL)
            return mYears.get(year);
        return mMonths.get(year * 12 + month);
    }

    /**
     * The nodes to offer for selection: the root first, then each year (newest first) followed by
     * its months (newest first).
     */
    public List<DateOrderTreeNode> getOrderedItems() {
        List<DateOrderTreeNode> list = new ArrayList<DateOrderTreeNode>();
        list.add(mRoot);
        for (DateOrderTreeNode yearNode : mYears.values()) {
            list.add(yearNode);
            // Scans all months for each year; mMonths is newest first, so each year's months
            // follow it newest first.
            for (DateOrderTreeNode monthNode : mMonths.values()) {
                if (monthNode.mYear == yearNode.mYear)
                    list.add(monthNode);
            }
        }
        return list;
    }

    /**
     * Inner class, so its items share the tree's T.
     */
    public class DateOrderTreeNode {

        private final int mYear;
        private final int mMonth;
        private final List<T> mItems = new ArrayList<T>();

        DateOrderTreeNode(int year, int month) {
            mYear = year;
            mMonth = month;
        }

        public int getYear() {
            return mYear;
        }

        public int getMonth() {
            return mMonth;
        }

        /**
         * The node's own list, not a copy.
         */
        public List<T> getItems() {
            return mItems;
        }

        /**
         * The node's name: allName for the root, the year ("2024") for a year node, month and
         * year for a month node ("März 2024", or "Mär 2024" with shortMonth).
         */
        public String formatToString(String allName, boolean shortMonth) {
            if (mYear == ALL)
                return allName;
            if (mMonth == ALL)
                return Integer.toString(mYear);
            Calendar cal = Calendar.getInstance();
            // Clears the current time of day, so only year and month are set.
            cal.clear();
            // Day 1 exists in every month, so the date never rolls over into the next month.
            cal.set(mYear, mMonth, 1);
            // Month names are always German, whatever the device locale.
            return new SimpleDateFormat(shortMonth ? "MMM yyyy" : "MMMM yyyy", Locale.GERMANY).format(cal.getTime());
        }

        @Override
        public String toString() {
            return formatToString("", false);
        }
    }
}
