/*
 * Collects the fixed strings used for analytics tracking: screen names, event names, parameter
 * keys and a few parameter values. Only the string values are used as identifiers, so editing one
 * changes the identifier while the constant name stays. The REGION_OPEN_LOCATIONS enum reuses four
 * screen names as labels. getTrackingCodeWithType builds a group code from a PdfGroup's full name
 * and the current app mode.
 */
package de.brimenex.android.tracking;

import com.obnomex.p4p.model.PdfGroup;

import de.brimenex.android.RHPApp;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class GA_CONSTS {
    /**
     * Screen names; KIOSK, LEO_FREIZEIT, SONDERTHEMEN and PROSPEKTE of REGION_OPEN_LOCATIONS take
     * their labels from four of these, so editing one also changes that enum label.
     */
    public final static String SCREEN_VIEW_SPLASH = "Loading";
    public final static String SCREEN_VIEW_KIOSK = "Kiosk";
    public final static String SCREEN_VIEW_PROSPEKTE = "Prospekte";
    public final static String SCREEN_VIEW_SONDERTHEMEN = "Beilagen";
    public final static String SCREEN_VIEW_LEO_FREIZEIT = "LEO-Freizeit";
    public final static String SCREEN_VIEW_SEARCH = "Suche";
    public final static String SCREEN_VIEW_DOWNLOADS = "Downloads";
    public final static String SCREEN_VIEW_BOOKMARKS = "Favoriten";
    public final static String SCREEN_VIEW_PFALZ_TICKER = "Pfalz-Ticker";
    public final static String SCREEN_VIEW_THEMENAGENT = "Themenagent";
    public final static String SCREEN_VIEW_BRIMENEX_CARD = "BRIMENEX-CARD";
    public final static String SCREEN_VIEW_LOGIN = "Login";
    public final static String SCREEN_VIEW_SETTINGS = "Einstellungen";
    //user events
    public final static String EVENT_SCREEN_VIEW = "screen_view";
    //material events
    public final static String EVENT_PURCHASE = "purchase";
    /**
     * Several event values are German or differ from their constant names, e.g. EVENT_ISSUE_OPEN
     * is "ausgabe_lesen", so match tracked data by value, not by constant name.
     */
    public final static String EVENT_LOGIN = "login";
    public final static String EVENT_LOGOUT = "logout";
    public final static String EVENT_ARTICLE_VIEW = "article_view";
    public final static String EVENT_ARTICLE_END = "article_end";
    public final static String EVENT_RESORT_VIEW = "ressort_view";
    public final static String EVENT_ISSUE_OPEN = "ausgabe_lesen";
    public final static String EVENT_REGION_SELECTION = "auswahl_lokalausgabe";
    public final static String EVENT_ARTICLE_PLAY_START = "article_play_start";
    public final static String EVENT_BOOKMARK = "favorit";
    public final static String EVENT_JOIN_GROUP = "join_group";
    public final static String EVENT_DOWNLOAD = "download";
    public final static String EVENT_SHARE = "share";
    //tts
    public final static String EVENT_TTS_START = "tts_start";
    /**
     * The TTS events cover single-article and playlist playback, with separate names for start,
     * pause, stop, resume and end.
     */
    public final static String EVENT_TTS_PLAYLIST_START = "tts_playlist_start";
    public final static String EVENT_TTS_PAUSED = "tts_paused";
    public final static String EVENT_TTS_STOPPED = "tts_stopped";
    public final static String EVENT_TTS_RESUMED = "tts_resumed";
    public final static String EVENT_TTS_END = "tts_end";
    public final static String EVENT_TTS_PLAYLIST_END = "tts_playlist_end";
    public final static String EVENT_TTS_ADD_TO_PLAYLIST = "tts_add_to playlist";
    public final static String EVENT_PRINT = "print";
    public static final String EVENT_ARTICLE_PAUSED = "article_paused";
    /**
     * The menu entries below share the menu_ prefix, while settings entries use einstellungen_
     * instead.
     */
    public final static String EVENT_MENU_MAIN = "menu";

    public final static String EVENT_MENU_FREIZEIT = "menu_freizeit";
    public final static String EVENT_MENU_PROSPEKTE = "menu_prospekte";
    public final static String EVENT_MENU_SONDERTHEMEN = "menu_sonderthemen";
    public final static String EVENT_MENU_KIOSK = "menu_kiosk";
    public final static String EVENT_MENU_THEMENMONITOR = "menu_themenagent";
    public final static String EVENT_MENU_PFALZTICKER = "menu_pfalzticker";
    public final static String EVENT_MENU_BOOKMARKS = "menu_favoriten";
    public final static String EVENT_MENU_DOWNLOADS = "menu_downloads";
    public final static String EVENT_MENU_BRIMENEX_CARD = "menu_brimenex_card";
    public final static String EVENT_MENU_SETTINGS = "menu_einstellungen";
    public final static String EVENT_MENU_SETTINGS_EDITION_TYPE = "einstellungen_bev_darstellung";
    public final static String EVENT_MENU_SETTINGS_EDITION_REGION = "einstellungen_bev_lokalausgabe";
    /**
     * An edition value, distinct from the PARAM_APP_EDITION key whose string is "app_edition".
     */
    public final static String VALUE_APP_EDITION = "rhp_epaper";


    /**
     * These settings events for purchases, coupons, account, push, storage and info pages all
     * share the einstellungen_ prefix.
     */
    public final static String EVENT_MENU_SETTINGS_RESTORE_PURCHASES = "einstellungen_einkauf_wiederherstellen";
    public final static String EVENT_MENU_SETTINGS_COUPON = "einstellungen_aktivierungscode";

    public final static String EVENT_MENU_SETTINGS_MY_ACCOUNT = "einstellungen_meinkonto";
    public final static String EVENT_MENU_SETTINGS_PUSH = "einstellungen_push_benach_verwalten";
    public final static String EVENT_MENU_SETTINGS_AUTO_DELETE = "einstellungen_ausgabe_loeschen";
    public final static String EVENT_MENU_SETTINGS_SD_CARD_OPTIONS = "einstellungen_speicherort";

    public final static String EVENT_MENU_SETTINGS_FEEDBACK = "einstellungen_kontakt";
    public final static String EVENT_MENU_SETTINGS_PRIVACY = "einstellungen_datenschutz";
    public final static String EVENT_MENU_SETTINGS_ABOUT = "einstellungen_impressum";
    public final static String EVENT_MENU_SETTINGS_OPEN_LICENCE = "einstellungen_open_source_lizenz";
    public final static String EVENT_MENU_SETTINGS_TUTORIAL = "einstellungen_hilfe_tutorial";

    //push settings
    public final static String EVENT_PUSH_MAIN_ON = "push_benachrichtigung_on";
    /**
     * Each push toggle has its own on and off event name rather than one event with a state
     * parameter.
     */
    public final static String EVENT_PUSH_MAIN_OFF = "push_benachrichtigung_off";
    public final static String EVENT_PUSH_NEWS_ON = "push_eilmeldungen_on";
    public final static String EVENT_PUSH_NEWS_OFF = "push_eilmeldungen_off";
    public final static String EVENT_PUSH_NEW_ISSUE_ON = "push_neue_ausgabe_on";
    public final static String EVENT_PUSH_NEW_ISSUE_OFF = "push_neue_ausgabe_off";
    public final static String EVENT_PUSH_P4P_LIFE_ON = "push_neuigkeiten_on";
    public final static String EVENT_PUSH_P4P_LIFE_OFF = "push_neuigkeiten_off";


    /**
     * param keys for screen_view
     **/
    public final static String PARAM_SCREEN_NAME = "screen_name";
    public final static String PARAM_SCREEN_CLASS = "screen_class";

    /**
     * param keys for article_view
     * other param keys + screen_name, screen_class
     **/
    public final static String PARAM_PAPER_EDITION = "paper_edition";
    public final static String PARAM_PAPER_NUMBER = "paper_number";
    public final static String PARAM_PAPER_NAME = "paper_name";
    public final static String PARAM_PAPER_VERSION = "paper_version";
    public final static String PARAM_PAPER_STATUS = "paper_status";

    /**
     * These content keys are camelCase while most other keys are snake_case; the exact spelling is
     * the key, so it must not be normalized.
     */
    public final static String PARAM_CONTENT_TAGS = "contentTags";
    public final static String PARAM_CONTENT_GROUP = "contentGroup";
    public final static String PARAM_CONTENT_ID = "contentId";
    public final static String PARAM_PUBLISH_DATE = "publishDate";
    public final static String PARAM_CONTENT_TYPE = "contentType";
    public final static String PARAM_LOCATION = "location";

    /**
     * PARAM_LOGIN_STATUS takes VALUE_LOGIN_STATUS_SUCCESS or VALUE_LOGIN_STATUS_FAIL, defined
     * below.
     */
    public final static String PARAM_LOGIN_MESSAGE = "loginmessage";
    public final static String PARAM_LOGIN_STATUS = "login_status";

    /**
     * param keys for join_group
     **/
    public final static String PARAM_GROUP_ID = "group_id";
    public final static String PARAM_SUBJECT_NAME = "subject_name";

    /**
     * param keys for search
     **/
    public final static String PARAM_SEARCH_TERM = "search_term";

    /**
     * param keys for tts
     **/
    public final static String PARAM_TTS_TIME = "tts_article_time";
    /**
     * Despite the PARAM_ARTICLE_ names, these values carry the tts_ prefix, like PARAM_TTS_TIME.
     */
    public final static String PARAM_ARTICLE_NUMBER = "tts_article_number";
    public final static String PARAM_ARTICLE_DURATION = "tts_article_duration";

    /**
     * param keys for purchase
     **/
    public final static String PARAM_PURCHASE_CATEGORY = "item_category";
    public final static String PARAM_PURCHASE_NAME = "item_name";
    public final static String PARAM_PURCHASE_ID = "item_id";
    /**
     * Purchase category values differ by platform, SINGLE_PURCHASE for Android and SINGLE for iOS,
     * and both are kept here.
     */
    public final static String VALUE_PURCHASE_CATEGORY_ANDROID = "SINGLE_PURCHASE";
    public final static String VALUE_PURCHASE_CATEGORY_IOS = "SINGLE";

    /**
     * value for login_status
     **/
    public final static String VALUE_LOGIN_STATUS_SUCCESS = "successful";
    public final static String VALUE_LOGIN_STATUS_FAIL = "failed";

    /**
     * value for paper_version
     **/
    public final static String VALUE_PAPER_VERSION_HTML = "html";
    public final static String VALUE_PAPER_VERSION_PDF = "pdf";


    /**
     * Keys and a prefix for local edition selection; the prefix ends in an underscore, so a suffix
     * appended to it forms the full settings event name.
     */
    public final static String PARAM_REGION_OPEN_PLACE = "auswahl_menu";
    public final static String PARAM_REGION_NAME = "auswahl_lokalausgabe_name";
    public final static String EVENT_MENU_SETTINGS_REGION_CHOOSE_PREFIX = "einstellungen_bev_lokalausgabe_";
    public final static String PARAM_APP_EDITION = "app_edition";

    /**
     * Maps each place where region selection can open to a screen name; toString returns that
     * label, so KIOSK prints as "Kiosk" in string concatenation, while name() still gives "KIOSK".
     */
    public enum REGION_OPEN_LOCATIONS {
        KIOSK(SCREEN_VIEW_KIOSK),
        LEO_FREIZEIT(SCREEN_VIEW_LEO_FREIZEIT),
        SONDERTHEMEN(SCREEN_VIEW_SONDERTHEMEN),
        PROSPEKTE(SCREEN_VIEW_PROSPEKTE);

        /**
         * Set once by the constructor and never changed in this class.
         */
        private String label;

        REGION_OPEN_LOCATIONS(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Shared formatter producing year-month-day followed by 24-hour time, using German locale
     * rules.
     */
    public static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMANY);


    /**
     * Appends "-HTML" or "-PDF" to the group's full name according to the app mode read at call
     * time, so "Abc" in HTML mode gives "Abc-HTML". A null group or null full name gives an empty
     * string.
     */
    public static String getTrackingCodeWithType(PdfGroup group) {

        if (group != null && group.getFullName() != null) {
            String pdfGroupName = group.getFullName();
            boolean htmlMode = RHPApp.get().isSelectedAppModeHtml();
            return pdfGroupName + (htmlMode ? "-HTML" : "-PDF");
        } else {
            return "";
        }

    }
}
