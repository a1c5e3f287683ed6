package com.obnomex.util;

/**
 * Compares dotted version strings such as "3.0.4" part by part as numbers ("3.10" is newer than
 * "3.9"); missing parts count as 0 ("3.0" equals "3.0.0") and only the leading digits of a part
 * count ("4-beta" is 4). A null or empty version is older than any other.
 */
public class VersionComparator {

    /**
     * @return 1 when version2 is newer than version1, -1 when version2 is older than version1, 0
     * when both are the same version; so compare(minVersion, appVersion) == -1 means the app
     * version is below the minimum
     */
    public static int compare(String version1, String version2) {
        boolean empty1 = version1 == null || version1.trim().length() == 0;
        boolean empty2 = version2 == null || version2.trim().length() == 0;
        // A null or blank version counts as older, so compare(null, "1.0") is 1 and two empty
        // versions are equal.
        if (empty1 || empty2)
            return empty1 == empty2 ? 0 : (empty1 ? 1 : -1);

        // split drops trailing empty parts, and an empty middle part ("3..1") reads as 0.
        String[] p1 = version1.trim().split("\\.");
        String[] p2 = version2.trim().split("\\.");
        int n = Math.max(p1.length, p2.length);
        for (int i = 0; i < n; i++) {
            long a = i < p1.length ? leadingNumber(p1[i]) : 0;
            long b = i < p2.length ? leadingNumber(p2[i]) : 0;
            // The first differing part decides: "3.10" against "3.9" compares 10 with 9 and
            // returns -1.
            if (a != b)
                return b > a ? 1 : -1;
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        long v = 0;
        String s = part.trim();
        // Reads at most 18 digits so v stays within a long (18 nines is below Long.MAX_VALUE); any
        // further digits are ignored.
        for (int i = 0; i < s.length() && i < 18; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9')
                break;
            v = v * 10 + (c - '0');
        }
        return v;
    }
}
