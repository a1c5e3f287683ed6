package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.PdfGroup;

import java.util.Date;
import java.util.List;

/**
 * Supplies the bounds the filter controller offers: the date range, the groups to choose from and
 * the date options.
 */
public interface TMGSFilterControllerDataProvider {

    /**
     * Together with getMaxSearchDate, the bounds the offered date range keeps within.
     */
    Date getMinSearchDate();

    Date getMaxSearchDate();

    /**
     * The groups the user can pick from.
     */
    List<PdfGroup> getSearchablePdfGroups();

    /**
     * The date options in the form TMGSDateOption.parseOptions reads.
     */
    String getDateOptionsParam();

    /**
     * The longest selectable range in the form TMGSDateRangeLimit.parseParam reads, or null.
     */
    String getDateRangeLimitParam();
}
