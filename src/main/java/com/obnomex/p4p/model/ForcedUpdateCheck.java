/*
 * Decides whether the installed app version must be updated. forceUpdate parses the app-settings
 * JSON from MainJSON and takes the section for the platform: "Kindle", "BB" or "Android". It looks
 * up a minimum version for the running OS version under "minVersion". Whenever that data is
 * missing or unparsable, it uses the per-platform minimum app versions from MainJSON instead.
 * forceUpdateCheckTest builds readable lines showing which minVersion each sample OS version would
 * match.
 */
package com.obnomex.p4p.model;

import android.text.TextUtils;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.util.VersionComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForcedUpdateCheck {

    public static final boolean DBG = false;
    public static final String DBG_TAG = "ForcedUpdateCheck";

    private MainJSON mainJson;

    public ForcedUpdateCheck(MainJSON mainJson){
        this.mainJson = mainJson;
    }

    /***
     * Return found version or null if no matching version found
     */
    private static String findMatchingVersion(String osVersion, HashMap<String, String> settings){
        // Prefixes are cut one character at a time, not per dotted component. For "4.1.11" with
        // the test settings, it tries "4.1.11" and then "4.1.1", which matches and returns
        // "4.1.1". "5" matches no key ("5." is a different key) and, with no "default", gives
        // null.
        for (int i = 0; i < osVersion.length(); i++){
            String currKey = osVersion.substring(0, osVersion.length() - i);
            if (settings.containsKey(currKey)) {
                return settings.get(currKey);
            }
        }
        if (settings.containsKey("default")){
            return settings.get("default");
        }
        return null;
    }

    /***
     * Finds the "minVersion" entry matching the android version (the longest prefix of the os version
     * found among the keys, otherwise "default") and compares it with the given app version.
     *
     * When the platform settings or a usable "minVersion" entry are missing, the check falls back to the
     * old method of checking update by min required version for android/kindle/blackberry.
     *
     * @param minVersionJSON platform settings containing the "minVersion" object
     * @param appVersion
     */
    private boolean isForcedUpdateByOsSettings(JSONObject minVersionJSON, String appVersion){

        if (minVersionJSON == null){
            return isForcedUpdateByAppVersion(appVersion);
        }

        JSONObject jSettings = minVersionJSON.optJSONObject("minVersion");
        if (jSettings == null){
            return isForcedUpdateByAppVersion(appVersion);
        }

        HashMap<String, String> settings = new HashMap<>();
        Iterator<String> it = jSettings.keys();

        while (it.hasNext()){
            String setting = it.next();
            String versionEntry = jSettings.optString(setting);
            // Empty values and values containing a letter are dropped before lookup. A key holding
            // such a value then acts as absent, and the search moves to a shorter prefix or
            // "default".
            boolean entryIsCorrect = versionEntry != null && versionEntry.length() != 0 && !Pattern.matches(".*[a-zA-Z].*", versionEntry);
            if (!entryIsCorrect){
                continue;
            }
            settings.put(setting, versionEntry);
        }

        String osVersion = C.get.getAndroidOsVersion();
        String minVersion = null;
        // Same character-wise prefix search as findMatchingVersion, but over the filtered map.
        for (int i = 0; i < osVersion.length(); i++){
            String currKey = osVersion.substring(0, osVersion.length() - i);
            if (settings.containsKey(currKey)) {
                minVersion = settings.get(currKey);
                break;
            }
        }
        if (minVersion == null) {
            if (settings.containsKey("default")){
                minVersion = settings.get("default");
            }
        }

        boolean result = false;
        // Since empty values were filtered out, this branch is taken only when neither a prefix
        // nor "default" matched.
        if (minVersion == null || minVersion.length() == 0) {
            result = isForcedUpdateByAppVersion(appVersion);
        } else {
            // An update is forced exactly when VersionComparator.compare(minVersion, appVersion)
            // returns -1; any other result means no update.
            result = VersionComparator.compare(minVersion, appVersion) == -1;
        }
        return result;
    }

    private boolean isForcedUpdateByAppVersion(String versionToCheck){
        // Kindle is tested before BlackBerry, so a device flagged as both uses the Kindle minimum.
        if (App.get().AMAZON_KINDLE()) {
            if (VersionComparator.compare(mainJson.getMinKindleAppVersion(), versionToCheck) == -1) {
                return true;
            }
        } else if (App.get().BLACKBERRY()) {
            if (VersionComparator.compare(mainJson.getMinBlackBerryAppVersion(), versionToCheck) == -1) {
                return true;
            }
        } else {
            if (VersionComparator.compare(mainJson.getMinAndroidAppVersion(), versionToCheck) == -1) {
                return true;
            }
        }
        return false;
    }

    public static ArrayList<String> forceUpdateCheckTest(MainJSON mainJSON){
        // Sample OS strings, including a non-numeric one and several that differ only in trailing
        // digits, show how the character-wise prefix match behaves.
        String[] versions = {"test", "1.0.1", "1.1.0", "10.1.0", "2.0.1", "2", "2.3.3", "4.0.3", "4.0.4", "4.1.11", "4.1.1", "4.1", "4.1.100", "4.2", "4.2.1", "4.3", "4.4.4", "5"};
        ArrayList<String> outs = new ArrayList<>();
        outs.add("Results are presented as: " + "\n" + "\"os version --> minVersion for this os" + "\"\n null in minVersion means no settings found for this os - it would check old parameters ");
        outs.add("This dialog shows results of ForceUpdateCheck for os versions: ");
        outs.add(TextUtils.join(", ", versions) + "\n");

        try {
            JSONObject mainJson = new JSONObject(mainJSON.getAppSettingsJsonStr());
            JSONObject settingsJson = new JSONObject(mainJson.optString("Android"));
            // A missing "Android" or "minVersion" entry gives an empty string, which makes the
            // JSONObject constructor throw. The exception is printed, and only the platform part
            // of the report is skipped.
            JSONObject minVersionSetting = new JSONObject(settingsJson.optString("minVersion"));
            // Unlike isForcedUpdateByOsSettings, values are not filtered here, so the report can
            // list entries that the real check ignores.
            HashMap<String, String> settings = new HashMap<>();
            Iterator<String> it = minVersionSetting.keys();
            if (it.hasNext()) {
                outs.add("This results come from current settings on platform: ");
                outs.add("Platform settings: ");
            }
            while (it.hasNext()){
                String key = it.next();
                String value = minVersionSetting.optString(key);
                settings.put(key, value);
                outs.add("OS: " + key + " minVersion:  " + value);
            }
            for (int i = 0; i < versions.length; i++){
                String version = versions[i];
                outs.add(version + " --> " + findMatchingVersion(version, settings));
            }
            outs.add("");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Fixed sample settings, independent of platform data, are appended after the platform
        // section whether or not that section was built.
        HashMap<String, String> testSettings = new HashMap<>();
        testSettings.put("2.8", "2.8.0");
        testSettings.put("3.0.2", "3.0.2");
        testSettings.put("4", "4.0.0");
        testSettings.put("4.1", "4.1.0");
        testSettings.put("4.1.1", "4.1.1");
        testSettings.put("4.1.10", "4.1.10");
        testSettings.put("4.1.15", "4.1.15");
        testSettings.put("4.1/2.3", "4.1.3");
        testSettings.put("4.2.11", "4.2.11");
        testSettings.put("4.3", "4.3.0");
        testSettings.put("4.3.1.1", "4.3.1");
        testSettings.put("5.", "5.0.0");
        testSettings.put("10", "10.0.0");
        testSettings.put("42.1.1", "42.0.0");
        outs.add("This results come from test cases set in ForceUpdateCheck class: ");
        outs.add("Test settings: ");

        for (String key : testSettings.keySet()) {
            outs.add("OS: " + key + " minVersion:  " + testSettings.get(key));
        }
        outs.add("");
        for (int i = 0; i < versions.length; i++){
            String version = versions[i];
            outs.add(version + " --> " + findMatchingVersion(version, testSettings));
        }
        return outs;
    }

    public boolean forceUpdate(String appVersion){

        // A missing or unparsable settings string means the old min-version check. A platform
        // section absent from valid JSON becomes null and falls back inside
        // isForcedUpdateByOsSettings.
        if (mainJson.getAppSettingsJsonStr() == null){
            return isForcedUpdateByAppVersion(appVersion);
        }

        JSONObject settingsJson = null;
        try {
            settingsJson = new JSONObject(mainJson.getAppSettingsJsonStr());
        } catch (JSONException e) {
            return isForcedUpdateByAppVersion(appVersion);
        }
        if (App.get().AMAZON_KINDLE()) {
            return isForcedUpdateByOsSettings(settingsJson.optJSONObject("Kindle"), appVersion);
        } else if (App.get().BLACKBERRY()) {
            return isForcedUpdateByOsSettings(settingsJson.optJSONObject("BB"), appVersion);
        } else {
            return isForcedUpdateByOsSettings(settingsJson.optJSONObject("Android"), appVersion);
        }
    }
}
