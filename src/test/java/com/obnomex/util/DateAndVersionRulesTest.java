package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.model.AutoAboPeriod;
import com.obnomex.p4p.model.ForcedUpdateCheck;
import com.obnomex.p4p.model.MainJSON;
import de.brimenex.android.AppHost;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateAndVersionRulesTest {

    /** A time in the newspaper's zone, whatever zone the app has set. */
    private static Date berlin(int y, int month, int d, int h, int min) {
        // The calendar is in Berlin time, so the result does not depend on the JVM's default zone.
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("Europe/Berlin"));
        // Clearing zeros the seconds and milliseconds, so equal arguments give equal Dates, which
        // the addDay assertEquals needs.
        c.clear();
        // Calendar months start at 0, so May is passed as 4.
        c.set(y, month - 1, d, h, min);
        return c.getTime();
    }

    @Test
    public void calendarDaysAreTheNewspapersDaysAcrossDaylightSaving() {
        // same release day (supplement matching, RHPApp.getLeoForDoc): Berlin midnight decides
        assertFalse(DateUtils.isSameDay(berlin(2024, 3, 31, 23, 30), berlin(2024, 4, 1, 0, 30)));
        assertTrue(DateUtils.isSameDay(berlin(2024, 5, 3, 0, 10), berlin(2024, 5, 3, 23, 50)));
        assertFalse(DateUtils.isSameDay(null, berlin(2024, 5, 3, 0, 10)));

        // a restored single issue counts until the next day, same clock time, over the DST switch
        assertEquals(berlin(2024, 3, 31, 12, 0), DateUtils.addDay(berlin(2024, 3, 30, 12, 0), 1));

        // subscription periods: March has 31 days although it is an hour short
        List<AutoAboPeriod> periods = AutoAboPeriod.calcPeriods(berlin(2024, 3, 1, 1, 30), berlin(2024, 4, 1, 1, 30), 30);
        assertEquals(2, periods.size());
        assertEquals(31, periods.get(0).days);
        assertEquals(30, periods.get(1).days);
    }

    /** The forced-update decision on the stand-in's main JSON with the given changes. */
    private static boolean forced(JSONObject company, String key, Object value, String appVersion) throws Exception {
        // Parsing the string makes a copy, so each call changes only its own copy of the company
        // object.
        JSONObject c = new JSONObject(company.toString()).put(key, value);
        MainJSON mainJson = MainJSON.parse(new JSONArray().put(c).toString(), C.get.getApplicationId());
        return new ForcedUpdateCheck(mainJson).forceUpdate(appVersion);
    }

    /**
     * Arguments come in pairs of OS version and minimum version. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String minVersions(String... osAndMin) throws Exception {
        JSONObject min = new JSONObject();
        for (int i = 0; i < osAndMin.length; i += 2)
            min.put(osAndMin[i], osAndMin[i + 1]);
        // The result is {"Android":{"minVersion":{...}}}, as a string, since the callers put it
        // under the "settings" key.
        return new JSONObject().put("Android", new JSONObject().put("minVersion", min)).toString();
    }

    @Test
    public void forcedUpdateComparesVersionsPartByPartAsNumbers() throws Exception {
        // This starts the servers first, so the main JSON request below gets an answer.
        AppHost.standIns();
        JSONObject company = new JSONArray(HttpHelper.RequestGet(C.get.MAIN_JSON_URL).getContent()).getJSONObject(0);
        // The entry keyed by the runtime's own release string is the one that applies to this
        // device.
        String os = Build.VERSION.RELEASE;

        // Compared as numbers, 10 > 4, while compared as strings "10" would sort before "4".
        assertTrue("3.0.10 is above 3.0.4", forced(company, "settings", minVersions(os, "3.0.10", "default", "1.0"), "3.0.4"));
        assertFalse(forced(company, "settings", minVersions(os, "3.0.4"), "3.0.4"));
        // "3.0" counts as 3.0.0, which is below 3.0.4. The default "9" is ignored because an entry
        // for this OS exists.
        assertFalse("missing parts count as 0", forced(company, "settings", minVersions(os, "3.0", "default", "9"), "3.0.4"));
        assertTrue(forced(company, "settings", minVersions("default", "3.1"), "3.0.4"));
        assertFalse("an entry with letters falls back to default",
                forced(company, "settings", minVersions(os, "3.1-beta", "default", "2.9.9"), "3.0.4"));

        // without platform settings the main JSON's minimum decides; none means the running version
        assertTrue(forced(company, "minAndroidAppVersion", "3.0.5", "3.0.4"));
        // An empty minimum with the running version must never force an update.
        assertFalse(forced(company, "minAndroidAppVersion", "", C.get.getAppVersion(App.get())));
    }
}
