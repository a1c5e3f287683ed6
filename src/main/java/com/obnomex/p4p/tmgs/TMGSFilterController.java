package com.obnomex.p4p.tmgs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Drives the filter bar of a TMGS screen: the date, issues and options buttons each open a choice
 * dialog, and a changed filter is handed to the callback. The buttons are activated while their
 * part of the filter differs from the default.
 */
public class TMGSFilterController implements View.OnClickListener {

    public interface Callback {
        /**
         * The user changed the filter; the new filter is also getCurrentFilter().
         */
        void onFiltersChanged(TMGSFilter currentFilter);

        void hideKeyboard();

        /**
         * The fragment whose context shows the dialogs.
         */
        Fragment getFragment();
    }

    protected final ViewGroup mRootView;
    protected final Callback mCallback;
    /**
     * Never null: the setter replaces null with the default provider.
     */
    protected TMGSFilterControllerDataProvider mDataProvider = new DefaultTMGSFilterControllerDataProvider();

    protected final View mDatesBtn;
    protected final View mIssuesBtn;
    protected final View mOptionsBtn;

    protected TMGSFilter mCurrentFilter;
    protected TMGSFilter mPreviousFilter;

    public TMGSFilterController(ViewGroup rootView, Callback callback) {
        mRootView = rootView;
        mCallback = callback;

        mDatesBtn = rootView.findViewById(R.id.tmgsFilterBtnDates);
        mIssuesBtn = rootView.findViewById(R.id.tmgsFilterBtnIssues);
        mOptionsBtn = rootView.findViewById(R.id.tmgsFilterBtnOptions);
        // Layouts without some of these buttons are tolerated; only the present ones get the
        // listener.
        for (View v : new View[]{mDatesBtn, mIssuesBtn, mOptionsBtn}) {
            if (v != null) v.setOnClickListener(this);
        }
    }

    public void setTMGSFilterControllerDataProvider(TMGSFilterControllerDataProvider provider) {
        mDataProvider = provider == null ? new DefaultTMGSFilterControllerDataProvider() : provider;
    }

    public TMGSFilter getCurrentFilter() {
        return mCurrentFilter;
    }

    public TMGSFilter getPreviousFilter() {
        return mPreviousFilter;
    }

    /**
     * @param notify true to report the filter to the callback as a change
     */
    public void setFilter(TMGSFilter filter, boolean notify) {
        // The previous filter is recorded even without notify. A null filter deactivates all
        // buttons.
        mPreviousFilter = mCurrentFilter;
        mCurrentFilter = filter;
        updateButtons();
        // A null filter is never reported to the callback.
        if (notify && filter != null) {
            mCallback.onFiltersChanged(filter);
        }
    }

    protected void updateButtons() {
        TMGSFilter f = mCurrentFilter;
        if (mDatesBtn != null) mDatesBtn.setActivated(f != null && f.isNonDefaultDateSetup());
        if (mIssuesBtn != null) mIssuesBtn.setActivated(f != null && f.isNonDefaultSelectedGroupsSetup());
        if (mOptionsBtn != null) mOptionsBtn.setActivated(f != null && f.isNonDefaultOptionsSetup());
    }

    /**
     * Applies the builder's filter when it differs from the current one.
     */
    protected void apply(TMGSFilter.Builder builder) {
        // An unchanged builder causes no callback and leaves the previous filter as it was.
        if (builder.didChange()) {
            setFilter(builder.build(), true);
        }
    }

    protected TMGSFilter.Builder modifyCurrent() {
        return mCurrentFilter != null ? mCurrentFilter.modify() : new TMGSFilter.Builder();
    }

    protected Context getContext() {
        Fragment f = mCallback.getFragment();
        return f == null ? null : f.getContext();
    }

    @Override
    public void onClick(View v) {
        Context ctx = getContext();
        // Without a context, for example after the fragment is detached, no dialog opens and the
        // keyboard stays.
        if (ctx == null) return;
        mCallback.hideKeyboard();
        if (v == mDatesBtn) {
            showDatesDialog(ctx);
        } else if (v == mIssuesBtn) {
            showIssuesDialog(ctx);
        } else if (v == mOptionsBtn) {
            showOptionsDialog(ctx);
        }
    }

    protected void showDatesDialog(Context ctx) {
        final Date minDate = mDataProvider.getMinSearchDate();
        final Date maxDate = mDataProvider.getMaxSearchDate();
        final List<TMGSDateOption> options = TMGSDateOption.parseOptions(mDataProvider.getDateOptionsParam(), minDate, maxDate);
        // With no parsable options the button does nothing.
        if (options.isEmpty()) return;

        String[] labels = new String[options.size()];
        int checked = -1;
        for (int i = 0; i < options.size(); i++) {
            TMGSDateOption o = options.get(i);
            labels[i] = o.getOptionText(ctx);
            // Only the first option whose start and end both match the filter's is checked. With
            // no match, -1 leaves nothing checked.
            if (mCurrentFilter != null && checked < 0
                    && sameDay(o.getStartDate(), mCurrentFilter.getStartDate())
                    && sameDay(o.getEndDate(), mCurrentFilter.getEndDate())) {
                checked = i;
            }
        }
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.p4p_tmgs_filter_dates_title)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        TMGSDateOption o = options.get(which);
                        Date start = o.getStartDate();
                        Date end = o.getEndDate();
                        // never before the first or after the last searchable day
                        if (minDate != null && start != null && start.before(minDate)) start = minDate;
                        if (maxDate != null && end != null && end.after(maxDate)) end = maxDate;
                        TMGSFilter.Builder b = modifyCurrent();
                        if (start != null) b.setStartDate(start);
                        if (end != null) b.setEndDate(end);
                        // Runs after clamping, so an option longer than the limit is cut at the
                        // start and keeps its end date.
                        b.limitDateRangeKeepingEndDate(mDataProvider.getDateRangeLimitParam());
                        apply(b);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static boolean sameDay(Date a, Date b) {
        if (a == null || b == null) return false;
        // Within half a day counts as the same day. For example, 00:00 and 11:30 on one day match;
        // two midnights a day apart do not.
        return Math.abs(a.getTime() - b.getTime()) < 12L * 60 * 60 * 1000;
    }

    /**
     * Checking every group, or none, selects all groups.
     */
    protected void showIssuesDialog(Context ctx) {
        final List<PdfGroup> groups = mDataProvider.getSearchablePdfGroups();
        if (groups == null || groups.isEmpty()) return;

        final TMGSFilter.Builder b = modifyCurrent();
        // A default groups setup shows every group as checked.
        boolean all = mCurrentFilter == null || !mCurrentFilter.isNonDefaultSelectedGroupsSetup();
        String[] names = new String[groups.size()];
        final boolean[] checked = new boolean[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            names[i] = groups.get(i).getName();
            // The builder reads the selection, so the dialog starts from the current filter.
            checked[i] = all || b.isPdfGroupSelected(groups.get(i));
        }
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.p4p_tmgs_filter_issues_title)
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int count = 0;
                        for (boolean c : checked) if (c) count++;
                        // Clearing first means all or no checked groups leave nothing selected,
                        // which stands for every group. For example, 3 of 3 checked selects none.
                        b.unselectAllPdfGroups();
                        if (count > 0 && count < checked.length) {
                            for (int i = 0; i < checked.length; i++) {
                                if (checked[i]) b.setPdfGroupSelected(groups.get(i), true);
                            }
                        }
                        apply(b);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Which issues to search (all, bought, downloaded), then, where the filter offers it, the
     * content type.
     */
    protected void showOptionsDialog(final Context ctx) {
        // One builder is shared by the options and content type dialogs, so the second dialog
        // applies both choices together.
        final TMGSFilter.Builder b = modifyCurrent();
        final boolean hideBought = mCurrentFilter != null && mCurrentFilter.hideBoughtIssuesOption();
        final boolean showTypes = mCurrentFilter != null && mCurrentFilter.showIssuesTypeOption();

        final List<TMGSFilter.SELECTED_OPTION> opts = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        opts.add(TMGSFilter.SELECTED_OPTION.ALL_ISSUES);
        labels.add(ctx.getString(R.string.p4p_tmgs_filter_opt_all));
        if (!hideBought) {
            opts.add(TMGSFilter.SELECTED_OPTION.ACCESSIBLE_ISSUES);
            labels.add(ctx.getString(R.string.p4p_tmgs_filter_opt_accessible));
        }
        opts.add(TMGSFilter.SELECTED_OPTION.DOWNLOADED_ISSUES);
        labels.add(ctx.getString(R.string.p4p_tmgs_filter_opt_downloaded));

        // indexOf gives -1 when the current option is not offered, for example bought issues while
        // hidden, so nothing is checked.
        int checked = mCurrentFilter == null ? 0 : opts.indexOf(mCurrentFilter.getSelectedOption());
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.p4p_tmgs_filter_options_title)
                .setSingleChoiceItems(labels.toArray(new String[0]), checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        b.setSelectedOption(opts.get(which));
                        // The content type dialog applies the builder, on a choice or on cancel.
                        if (showTypes) {
                            showContentTypeDialog(ctx, b);
                        } else {
                            apply(b);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    protected void showContentTypeDialog(Context ctx, final TMGSFilter.Builder b) {
        // Labels follow the order of values(): which indexes types, and the checked item is the
        // ordinal. A reordered or extended enum needs these labels changed too.
        final TMGSFilter.SELECTED_CONTENT_TYPE[] types = TMGSFilter.SELECTED_CONTENT_TYPE.values();
        String[] labels = new String[]{
                ctx.getString(R.string.p4p_tmgs_filter_type_all),
                ctx.getString(R.string.p4p_tmgs_filter_type_pdf),
                ctx.getString(R.string.p4p_tmgs_filter_type_html)};
        int checked = mCurrentFilter == null ? 0 : mCurrentFilter.getSelectedContentTypeOption().ordinal();
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.p4p_tmgs_filter_options_title)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        b.setSelectedContentTypeOption(types[which]);
                        apply(b);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // the issue option chosen before still counts
                        apply(b);
                    }
                })
                .show();
    }
}
