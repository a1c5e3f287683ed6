/*
 * Turns a comma-separated list of option codes into date-range choices for a search filter, each
 * with a localized label and a start and end date. The dates are computed on each call from
 * TMGSManager's current timestamp, so one option gives different ranges on different days. The
 * stored min and max search dates serve as the range for ALL_VALID_DATES and as the fallback when
 * no case matches.
 */
package com.obnomex.p4p.tmgs;

import android.content.Context;

import com.obnomex.p4plib.R;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TMGSDateOption {
    public final static boolean DBG = false;

    /**
     * The count in mNum matters only for the X types. The others are fixed ranges.
     */
    public enum TYPE{
        ALL_VALID_DATES,
        TODAY,
        YESTERDAY,
        XDAYS,
        XWEEKS,
        XMONTHS,
        XYEARS
    };

    protected TYPE mType;
    /**
     * The count parsed from codes such as "3w". It is 0 for ALL_VALID_DATES, TODAY and YESTERDAY.
     */
    protected int mNum;
    protected Date mMinSearchDate;
    protected Date mMaxSearchDate;

    /**
     * Protected, so outside callers get instances through parseOptions.
     */
    protected TMGSDateOption(TYPE type, int num, Date minSearchDate, Date maxSearchDate) {
        mType = type;
        mNum = num;
        mMinSearchDate = minSearchDate;
        mMaxSearchDate = maxSearchDate;
    }

    /**
     * Parses codes in input order. "0" is all dates, "0d" today, "1d" yesterday, and a number
     * followed by d, w, m or y gives that many days, weeks, months or years. For example,
     * "0d,7d,2w,1y" yields TODAY, XDAYS 7, XWEEKS 2 and XYEARS 1. Codes with any other ending are
     * dropped silently, and a null csv yields an empty list through the outer catch.
     */
    public static List<TMGSDateOption> parseOptions(String csv, Date minSearchDate, Date maxSearchDate){
        List<TMGSDateOption> res = new ArrayList<>();
        try {
            String[] opts = csv.split(",");
            for (int i = 0; i < opts.length; i++){
                String opt = opts[i];
                // The exact matches come before the suffix tests, so "0d" and "1d" become TODAY
                // and YESTERDAY instead of XDAYS 0 and 1, while "10d" still reaches XDAYS.
                if(opt.equals("0")){
                    res.add(new TMGSDateOption(TYPE.ALL_VALID_DATES, 0, minSearchDate, maxSearchDate));

                }else if(opt.equals("0d")){
                    res.add(new TMGSDateOption(TYPE.TODAY, 0, minSearchDate, maxSearchDate));

                }else if(opt.equals("1d")){
                    res.add(new TMGSDateOption(TYPE.YESTERDAY, 0, minSearchDate, maxSearchDate));

                }else if(opt.endsWith("d")){
                    try{
                        // Tokens are not trimmed, so " 7d" fails to parse, as does a bare "d".
                        // Both are skipped, while "-3d" parses as -3.
                        int num = Integer.parseInt(opt.substring(0, opt.length()-1));
                        res.add(new TMGSDateOption(TYPE.XDAYS, num, minSearchDate, maxSearchDate));

                    }catch (Throwable t){
                        // malformed option is skipped
                    }

                }else if(opt.endsWith("w")){
                    try{
                        int num = Integer.parseInt(opt.substring(0, opt.length()-1));
                        res.add(new TMGSDateOption(TYPE.XWEEKS, num, minSearchDate, maxSearchDate));

                    }catch (Throwable t){
                        // malformed option is skipped
                    }

                }else if(opt.endsWith("m")){
                    try{
                        int num = Integer.parseInt(opt.substring(0, opt.length()-1));
                        res.add(new TMGSDateOption(TYPE.XMONTHS, num, minSearchDate, maxSearchDate));

                    }catch (Throwable t){
                        // malformed option is skipped
                    }

                }else if(opt.endsWith("y")){
                    try{
                        int num = Integer.parseInt(opt.substring(0, opt.length()-1));
                        res.add(new TMGSDateOption(TYPE.XYEARS, num, minSearchDate, maxSearchDate));

                    }catch (Throwable t){
                        // malformed option is skipped
                    }
                }
            }
        }catch (Throwable t){
            // return whatever was parsed so far
        }

        return res;
    }

    /**
     * The X types pass mNum as a format argument. Weeks, months and years use a separate singular
     * string when mNum is 1, but days always use the plural form.
     */
    public String getOptionText(Context c){
        switch (mType){
            case TODAY:
                return c.getString(R.string.p4p_tmgs_date_opt_today);
            case YESTERDAY:
                return c.getString(R.string.p4p_tmgs_date_opt_yesterday);
            case XDAYS:
                return c.getString(R.string.p4p_tmgs_date_opt_xdays, mNum);
            case XWEEKS:
                if(mNum == 1){
                    return c.getString(R.string.p4p_tmgs_date_opt_1week);
                }else{
                    return c.getString(R.string.p4p_tmgs_date_opt_xweeks, mNum);
                }
            case XMONTHS:
                if(mNum == 1){
                    return c.getString(R.string.p4p_tmgs_date_opt_1month);
                }else{
                    return c.getString(R.string.p4p_tmgs_date_opt_xmonths, mNum);
                }
            case XYEARS:
                if(mNum == 1){
                    return c.getString(R.string.p4p_tmgs_date_opt_1year);
                }else{
                    return c.getString(R.string.p4p_tmgs_date_opt_xyears, mNum);
                }
            case ALL_VALID_DATES:
                return c.getString(R.string.p4p_tmgs_date_opt_all);
        }

        return "";
    }

    /**
     * Every relative case starts from the start of the day of the manager's timestamp. For
     * example, TODAY at 15:30 on the 10th gives the 10th at 00:00.
     */
    public Date getStartDate(){
        switch (mType){
            case ALL_VALID_DATES:
                return mMinSearchDate;
            case TODAY:
                return DateUtils.normalizeToDayStart(new Date(TMGSManager.get().getTimestampMillis()));
            case YESTERDAY: {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(TMGSManager.get().getTimestampMillis());
                DateUtils.normalizeToDayStart(cal);
                cal.add(Calendar.DAY_OF_YEAR, -1);
                return cal.getTime();
            }
            case XDAYS: {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(TMGSManager.get().getTimestampMillis());
                DateUtils.normalizeToDayStart(cal);
                // Going back 1 - mNum days counts today as one of the days: "7d" on the 10th
                // starts on the 4th, so the 4th through the 10th make seven days.
                cal.add(Calendar.DAY_OF_YEAR, 1 - mNum);
                return cal.getTime();
            }
            case XWEEKS:{
                Date date = DateUtils.normalizeToDayStart(new Date(TMGSManager.get().getTimestampMillis()));
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Weeks go back a full mNum weeks with no such offset: "2w" on the 15th starts on
                // the 1st.
                cal.add(Calendar.WEEK_OF_YEAR, -mNum);
                return cal.getTime();

            }
            case XMONTHS:{
                Date date = DateUtils.normalizeToDayStart(new Date(TMGSManager.get().getTimestampMillis()));
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Calendar month arithmetic clamps to the last valid day, so "1m" on March 31
                // starts on the last day of February.
                cal.add(Calendar.MONTH, -mNum);
                return cal.getTime();
            }
            case XYEARS:{
                Date date = DateUtils.normalizeToDayStart(new Date(TMGSManager.get().getTimestampMillis()));
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                cal.add(Calendar.YEAR, -mNum);
                return cal.getTime();
            }

        }

        return mMinSearchDate;
    }

    /**
     * ALL_VALID_DATES ends at the stored max date, YESTERDAY at the start of yesterday, and every
     * other type at the start of today.
     */
    public Date getEndDate(){
        switch (mType){
            case ALL_VALID_DATES:
                return mMaxSearchDate;
            case TODAY:
            case XDAYS:
            case XWEEKS:
            case XMONTHS:
            case XYEARS:
                return DateUtils.normalizeToDayStart(new Date(TMGSManager.get().getTimestampMillis()));

            case YESTERDAY: {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(TMGSManager.get().getTimestampMillis());
                DateUtils.normalizeToDayStart(cal);
                cal.add(Calendar.DAY_OF_YEAR, -1);
                DateUtils.normalizeToDayStart(cal);
                return cal.getTime();
            }
        }

        return mMaxSearchDate;
    }
}
