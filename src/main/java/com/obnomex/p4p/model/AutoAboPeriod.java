/*
 * Splits a date range into consecutive subscription periods, each starting where the previous one
 * ended. calcPeriods builds the list, and the fields are fixed at construction.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AutoAboPeriod {
    public final Date start;
    public final Date end;
    public final int days;
    public final int recurrenceIdx;

    protected AutoAboPeriod(Date start, Date end, int days, int recurrenceIdx) {
        this.start = start;
        this.end = end;
        this.days = days;
        this.recurrenceIdx = recurrenceIdx;
    }

    /**
     * Steps of 30, 60, 90, 180 and 365 days advance by calendar months or a year, so their day
     * counts vary with month lengths; any other value advances by that many days. A period is
     * added while its start is not after enddate, so the last one may run past it. A start after
     * enddate gives an empty list.
     */
    public static List<AutoAboPeriod> calcPeriods(Date startdate, Date enddate, int recurrenceDays) {
        ArrayList<AutoAboPeriod> OLP = new ArrayList<AutoAboPeriod>();
        Calendar cal0 = Calendar.getInstance(Locale.US);
        cal0.setTime(startdate);
        Calendar cal1 = Calendar.getInstance(Locale.US);
        while (cal0.getTimeInMillis() <= enddate.getTime()) {
            cal1.setTime(cal0.getTime());
            switch (recurrenceDays) {
                case 180:
                    cal1.add(Calendar.MONTH, 6);
                    break;
                case 365:
                    cal1.add(Calendar.YEAR, 1);
                    break;
                case 90:
                    cal1.add(Calendar.MONTH, 3);
                    break;
                case 60:
                    cal1.add(Calendar.MONTH, 2);
                    break;
                case 30:
                    cal1.add(Calendar.MONTH, 1);
                    break;
                default:
                    cal1.add(Calendar.DAY_OF_YEAR, recurrenceDays);
            }
            // recurrenceIdx is always 0 for periods built here.
            OLP.add(new AutoAboPeriod(cal0.getTime(),
                    cal1.getTime(),
                    DateUtils.calcDays(cal0, cal1),
                    0));
            cal0.setTime(cal1.getTime());

        }
        return OLP;
    }
}
