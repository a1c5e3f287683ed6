package com.obnomex.p4p.model;

/**
 * Tells whether a group, or a group shown as a sub group, is visible in a listing.
 */
public interface GroupVisibilityFilter {

    boolean isGroupVisible(PdfGroup group);

    /**
     * Used in place of isGroupVisible when the group is listed under its parent.
     */
    boolean isSubGroupVisible(PdfGroup group);
}
