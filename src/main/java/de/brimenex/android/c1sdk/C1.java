/*
 * Wraps a tracking connector behind a process-wide singleton. init creates the instance and stores
 * connector settings derived from the API URL, then c1ConnectorInit builds the connector from
 * those settings and registers the device. Tracking calls first check vendor consent through CMP,
 * then build arrays of key-value events from fixed constants, the stored origin and caller data,
 * and hand them to the connector asynchronously. Callbacks discard their results and most
 * exceptions are caught and ignored, so callers get no outcome. The order init, then
 * c1ConnectorInit, then tracking is required, because each step reads state the previous one sets.
 */
package de.brimenex.android.c1sdk;

import android.content.Context;

import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorFlushEventsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorTrackingIdResponse;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.obnomex.p4p.App;

import de.brimenex.android.cmp.CMP;

import java.util.ArrayList;

public class C1 {
    /**
     * Content categories; idForDocType and stringForDocType map each one to a tracking id and a
     * German label, and Default falls to the download entries.
     */
    public enum C1DocType {
        Default,
        Article,
        Ad,
        Supplement,
        Ressort,
        News,
        Settings,
        Search,
        Video,
        Gallery
    }

    public static final String PRECONDITION_IP = "0.0.0.0";

    public static final String REGISTER_APP_ID = "NEWSPAPER-App";
    public static final String INIT_SERVICE_ID = "news_app-hybrid";
    public static final String TRACK_SERVICE_ID = "news_app-hybrid";
    public static final String TRACK_URL = "http://service.newspaper.example/leserwerden/app/";
    public static final String TRACK_STORE_ID = "NEWS";
    public static final String TRACK_CMS_ID = "91-12345678";
    public static final String TRACK_SEITE = "Hybrid-App";
    public static final String TRACK_ACTION = "pageview";
    public static final String TRACK_ACTION_APP_START = "app_start";
    public static final String TRACK_ACTION_APP_STOP = "app_stop";

    public static final String TRACK_ACTION_APP_FG = "app_foreground";
    public static final String TRACK_ACTION_APP_BG = "app_background";

    public static final String TRACK_ACTION_APP_START_CONTENT_ID = "NA_Initiale splash_screen";
    public static final String TRACK_ORIGIN = "app";

    /**
     * Null until init runs; each call to init replaces it, and any earlier connector goes with it.
     */
    private static C1 instance;

    private AppEntity appEntity;

    /**
     * Set by c1ConnectorInit; stays null if that method was never called or if construction threw,
     * which the lifecycle hooks check for.
     */
    private C1Connector connector;

    private C1() {
        appEntity = new AppEntity();
    }

    /**
     * Returns null before init, so callers must run init first.
     */
    public static C1 get() {
        return instance;
    }

    /**
     * Maps a doc type to the id sent in the DOC_TYPE event field; for example, Ressort yields
     * section, while Default reaches the default branch and yields download.
     */
    public static String idForDocType(C1DocType type) {
        switch (type) {
            case Article:
                return "article";
            case Ad:
                return "ads";
            case Supplement:
                return "ad_folder";
            case Ressort:
                return "section";
            case News:
                return "pfalzticker";
            case Settings:
                return "service";
            case Search:
                return "search";
            case Video:
                return "video";
            case Gallery:
                return "gallery";
            default:
                return "download";
        }
    }

    public static void init(App app, String apiURL, String clientKey, String key) {
        // The instance is created before the try, so even if building the settings throws, get
        // returns an object whose AppEntity holds no settings.
        instance = new C1();

        try {
            C1ConnectorSettings settings = new C1ConnectorSettings();
            settings.setApiBaseUrl(apiURL);
            settings.setCipBaseUrl(apiURL.replace("api", "cip"));
            settings.setStoreId(TRACK_STORE_ID);
            settings.setOrigin(TRACK_ORIGIN);
            settings.setClientKey(clientKey);
            settings.setClientSecret(key);
            settings.setAppId("example.newspaper.android");
            settings.setEnableNetworkSecurityHeader(true);
            settings.setEnableApiOutput(true); // outputs api responses
            settings.getC1LogSettings().setEnabled(false); // C1 sdk log output

            // The settings reach the connector only later, when c1ConnectorInit reads them back
            // from the AppEntity.
            instance.getAppEntity().setPreconditionModel(settings);

        } catch (Throwable t) {

        }
    }

    /**
     * Human-readable German label for a doc type, parallel to idForDocType; Default also falls
     * through, here to Download.
     */
    public static String stringForDocType(C1DocType type) {
        switch (type) {
            case Article:
                return "Artikel";
            case Ad:
                return "Anzeigen";
            case Supplement:
                return "Prospekte";
            case Ressort:
                return "Ressort";
            case News:
                return "Pfalzticker";
            case Settings:
                return "Service";
            case Search:
                return "Suche";
            case Video:
                return "Video";
            case Gallery:
                return "Bildergalerie";
            default:
                return "Download";
        }
    }

    public void c1ConnectorInit(Context context) {

        try {
            // Needs the settings stored by init; any exception here is swallowed, and if
            // construction failed, connector stays null and the registration call below throws,
            // which is also swallowed.
            this.connector = new C1Connector(context, appEntity.getC1ConnectorSettings());
            connector.enableNetworkSecurityHeader(appEntity.isNetworkSecurityEnabled());
        } catch (Exception ex) {

        }

        try {
            // Registers the device under the app id asynchronously; the callbacks only cast the
            // success response and then discard it, so the outcome is not kept.
            this.connector.registerDeviceForService(REGISTER_APP_ID, new WebServiceCallback() {
                @Override
                public void onSuccess(ApiResponseStatus status, Object response) {
                    C1ConnectorTrackingIdResponse deviceRegResponse
                            = (C1ConnectorTrackingIdResponse) response;
                }

                @Override
                public void onFailure(Exception e) {

                }

                @Override
                public void onCancel() {

                }
            });
        } catch (Exception ex) {

        }
    }

    public void c1ConnectorOnDestroy() {
        // Like the two hooks below, returns early while connector is null, which holds before
        // c1ConnectorInit has run or after its construction failed.
        if (connector == null) {
            return;
        }
        this.connector.onResume();
    }

    public void c1ConnectorOnPause() {
        if (connector == null) {
            return;
        }
        this.connector.onResume();
    }

    public void c1ConnectorOnResume() {
        if (connector == null) {
            return;
        }
        this.connector.onResume();
    }

    public C1Connector connector() {
        return this.connector;
    }

    public AppEntity getAppEntity() {
        return this.appEntity;
    }

    /**
     * Builds the app-start event set; content id, doc type and channel all carry the splash-screen
     * constant rather than values passed by the caller.
     */
    protected TrackEntity.Event[] getAppStartTrackEvents() {
        return new TrackEntity.Event[]{
                TrackEntity.Event.URL.initValue(C1.TRACK_URL),
                TrackEntity.Event.REFERRER.initValue(""),
                TrackEntity.Event.ACTION.initValue(TRACK_ACTION_APP_START),
                TrackEntity.Event.ORIGIN.initValue(appEntity.getC1ConnectorSettings().getOrigin()),
                TrackEntity.Event.CMS_ID.initValue(TRACK_CMS_ID),
                TrackEntity.Event.SITE.initValue(C1.TRACK_SEITE),
                TrackEntity.Event.CONTENT_ID.initValue(TRACK_ACTION_APP_START_CONTENT_ID),
                TrackEntity.Event.DOC_TYPE.initValue(TRACK_ACTION_APP_START_CONTENT_ID),
                TrackEntity.Event.CHANNEL.initValue(TRACK_ACTION_APP_START_CONTENT_ID),

        };
    }

    /**
     * Builds the pageview event set for the short trackEvent overload; idForDocType converts the
     * doc type, and the origin is read from the stored settings, so init must have succeeded.
     */
    protected TrackEntity.Event[] getTrackEvents(String contentId, C1DocType docType, String channel, String cmsId) {
        return new TrackEntity.Event[]{
                TrackEntity.Event.URL.initValue(C1.TRACK_URL),
                TrackEntity.Event.REFERRER.initValue(""),
                TrackEntity.Event.ACTION.initValue(TRACK_ACTION),
                TrackEntity.Event.ORIGIN.initValue(appEntity.getC1ConnectorSettings().getOrigin()),
                TrackEntity.Event.CONTENT_ID.initValue(contentId),
                TrackEntity.Event.CMS_ID.initValue(cmsId),
                TrackEntity.Event.DOC_TYPE.initValue(idForDocType(docType)),
                TrackEntity.Event.CHANNEL.initValue(channel),
                TrackEntity.Event.SITE.initValue(C1.TRACK_SEITE),

        };
    }

    /**
     * Returns an empty string on any failure, including a connector that was never created.
     */
    public String getTrackingIdForFeedback() {
        try {
            return connector.getTrackingId();
        } catch (Throwable t) {
            return "";
        }
    }

    public void trackAppStart() {
        if (!CMP.get().hasVendorConsent("5e7177ed69966540e4554f03")) {
            return;
        }
    }

    public void trackEvent(String contentId, C1DocType docType, String channel) {

        // Tracking depends on the consent manager reporting consent for one fixed vendor id;
        // without that consent nothing is sent.
        if (!CMP.get().hasVendorConsent("5e7177ed69966540e4554f03")) {
            return;
        }

        try {

            // Uses the fixed CMS id constant; a null connector throws NullPointerException here,
            // and the catch swallows it.
            connector.trackEvent(C1.TRACK_SERVICE_ID, getTrackEvents(contentId, docType, channel, C1.TRACK_CMS_ID), new WebServiceCallback() {
                @Override
                public void onSuccess(ApiResponseStatus status, Object response) {

                    C1ConnectorFlushEventsResponse trackEventResponse
                            = (C1ConnectorFlushEventsResponse) response;
                }

                @Override
                public void onFailure(Exception e) {

                }

                @Override
                public void onCancel() {

                }
            });
        } catch (Exception ex) {

        }

    }

    /**
     * Long overload: it applies the same consent check, but it also normalizes the CMS id and adds
     * optional entitlement, heading and kicker fields.
     */
    public void trackEvent(String contentId, C1DocType docType, String channel, Boolean hasAbo, String heading, String kicker, String cmsId) {

        if (!CMP.get().hasVendorConsent("5e7177ed69966540e4554f03")) {
            return;
        }
        try {

            // A null cmsId falls back to the constant, which has no underscores or dots and so
            // passes the steps below unchanged.
            if (cmsId == null) {
                cmsId = TRACK_CMS_ID;
            }

            // Strips the 8-character article_ prefix, so article_12_3.4 becomes 12_3.4.
            if (cmsId.startsWith("article_")) {
                cmsId = cmsId.substring(8);
            }

            // Ids with a page_ prefix keep their form; in all others, underscores and dots become
            // hyphens, so 12_3.4 becomes 12-3-4, while article_page_x ends up as page_x.
            if (!cmsId.startsWith("page_")) {
                cmsId = cmsId.replace('_', '-').replace('.', '-');
            }

            connector.trackEvent(C1.TRACK_SERVICE_ID, getTrackEvents(contentId, docType, channel, hasAbo, heading, kicker, cmsId), new WebServiceCallback() {
                @Override
                public void onSuccess(ApiResponseStatus status, Object response) {

                    C1ConnectorFlushEventsResponse trackEventResponse
                            = (C1ConnectorFlushEventsResponse) response;
                }

                @Override
                public void onFailure(Exception e) {

                }

                @Override
                public void onCancel() {

                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Starts with the same nine fields as the four-argument overload and appends each optional
     * field only when its argument is non-null, so the array holds between 9 and 12 events.
     */
    protected TrackEntity.Event[] getTrackEvents(String contentId, C1DocType docType, String channel, Boolean hasAbo, String heading, String kicker, String cmsId) {
        ArrayList<TrackEntity.Event> list = new ArrayList<TrackEntity.Event>();
        list.add(TrackEntity.Event.URL.initValue(C1.TRACK_URL));
        list.add(TrackEntity.Event.REFERRER.initValue(""));
        list.add(TrackEntity.Event.ACTION.initValue(TRACK_ACTION));
        list.add(TrackEntity.Event.ORIGIN.initValue(appEntity.getC1ConnectorSettings().getOrigin()));
        list.add(TrackEntity.Event.CONTENT_ID.initValue(contentId));
        list.add(TrackEntity.Event.CMS_ID.initValue(cmsId));
        list.add(TrackEntity.Event.DOC_TYPE.initValue(idForDocType(docType)));
        list.add(TrackEntity.Event.CHANNEL.initValue(channel));
        list.add(TrackEntity.Event.SITE.initValue(C1.TRACK_SEITE));

        if (hasAbo != null) {
            // True maps to free and false to paid.
            list.add(TrackEntity.Event.ENTITLEMENT.initValue(hasAbo ? "free" : "paid"));
        }

        if (heading != null) {
            list.add(TrackEntity.Event.HEADING.initValue(heading));
        }

        if (kicker != null) {
            list.add(TrackEntity.Event.KICKER.initValue(kicker));
        }

        return list.toArray(new TrackEntity.Event[list.size()]);
    }

    public void setTrackingEnabled(boolean enabled) {
    }
}
