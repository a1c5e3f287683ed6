/*
 * Holds an issue search filter: an availability option, a content-type option, a start/end date
 * window together with the default dates it began from, and a set of selected group ids drawn from
 * a cached list of all group ids. An empty selection means every group counts as selected. The
 * nested Builder edits a copy and compares it with the original to tell whether anything changed.
 * A filter can be saved as JSON or sent through a Parcel, and each format writes and reads its
 * fields in a fixed order. Initial values come from the TMGSManager app callback when a manager
 * exists, otherwise from App's current time.
 */
package com.obnomex.p4p.tmgs;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TMGSFilter implements Parcelable {
    public enum SELECTED_OPTION{ALL_ISSUES,ACCESSIBLE_ISSUES,DOWNLOADED_ISSUES}
    public enum SELECTED_CONTENT_TYPE{ALL_ISSUES,PDF_ISSUES,HTML_ISSUES}

    protected SELECTED_OPTION mOption = SELECTED_OPTION.ALL_ISSUES;
    protected SELECTED_CONTENT_TYPE mContentTypeOption = SELECTED_CONTENT_TYPE.ALL_ISSUES;
    protected Date mStartDate;
    /**
     * Baseline that isNonDefaultDateSetup compares mStartDate against; mDefaultEndDate plays the
     * same role for mEndDate.
     */
    protected Date mDefaultStartDate;
    protected Date mEndDate;
    protected Date mDefaultEndDate;
    /**
     * Group id mapped to a selected flag. Builder setters store only true, because deselecting
     * deletes the entry, but data loaded from JSON or a Parcel can contain false values, so
     * readers check valueAt.
     */
    protected SparseBooleanArray mSelectedPdfGroupIds;
    protected boolean mHideBoughtIssuesOption;
    protected boolean mShowIssuesTypeOption;


    /**
     * this is just a copy of list of groups that is used by a filter - so it doesnt have to process conversion from android every time
     * It is not deep copy from original group list
     */
    protected ArrayList<Integer> mAllPdfGroupIds;


    /**
     * Without a manager, both dates take App's time, the group list is empty and the content-type
     * option is off.
     */
    protected TMGSFilter(){
        mStartDate = TMGSManager.get()==null ? App.get().getTime():TMGSManager.get().getAppCallback().getMinSearchDate();
        mEndDate = TMGSManager.get()==null ? App.get().getTime() : TMGSManager.get().getAppCallback().getMaxSearchDate();
        mDefaultStartDate = mStartDate;
        mDefaultEndDate = mEndDate;
        mSelectedPdfGroupIds = new SparseBooleanArray();
        mHideBoughtIssuesOption = false;
        mShowIssuesTypeOption = TMGSManager.get()!=null && TMGSManager.get().getAppCallback().contentTypeFilterEnabled();
        mAllPdfGroupIds = TMGSManager.get()==null ? new ArrayList<Integer>() : PdfGroup.convertToIdsArrayList(TMGSManager.get().getAppCallback().getSearchablePdfGroups(null));
    }

    /**
     * @return true if all pdf groups are selected
     */
    public boolean allPdfGroupsSelected(){
        // Not the same as isNonDefaultSelectedGroupsSetup: a non-empty selection still returns
        // true here if it covers every group built from the cached id list.
        if(mSelectedPdfGroupIds.size()==0){
            return true;
        }else{
            List<PdfGroup> allPdfGroups = PdfGroup.convertFromIdsArrayList(mAllPdfGroupIds);
            for (PdfGroup pdfGroup : allPdfGroups) {
                if(!mSelectedPdfGroupIds.get(pdfGroup.getGroupId()))
                    return false;
            }
            return true;
        }
    }

    public List<PdfGroup> getAllPdfGroupsInFilter(){
        return PdfGroup.convertFromIdsArrayList(mAllPdfGroupIds);
    }

    /**
     * Compares only the options, the dates and the selection. Default dates, hide-bought,
     * show-type and the cached group list are left out, so Builder.didChange does not see edits to
     * them.
     */
    @Override
    public boolean equals(Object that){
        if(this==that){
            return true;
        }else if(that==null){
            return false;
        }else if(TMGSFilter.class!=that.getClass()){
            return false;
        }else{
            TMGSFilter thatObj = (TMGSFilter) that;
            return !(mOption!=thatObj.mOption
                    || mContentTypeOption!=thatObj.mContentTypeOption
                    || !mStartDate.equals(thatObj.mStartDate)
                    || !mEndDate.equals(thatObj.mEndDate)
                    || !mSelectedPdfGroupIds.equals(thatObj.mSelectedPdfGroupIds));
        }
    }

    @Override
    public int hashCode(){
        // Uses the same fields as equals, so equal filters hash alike.
        return mOption.hashCode() ^ mContentTypeOption.hashCode() ^ mStartDate.hashCode() ^ mEndDate.hashCode() ^ mSelectedPdfGroupIds.hashCode();
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public boolean getFlagOnlyAccessibleIssues() {
        return mOption==SELECTED_OPTION.ACCESSIBLE_ISSUES;
    }

    public boolean getFlagOnlyDownloadedIssues() {
        return mOption==SELECTED_OPTION.DOWNLOADED_ISSUES;
    }

    public SELECTED_CONTENT_TYPE getSelectedContentTypeOption(){
        return mContentTypeOption;
    }

    @Nullable
    public String getSelectedContentTypeString(){
        // Null means no content-type restriction. This is the reverse of
        // Builder.setSelectedContentTypeOption(String).
        switch (mContentTypeOption){
            case ALL_ISSUES:
                return null;
            case PDF_ISSUES:
                return "pdf";
            case HTML_ISSUES:
                return "html";
            default:
                return null;
        }
    }

    /**
     * An empty selection counts every cached group; otherwise only true entries count, so {3:true,
     * 5:false} gives 1.
     */
    public int getSelectedGroupsCount() {
        if(mSelectedPdfGroupIds.size()==0){
            return PdfGroup.convertFromIdsArrayList(mAllPdfGroupIds).size();
        }else {
            int result = 0;
            for (int i = 0; i < mSelectedPdfGroupIds.size(); ++i) {
                if (mSelectedPdfGroupIds.valueAt(i))
                    result++;
            }
            return result;
        }
    }
    public SELECTED_OPTION getSelectedOption(){
        return mOption;
    }


    /**
     * Expands an empty selection to all cached group ids. Otherwise it returns the true keys in
     * SparseBooleanArray's ascending key order.
     */
    public List<Integer> getSelectedPdfGroupsIds() {
        ArrayList<Integer> selectedPdfGroupsIds = new ArrayList<>();
        if(mSelectedPdfGroupIds.size()==0){//nothing is selected so all are
            List<PdfGroup> allPdfGroups = PdfGroup.convertFromIdsArrayList(mAllPdfGroupIds);
            for (PdfGroup pdfGroup : allPdfGroups) {
                selectedPdfGroupsIds.add(pdfGroup.getGroupId());
            }
        }else {
            for (int i = 0; i < mSelectedPdfGroupIds.size(); ++i) {
                if (mSelectedPdfGroupIds.valueAt(i))
                    selectedPdfGroupsIds.add(mSelectedPdfGroupIds.keyAt(i));
            }
        }
        return selectedPdfGroupsIds;
    }

    /**
     * Unlike getSelectedPdfGroupsIds, an empty selection gives "" instead of every id. {2:true,
     * 7:true} builds "2,7," and the substring cuts the trailing comma.
     */
    public String getSelectedPdfGroupsIdsString(){
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mSelectedPdfGroupIds.size(); ++i) {
            if(mSelectedPdfGroupIds.valueAt(i)) {
                sb.append(mSelectedPdfGroupIds.keyAt(i));
                sb.append(',');
            }
        }
        return sb.length() > 0 ? sb.substring(0, sb.length()-1) : "";
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public boolean hideBoughtIssuesOption(){
        return mHideBoughtIssuesOption;
    }

    /**
     * Builder.assumeCurrentDateSetupIsDefault moves the baseline so this turns false.
     */
    public boolean isNonDefaultDateSetup() {
        return !mStartDate.equals(mDefaultStartDate) || !mEndDate.equals(mDefaultEndDate);
    }

    /**
     * The hide-bought option is not counted as a non-default option.
     */
    public boolean isNonDefaultOptionsSetup() {
        return (mOption!=SELECTED_OPTION.ALL_ISSUES || mContentTypeOption!=SELECTED_CONTENT_TYPE.ALL_ISSUES);
    }

    public boolean isNonDefaultSelectedGroupsSetup(){
        // Any entry counts, even a false one loaded from saved data.
        return (mSelectedPdfGroupIds.size()>0);
    }

    /**
     * The builder edits a copy, so this filter is left as it is until the caller swaps in the
     * built one.
     */
    public Builder modify(){
        return new Builder(this);
    }

    public boolean showIssuesTypeOption(){
        return mShowIssuesTypeOption;
    }

    /**
     * Serialization
     */

    public JSONObject toJSONObject(){
        // Enums are stored as ordinals, so reordering the enum constants changes the meaning of
        // saved filters. Dates are stored as epoch milliseconds, and the selection as an array of
        // key/value objects. Any failure outside the per-entry catch makes the whole result null.
        try {
            JSONObject result = new JSONObject();
            result.put("option", mOption.ordinal());
            result.put("contentTypeOption", mContentTypeOption.ordinal());
            result.put("startDate", mStartDate.getTime());
            result.put("defaultStartDate", mDefaultStartDate.getTime());
            result.put("endDate", mEndDate.getTime());
            result.put("defaultEndDate", mDefaultEndDate.getTime());
            JSONArray sPdfGroupIds = new JSONArray();
            for (int i = 0; i < mSelectedPdfGroupIds.size(); ++i) {
                // A selection entry that fails is skipped and the rest are still written.
                try {
                    JSONObject sPref = new JSONObject();
                    sPref.put("key", mSelectedPdfGroupIds.keyAt(i));
                    sPref.put("value", mSelectedPdfGroupIds.valueAt(i));
                    sPdfGroupIds.put(sPref);
                }catch(Throwable e){}
            }
            result.put("selectedPdfGroupIds", sPdfGroupIds);
            result.put("hideBoughtIssues",mHideBoughtIssuesOption);
            result.put("showIssuesTypeOption",mShowIssuesTypeOption);

            JSONArray allPdfGroupIds = new JSONArray();
            for (int i = 0; i < mAllPdfGroupIds.size(); ++i) {
                allPdfGroupIds.put(mAllPdfGroupIds.get(i));
            }
            result.put("allPdfGroupIds", allPdfGroupIds);
            return result;
        }catch (Throwable e){
            return null;
        }
    }

    /**
     * Parceable implementation
     */

    public TMGSFilter(JSONObject jsonObject){
        // Missing keys fall back to 0: ALL_ISSUES for both options and the epoch for every date.
        // An ordinal outside an enum's range throws out of this constructor because nothing
        // catches it.
        this.mOption = SELECTED_OPTION.values()[jsonObject.optInt("option")];
        this.mContentTypeOption = SELECTED_CONTENT_TYPE.values()[jsonObject.optInt("contentTypeOption")];
        this.mStartDate = new Date(jsonObject.optLong("startDate"));
        this.mDefaultStartDate = new Date(jsonObject.optLong("defaultStartDate"));
        this.mEndDate = new Date(jsonObject.optLong("endDate"));
        this.mDefaultEndDate = new Date(jsonObject.optLong("defaultEndDate"));
        this.mSelectedPdfGroupIds = new SparseBooleanArray();
        try {
            // If the array is missing, optJSONArray returns null and the loop throws, which leaves
            // the selection empty and so means all groups.
            JSONArray sPdfGroupIds = jsonObject.optJSONArray("selectedPdfGroupIds");
            for (int i = 0; i < sPdfGroupIds.length(); i++) {
                JSONObject object = sPdfGroupIds.getJSONObject(i);
                mSelectedPdfGroupIds.put(object.getInt("key"), object.getBoolean("value"));
            }
        }catch (Throwable e){}
        mHideBoughtIssuesOption = jsonObject.optBoolean("hideBoughtIssues");
        // The fallback argument is evaluated even when the key is present, so this line needs
        // TMGSManager.get() to be non-null.
        mShowIssuesTypeOption = jsonObject.optBoolean("showIssuesTypeOption", TMGSManager.get().getAppCallback().contentTypeFilterEnabled());
        mAllPdfGroupIds = new ArrayList<>();
        try {
            JSONArray sAllPdfGroupIds = jsonObject.optJSONArray("allPdfGroupIds");
            for (int i = 0; i < sAllPdfGroupIds.length(); i++) {
                // optInt gives 0 for an entry that is not a number.
                Integer groupId = sAllPdfGroupIds.optInt(i);
                mAllPdfGroupIds.add(groupId);
            }
        }catch (Throwable e){}
    }

    /**
     * Copies the dates, clones the selection and copies the list, so Builder edits cannot reach
     * the mutable objects of the filter it was made from.
     */
    protected TMGSFilter(TMGSFilter filter){
        mOption = filter.mOption;
        mContentTypeOption = filter.mContentTypeOption;
        mStartDate = new Date(filter.mStartDate.getTime());
        mDefaultStartDate = new Date(filter.mDefaultStartDate.getTime());
        mEndDate = new Date(filter.mEndDate.getTime());
        mDefaultEndDate = new Date(filter.mDefaultEndDate.getTime());
        mSelectedPdfGroupIds = filter.mSelectedPdfGroupIds.clone();
        mHideBoughtIssuesOption = filter.mHideBoughtIssuesOption;
        mShowIssuesTypeOption = filter.mShowIssuesTypeOption;
        mAllPdfGroupIds = new ArrayList<>(filter.mAllPdfGroupIds);
    }

    /**
     * Must read in exactly the order writeToParcel writes, so any field added or moved has to
     * change both methods together.
     */
    protected TMGSFilter(Parcel in) {
        mOption = SELECTED_OPTION.values()[in.readInt()];
        mContentTypeOption = SELECTED_CONTENT_TYPE.values()[in.readInt()];
        mStartDate = new Date(in.readLong());
        mDefaultStartDate = new Date(in.readLong());
        mEndDate = new Date(in.readLong());
        mDefaultEndDate = new Date(in.readLong());
        mSelectedPdfGroupIds = in.readSparseBooleanArray();
        // The unboxing cast needs a non-null Boolean, which writeValue of a primitive boolean
        // field provides.
        mHideBoughtIssuesOption = (Boolean) in.readValue(TMGSFilter.class.getClassLoader());
        mShowIssuesTypeOption = (Boolean) in.readValue(TMGSFilter.class.getClassLoader());
        mAllPdfGroupIds = (ArrayList<Integer>) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mOption.ordinal());
        dest.writeInt(mContentTypeOption.ordinal());
        dest.writeLong(mStartDate.getTime());
        dest.writeLong(mDefaultStartDate.getTime());
        dest.writeLong(mEndDate.getTime());
        dest.writeLong(mDefaultEndDate.getTime());
        dest.writeSparseBooleanArray(mSelectedPdfGroupIds);

        dest.writeValue(mHideBoughtIssuesOption);
        dest.writeValue(mShowIssuesTypeOption);
        dest.writeSerializable(mAllPdfGroupIds);
    }

    /**
     * Android's Parcelable mechanism looks up this static CREATOR field by name to rebuild filters
     * from a Parcel.
     */
    public static final Creator<TMGSFilter> CREATOR = new Creator<TMGSFilter>() {
        @Override
        public TMGSFilter createFromParcel(Parcel in) {
            return new TMGSFilter(in);
        }

        @Override
        public TMGSFilter[] newArray(int size) {
            return new TMGSFilter[size];
        }
    };

    /**
     *
     * Builder which does not make any complains if a value is added to multiple properties or makes some sanity cleaning
     */

    public static class Builder{
        /**
         * mFilter is the copy being edited; mOriginalFilter is kept only for didChange.
         */
        protected TMGSFilter mFilter;
        protected TMGSFilter mOriginalFilter;
        /**
         * A calendar set to day start, reused by the year/month/day setters; the setters then pass
         * its time through setStartDate(Date) or setEndDate(Date), which normalize it again.
         */
        protected Calendar mCal;
        /**
         * These two flags are applied only in build, and only when the option is still ALL_ISSUES,
         * so an explicit setSelectedOption takes precedence over them.
         */
        protected boolean mOnlyAccessible;
        protected boolean mOnlyDownloaded;

        public Builder(){
            // Two separate fresh filters, so editing mFilter leaves the comparison baseline alone.
            mOriginalFilter = new TMGSFilter();
            mFilter = new TMGSFilter();
            mCal = Calendar.getInstance();
            DateUtils.normalizeToDayStart(mCal);
        }

        public Builder(TMGSFilter filter){
            // The original is kept by reference and is not modified here; only the copy is edited.
            mOriginalFilter = filter;
            mFilter = new TMGSFilter(filter);
            mCal = Calendar.getInstance();
            DateUtils.normalizeToDayStart(mCal);
        }

        public Builder assumeCurrentDateSetupIsDefault(){
            mFilter.mDefaultStartDate = mFilter.mStartDate;
            mFilter.mDefaultEndDate = mFilter.mEndDate;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so calling setters after build also
         * changes the filter already returned. When both flags are set, downloaded wins.
         */
        public TMGSFilter build(){
            //Convert rest of supported options from compatible params
            if(mFilter.mOption==SELECTED_OPTION.ALL_ISSUES){
                if(mOnlyDownloaded){
                    mFilter.mOption = SELECTED_OPTION.DOWNLOADED_ISSUES;
                }else if(mOnlyAccessible){
                    mFilter.mOption = SELECTED_OPTION.ACCESSIBLE_ISSUES;
                }
            }



            return mFilter;
        }

        /**
         * Goes through equals, so only the options, the dates and the selection count. The
         * accessible and downloaded flags take effect only after build has run.
         */
        public boolean didChange(){
            return !mFilter.equals(mOriginalFilter);
        }

        public Date getEndDate() {
            return mFilter.mEndDate;
        }

        public Date getStartDate() {
            return mFilter.mStartDate;
        }

        public boolean isPdfGroupSelected(PdfGroup pdfGroup){
            // A group with no entry reads as not selected.
            return mFilter.mSelectedPdfGroupIds.get(pdfGroup.getGroupId(),false);
        }

        /**
         * Limits given date range and keeps its end date
         * @param maxRange limiting range
         */
        public Builder limitDateRangeKeepingEndDate(TMGSDateRangeLimit maxRange){
            // A null range, which a string that cannot be parsed also produces, leaves the dates
            // unchanged. With end on day 31 and "7d", a start on day 1 moves to day 24, while a
            // start on day 28 stays.
            if(maxRange==null)
                return this;
            Date newStartDate = maxRange.limitStartDate(getStartDate(),getEndDate());
            // The start only ever moves later, never earlier.
            if(newStartDate.after(getStartDate())) //only trim the start date, dont set it when its the same
                setStartDate(newStartDate);
            return this;
        }

        /**
         * Limits given date range and keeps its start date
         * @param maxRange limiting range
         */
        public Builder limitDateRangeKeepingStartDate(TMGSDateRangeLimit maxRange){
            // Same as limitDateRangeKeepingEndDate, but it only ever pulls the end date earlier.
            if(maxRange==null)
                return this;
            Date newEndDate = maxRange.limitEndDate(getStartDate(),getEndDate());
            if(newEndDate.before(getEndDate())) //only trim the end date, dont set it when its the same
                setEndDate(newEndDate);
            return this;
        }

        public Builder matchUsersSelectedGroups(){
            // With no manager, the list is empty, so the call only clears the selection and never
            // touches the manager.
            return matchUsersSelectedGroups(TMGSManager.get()==null ? new ArrayList<PdfGroup>() : TMGSManager.get().getAppCallback().getSearchablePdfGroups(null));
        }

        public Builder setAllPdfGroups(List<PdfGroup> allPdfGroups){
            // Only replaces the cached list; ids already selected stay selected even if they are
            // no longer in the new list.
            mFilter.mAllPdfGroupIds = PdfGroup.convertToIdsArrayList(allPdfGroups);
            return this;
        }

        public Builder setEndDate(Date endDate) {
            mFilter.mEndDate = DateUtils.normalizeToDayStart(endDate);
            return this;
        }

        /**
         * The month is Calendar's zero-based value (0 is January), and the default lenient
         * calendar rolls an out-of-range day into the next month.
         */
        public Builder setEndDate(int year, int month, int day) {
            mCal.set(Calendar.YEAR,year);
            mCal.set(Calendar.MONTH,month);
            mCal.set(Calendar.DAY_OF_MONTH,day);
            return setEndDate(mCal.getTime());
        }

        public Builder setHideBoughtIssuesOption(boolean hideBoughtIssues){
            mFilter.mHideBoughtIssuesOption = hideBoughtIssues;
            return this;
        }

        public Builder setOnlyAccessible(boolean onlyAccessible) {
            mOnlyAccessible = onlyAccessible;
            return this;
        }

        public Builder setOnlyDownloaded(boolean onlyDownloaded) {
            mOnlyDownloaded = onlyDownloaded;
            return this;
        }

        /**
         * Deselecting deletes the entry instead of storing false, so deselecting the last selected
         * group empties the set, and the filter then treats every group as selected again.
         */
        public Builder setPdfGroupSelected(PdfGroup pdfGroup, boolean selected){
            if(selected) {
                mFilter.mSelectedPdfGroupIds.put(pdfGroup.getGroupId(), selected);
            }else{
                mFilter.mSelectedPdfGroupIds.delete(pdfGroup.getGroupId());
            }
            return this;
        }

        public Builder setPdfGroupSelected(int pdfGroupId, boolean selected){
            if(selected) {
                mFilter.mSelectedPdfGroupIds.put(pdfGroupId, selected);
            }else{
                mFilter.mSelectedPdfGroupIds.delete(pdfGroupId);
            }
            return this;
        }


        public Builder setSelectedContentTypeOption(SELECTED_CONTENT_TYPE contentTypeOption){
            mFilter.mContentTypeOption = contentTypeOption;
            return this;
        }

        /**
         * Any string other than "pdf" or "html" resets to ALL_ISSUES, and a null argument throws
         * on the equals call.
         */
        public Builder setSelectedContentTypeOption(String contentTypeOption){
            if(contentTypeOption.equals("pdf")){
                mFilter.mContentTypeOption = SELECTED_CONTENT_TYPE.PDF_ISSUES;
            }else if(contentTypeOption.equals("html")){
                mFilter.mContentTypeOption = SELECTED_CONTENT_TYPE.HTML_ISSUES;
            }else{
                mFilter.mContentTypeOption = SELECTED_CONTENT_TYPE.ALL_ISSUES;
            }
            return this;
        }

        public Builder setSelectedOption(SELECTED_OPTION option){
            mFilter.mOption = option;
            return this;
        }

        public Builder setShowIssuesTypeOption(boolean enabled){
            mFilter.mShowIssuesTypeOption = enabled;
            return this;
        }

        public Builder setStartDate(Date startDate) {
            mFilter.mStartDate = DateUtils.normalizeToDayStart(startDate);
            return this;
        }

        public Builder setStartDate(int year, int month, int day) {
            mCal.set(Calendar.YEAR,year);
            mCal.set(Calendar.MONTH,month);
            mCal.set(Calendar.DAY_OF_MONTH,day);
            return setStartDate(mCal.getTime());
        }

        public Builder unselectAllPdfGroups(){
            // An empty selection means every group is selected.
            mFilter.mSelectedPdfGroupIds.clear();
            return this;
        }

        public Builder limitDateRangeKeepingEndDate(String limitRange){
            // A string that cannot be parsed gives a null range, which leaves the dates unchanged.
            return limitDateRangeKeepingEndDate(TMGSDateRangeLimit.parseParam(limitRange));
        }

        public Builder limitDateRangeKeepingStartDate(String limitRange){
            return limitDateRangeKeepingStartDate(TMGSDateRangeLimit.parseParam(limitRange));
        }

        /**
         * Select all PdfGroups that the user has selected out of the passed list
         * @param pmGroups all pdf groups which need to be matched
         */
        public Builder matchUsersSelectedGroups(List<PdfGroup> pmGroups){
            // Clears the selection first so that only groups the callback accepts end up selected.
            // If none are accepted the set stays empty, which counts as all groups. A non-empty
            // list needs TMGSManager.get() to be non-null.
            mFilter.mSelectedPdfGroupIds.clear();
            for (PdfGroup pmGroup : pmGroups) {
                if(TMGSManager.get().getAppCallback().isUserSelectedGroup(pmGroup)){
                    mFilter.mSelectedPdfGroupIds.put(pmGroup.getGroupId(),true);
                }
            }
            return this;
        }
    }
}
