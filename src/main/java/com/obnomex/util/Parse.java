package com.obnomex.util;

/**
 * Lenient parsing of stored values (e.g. metadata strings): anything missing or malformed gives
 * the default.
 */
public class Parse {

    public static long longInteger(Object value, long defValue) {
        if (value == null)
            return defValue;
        try {
            // Surrounding white space is ignored. Values beyond the type's range fail to parse and
            // give the default.
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static int integer(Object value, int defValue) {
        if (value == null)
            return defValue;
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * "1", "true" and "yes" are true; "0", "false" and "no" are false (case ignored).
     */
    public static boolean bool(Object value, boolean defValue) {
        if (value == null)
            return defValue;
        String s = value.toString().trim();
        // Only these exact words count. "01" or "y" fall through to the default.
        if (s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes"))
            return true;
        if (s.equals("0") || s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no"))
            return false;
        return defValue;
    }
}
