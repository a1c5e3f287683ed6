package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.PdfGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Takes every value from the app callback of the TMGS manager.
 */
public class DefaultTMGSFilterControllerDataProvider implements TMGSFilterControllerDataProvider {

    /**
     * TMGSManager.get() may be null before the manager is set up; every getter below then falls
     * back to a fixed value instead of failing.
     */
    protected TMGSAppCallback getAppCallback() {
        return TMGSManager.get() == null ? null : TMGSManager.get().getAppCallback();
    }

    @Override
    public Date getMinSearchDate() {
        TMGSAppCallback cb = getAppCallback();
        // The lower bound is the selectable date, not the cached search date. Without a callback
        // both bounds are today, so the range shrinks to one day.
        return cb == null ? new Date() : cb.getMinSelectableDate();
    }

    @Override
    public Date getMaxSearchDate() {
        TMGSAppCallback cb = getAppCallback();
        return cb == null ? new Date() : cb.getMaxSearchDate();
    }

    @Override
    public List<PdfGroup> getSearchablePdfGroups() {
        TMGSAppCallback cb = getAppCallback();
        // Null type, because the callback returns the same groups for every query type.
        return cb == null ? new ArrayList<PdfGroup>() : cb.getSearchablePdfGroups(null);
    }

    @Override
    public String getDateOptionsParam() {
        TMGSAppCallback cb = getAppCallback();
        return cb == null ? null : cb.getFilterDateSetParam();
    }

    @Override
    public String getDateRangeLimitParam() {
        TMGSAppCallback cb = getAppCallback();
        return cb == null ? null : cb.getSelectableDateRangeLimitParam();
    }
}
