/*
 * Turns a compact range string such as "7d" or "3m" into a count and a calendar unit, then moves
 * dates forward or back by that amount to cap a start/end date pair. Outside code gets instances
 * only through parseParam, because the constructor is protected. The date methods all reuse the
 * one mCalendar field, so two calls on one instance must not overlap across threads.
 */
package com.obnomex.p4p.tmgs;

import java.util.Calendar;
import java.util.Date;

public class TMGSDateRangeLimit {
    public enum TYPE{
        DAYS,
        WEEKS,
        MONTHS,
        YEARS
    }
    protected int mNumber;
    protected TYPE mType;
    protected Calendar mCalendar = Calendar.getInstance();

    protected TMGSDateRangeLimit(){}

    /**
     * The last character picks the unit and the rest must be a non-negative integer: "12w" gives
     * 12 WEEKS. Null, an empty string, a bare "d", a negative count or an upper-case unit such as
     * "7D" all give null.
     */
    public static TMGSDateRangeLimit parseParam(String param){
        if(param==null)
            return null;
        TMGSDateRangeLimit result = new TMGSDateRangeLimit();
        try {
            // For an empty string, substring(0,-1) throws, and the catch below turns that into
            // null.
            result.mNumber = Integer.parseInt(param.substring(0,param.length()-1));
            if(result.mNumber<0)
                return null;
            if(param.endsWith("d")){
                result.mType = TYPE.DAYS;
            }else if(param.endsWith("w")){
                result.mType = TYPE.WEEKS;
            }else if(param.endsWith("m")){
                result.mType = TYPE.MONTHS;
            }else if(param.endsWith("y")){
                result.mType = TYPE.YEARS;
            }else{
                return null;
            }
            return result;
        }catch (Throwable e){}

        // Reached when substring or parseInt throws.
        return null;
    }

    /**
     * Take a start date, add the max range of and  return it as a end date
     * @param startDate
     * @return startDate + mType * mNumber
     */
    public Date getMaxEndDate(Date startDate){
        // Calendar.add carries into larger fields and clamps the day to the length of the target
        // month, so day 31 of a month plus "1m" lands on the last day of the next month.
        switch (mType){
            case DAYS:
                mCalendar.setTime(startDate);
                mCalendar.add(Calendar.DAY_OF_YEAR,mNumber);
                return mCalendar.getTime();
            case WEEKS:
                mCalendar.setTime(startDate);
                mCalendar.add(Calendar.WEEK_OF_YEAR,mNumber);
                return mCalendar.getTime();
            case MONTHS:
                mCalendar.setTime(startDate);
                mCalendar.add(Calendar.MONTH,mNumber);
                return mCalendar.getTime();
            case YEARS:
                mCalendar.setTime(startDate);
                mCalendar.add(Calendar.YEAR,mNumber);
                return mCalendar.getTime();
            default:
                return startDate;
        }
    }

    /**
     * Takes a given date at return it minus range as start date
     * @param endDate date from which to take range
     * @return endDate - range
     */
    public Date getMinStartDate(Date endDate){
        // Mirror of getMaxEndDate that subtracts the range, with the same carrying and day
        // clamping.
        switch (mType){
            case DAYS:
                mCalendar.setTime(endDate);
                mCalendar.add(Calendar.DAY_OF_YEAR,-mNumber);
                return mCalendar.getTime();
            case WEEKS:
                mCalendar.setTime(endDate);
                mCalendar.add(Calendar.WEEK_OF_YEAR,-mNumber);
                return mCalendar.getTime();
            case MONTHS:
                mCalendar.setTime(endDate);
                mCalendar.add(Calendar.MONTH,-mNumber);
                return mCalendar.getTime();
            case YEARS:
                mCalendar.setTime(endDate);
                mCalendar.add(Calendar.YEAR,-mNumber);
                return mCalendar.getTime();
            default:
                return endDate;
        }
    }

    /**
     * Caps the end at start plus range. With range "10d" and start on day 1, an end on day 20
     * becomes day 11, while an end on day 5 is kept. An end exactly on day 11 takes the else
     * branch, but the instant is the same.
     */
    public Date limitEndDate(Date startDate, Date endDate){
        Date maxEndDate = getMaxEndDate(startDate);
        if(maxEndDate.after(endDate)){
            //the end date is within the range
            return endDate;
        }else{
            return maxEndDate;
        }
    }

    /**
     * Raises the start to end minus range. With range "10d" and end on day 20, a start on day 1
     * becomes day 10, while a start on day 15 is kept.
     */
    public Date limitStartDate(Date startDate, Date endDate){
        Date minStartDate = getMinStartDate(endDate);
        if(minStartDate.before(startDate)){
            return startDate;
        }else{
            return minStartDate;
        }
    }


}
