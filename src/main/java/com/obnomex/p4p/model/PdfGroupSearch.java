/*
 * Finds groups whose name, tags or publisher contain a search string, and ranks them.
 * searchGroups_alg_iKiosk normalizes the query and each group's fields to lowercase ASCII in the
 * same way. It keeps the groups that match under strContains and gives each a score from fixed
 * bonuses on the name and tags. getSorted_alg_iKiosk, called on the returned result, then orders
 * the items by score, latest document release date and name, and yields the groups.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Searches through a list of PdfGroups and produces a sorted list of the search results
 */
public class PdfGroupSearch
{
    /**
     * Matches a run of characters that are not ASCII letters, digits or whitespace, together with
     * the whitespace around it; strContains uses it to ignore punctuation.
     */
    public final static String IGNORED_CHARS_PATTERN = "\\s*[^a-zA-Z0-9\\s]+\\s*";

    /**
     * Search for provided string in a list of PdfGroups
     *
     * @param groups list of groups to search in
     * @param search search string
     * @return result object which provides the search results in different formats
     */
    public static PdfGroupSearchResult searchGroups_alg_iKiosk(List<PdfGroup> groups, String search)
    {
        PdfGroupSearchResult match = new PdfGroupSearchResult();

        search = TextUtils.normalizeStringToAscii(search).toLowerCase();

        // quoted form of the search string for use inside regular expressions
        final String searchRegex = Pattern.quote(search);

        for (int i = 0; i < groups.size(); ++i) {
            Item item = new Item(groups.get(i));

            // Membership uses strContains, but the bonuses below use plain matching, so a group
            // found only through its publisher or through ignored punctuation keeps a score of 0.
            if (PdfGroupSearch.strContains(item.name, search) || PdfGroupSearch.strContains(item.tags, search) || PdfGroupSearch.strContains(item.publisher, search)) {
                match.mItems.add(item);

                if (item.name.equals(search)) {
                    item.score += 500;
                }

                // matches() must cover the whole string, so these patterns test prefixes. For the
                // query "sport", the name "sport bild" scores 80 + 60 + 40 = 180, and the name
                // "sport" scores 500 + 60 + 40 = 600.
                if (item.name.matches(searchRegex + " .*")) {
                    item.score += 80;
                }

                if (item.name.matches(" " + searchRegex + ".*")) {
                    item.score += 80;
                }

                if (item.name.matches(searchRegex + ".*")) {
                    item.score += 60;
                }

                if (item.name.contains(search)) {
                    item.score += 40;
                }

                // These patterns treat a comma as the end of a tag. The first fires when the query
                // is directly followed by a comma anywhere; the second adds 80 more when the query
                // also starts the tags string. A query that ends the string gets neither bonus.
                if (item.tags.matches(".*" + searchRegex + ",.*")) {
                    item.score += 60;
                }

                if (item.tags.matches(searchRegex + ",.*")) {
                    item.score += 80;
                }

                if (item.tags.contains(search)) {
                    item.score += 10;
                }
            }
        }

        return match;
    }

    protected static class Item
    {
        PdfGroup group;
        String name;
        String publisher;
        String tags;

        int score = 0;

        Item(PdfGroup group)
        {
            this.group = group;
            this.name = TextUtils.normalizeStringToAscii(group.getName()).toLowerCase();
            this.publisher = TextUtils.normalizeStringToAscii(group.getProperties().getPublisher()).toLowerCase();
            this.tags = TextUtils.normalizeStringToAscii(group.getProperties().getTags()).toLowerCase();

            if (this.tags == null) {
                this.tags = "";
            }
        }
    }

    public static class PdfGroupSearchResult
    {
        protected List<Item> mItems = new ArrayList<Item>();

        public List<PdfGroup> getSorted_alg_iKiosk()
        {
            // Sorts mItems in place, so the result object's own order changes; the groups are then
            // copied into a new Vector.
            Collections.sort(mItems, new Comparator()
            {
                @Override
                public int compare(Object lhs, Object rhs) {
                    Item val1 = (Item) lhs;
                    Item val2 = (Item) rhs;

                    // Scores are sums of the fixed bonuses, at most 910, so the subtraction cannot
                    // overflow; higher scores sort first.
                    int comp = val2.score - val1.score;
                    if (comp == 0) {
                        // Ties go first to the larger getReleaseDateFull of the latest document,
                        // when both groups have one. Otherwise, or when the dates are equal, names
                        // are compared in ascending order with the default collator.
                        if (val2.group.getLatestDoc() != null && val1.group.getLatestDoc() != null) {
                            comp = val2.group.getLatestDoc().getReleaseDateFull().compareTo(val1.group.getLatestDoc().getReleaseDateFull());
                            if (comp != 0) {
                                return comp;
                            }
                        }
                        comp = TextUtils.getDefaultCollator().compare(val1.name, val2.name);
                    }

                    return comp;
                }
            });

            List<PdfGroup> newReturn = new Vector<PdfGroup>();
            for (int i = 0; i < mItems.size(); ++i) {
                Item item = mItems.get(i);
                newReturn.add(item.group);
            }
            return newReturn;
        }
    }

    public static boolean strContains(String string, String subString)
    {
        // Lowercases again, so callers outside the search may pass mixed case.
        string = string.toLowerCase();
        subString = subString.toLowerCase();

        if (string.contains(subString)) {
            return true;
        }

        // Tries three forms in turn: the raw text, punctuation runs turned into one space, and
        // punctuation removed. The tab marks replaced runs, and any tab already in the string is
        // handled the same way. For "rock & roll", the query "rock roll" matches the second form;
        // for "c't", the query "ct" matches the third.
        string = string.replaceAll(IGNORED_CHARS_PATTERN, "\t");

        if (string.replace('\t', ' ').contains(subString)) {
            return true;
        }

        string = string.replace("\t", "");

        if (string.contains(subString)) {
            return true;
        }

        return false;
    }
}
