/*
 * Checks a subscription against the C1 connector. performCheck validates the stored cresid as a
 * service session, then SessionCheckCallback requests the user's entitlements through
 * EntitlementsCallback. Both callbacks write the result into mCheckStatus and set mCheckDone,
 * which performCheck polls before it returns. Access needs the access entitlement and the absence
 * of the no-access entitlement. State is written by serialize in format 3, deserialize reads
 * formats 1 to 3, and the cresid and service id also feed the WebView cookies.
 */
package de.brimenex.android.c1sdk;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.prirovan.connector.sdk.datamodel.Entitlement;
import com.prirovan.connector.sdk.datamodel.Session;
import com.prirovan.connector.sdk.datamodel.User;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetEntitlementsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.C1ConnectorWebServiceException;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;

import de.brimenex.android.Consts;
import de.brimenex.android.GA;
import de.brimenex.android.R;
import de.brimenex.android.RHPApp;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ExternalAbo that stores and checks the subscription state via the C1Connector SDK.
 */
public class RHPExternalAboC1 extends ExternalAbo {

    public static final String TAG = "RHPExternalAboC1";
    public static final boolean DBG = false;

    /**
     * Serves both as the single product granted per document and as the product name reported to
     * P4P.
     */
    public static final String ABO_INFO_STR = "RHP_SSO_Abo";

    // cookie-domain
    public static final String HOST_RHP = "publisher.example";

    protected int mSerializeVer;
    protected String mLastSessionResponse;
    protected String mLastEntitlementsResponse;
    /**
     * Entitlement ids from the last successful check or from restored state; every access decision
     * reads this set.
     */
    protected HashSet<String> mEntitlements;

    protected String mCRESID;
    protected String mServiceId;
    /**
     * Volatile because callbacks write it while performCheck's polling thread reads it.
     */
    protected volatile EXT_ABO_STATUS mCheckStatus;
    protected String mCurrSessionResponse;
    protected String mCurrEntitlementsResponse;
    /**
     * Handshake between the callbacks and the polling loop in performCheck: set false before the
     * request, true once a callback has stored a final status.
     */
    protected AtomicBoolean mCheckDone = new AtomicBoolean(false);

    protected String mUserNameFirst;
    protected String mUserNameLast;
    protected String mUserLoginAlias;

    protected C1ExternalAboException mLastC1Exception;

    protected static final String[] DOC_ACCESS_PRODUCTS = new String[]{ABO_INFO_STR};

    public RHPExternalAboC1() {
        super(1, false);

        try {
            // mSerializeVer has no initializer, so it is nonzero only if set during super(...).
            // Format 1 stored the raw entitlements JSON instead of the id set, so the set is
            // rebuilt here.
            if (mSerializeVer == 1) {

                // generate mEntitlements from the stored entitlements response
                HashSet<String> ent = null;
                try {
                    HashSet<String> parsed = new HashSet<String>();
                    JSONObject cur = new JSONObject(mLastEntitlementsResponse);
                    cur = cur.getJSONObject("data");
                    final JSONArray arr = cur.getJSONArray("entitlements");
                    String tmp;
                    for (int i = 0; i < arr.length(); ++i) {
                        // Reads data.entitlements[i].entitlement_id and skips missing or empty
                        // ids, e.g. ids "a", "" and "a" give the set {a}.
                        tmp = arr.getJSONObject(i).optString("entitlement_id", null);
                        if (tmp != null && tmp.length() > 0) {
                            parsed.add(tmp);
                        }
                    }
                    ent = parsed;
                } catch (Throwable err) {
                }
                // If parsing fails anywhere, ent is still null and mEntitlements is set to null.
                mEntitlements = ent;
            }
        } catch (Throwable err) {
            // remove external-abo so we can start over
            remove();
        }
    }

    public RHPExternalAboC1(String cresid, String serviceId) {
        // Takes the cresid and service id directly instead of restoring them. performCheck returns
        // FAILED_TO_CHECK without a network call if cresid is null or empty.
        super(1, true);
        mCRESID = cresid;
        mServiceId = serviceId;
    }

    @Override
    public long getCheckIntervalMillis() {
        // Computed in int arithmetic as 21,600,000 ms, well inside int range, then widened to
        // long.
        return 6 /*h*/* 60 /*min*/* 60 /*s*/ * 1000; // 6h
    }

    @Override
    public long getMaxFailedCheckIntervalMillis() {
        // 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, still below the int maximum of about 2.1
        // billion.
        return 2 /*d*/* 24 /*h*/* 60 /*min*/* 60 /*s*/ * 1000; // 2d
    }

    @Override
    protected String getExternalAboUid() {
        return null;
    }

    @Override
    protected Date getExpireDate() {
        return null; // none
    }

    @Override
    public boolean hasDocAccess(PdfDocument doc) {
        // The document is ignored: every document is accessible exactly when the entitlement set
        // grants access.
        return hasEntitlementAccess();
    }

    public boolean hasValidAboAccess() {
        return hasEntitlementAccess();
    }

    @Override
    public String[] getDocAccessProducts(PdfDocument doc) {
        // Returns the shared DOC_ACCESS_PRODUCTS array when access is granted, otherwise a new
        // empty array.
        String[] prods = hasDocAccess(doc) ? DOC_ACCESS_PRODUCTS : new String[]{};
        return prods;
    }

    public String getUserNameFirst() {
        // The name getters map null to an empty string, so callers never receive null.
        return mUserNameFirst == null ? "" : mUserNameFirst;
    }

    public String getUserNameLast() {
        return mUserNameLast == null ? "" : mUserNameLast;
    }

    public String getUserLoginAlias() {
        return mUserLoginAlias == null ? "" : mUserLoginAlias;
    }

    public Set<PdfGroup> getGroupsWithAccess() {
        // null means the abo is invalid. An empty set means valid but without entitlement access.
        // With access, every group of the current PDF places is returned.
        if (!isValid()) {
            return null;
        }
        final boolean hasEntAccess = hasEntitlementAccess();
        final HashSet<PdfGroup> exAccessGroups = new HashSet<PdfGroup>();
        if (hasEntAccess) {
            exAccessGroups.addAll(App.get().getState().getPdfPlaces().getGroups());
        }
        return exAccessGroups;
    }

    private boolean hasEntitlementAccess() {
        // Both conditions must hold: {access} grants, {access, no-access} denies, and an empty set
        // denies.
        return mEntitlements.contains(Consts.get.C1_ENTITLEMENT_ACCESS) && !mEntitlements.contains(Consts.get.C1_ENTITLEMENT_NO_ACCESS);
    }

    /**
     * Sets the session cookies (cresid and service cresid) for the WebView.
     */
    public void setupLoginCookies(Context context) {
        // The cresid and the service id go into two separately named cookies for the same host.
        final String cookieCresid = "cresid=" + mCRESID;
        final String cookieService = "cresid_rhp_app-hybrid=" + mServiceId;
        CookieManager.getInstance().setCookie(HOST_RHP, cookieCresid);
        CookieManager.getInstance().setCookie(HOST_RHP, cookieService);
        // explicit sync to cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // API 22 and later persist cookies with flush. Older releases need
            // CookieSyncManager.sync instead.
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.createInstance(context).sync();
        }
    }

    public void fullLogout(Context context) {
        // remove all WebView cookies
        try {
            // Both branches clear every WebView cookie, not only the two set by setupLoginCookies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                // Before API 22, removal runs between startSync and stopSync, followed by an
                // explicit sync.
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        } catch (Throwable err) {
        }

        // Runs even when cookie removal threw, because that failure is swallowed above.
        logout();

        // The logout event is tracked with login_status "successful" and an empty login message.
        HashMap<String, String> attrs = new HashMap<>();
        attrs.put("login_status", "successful");
        attrs.put("loginmessage", "");
        GA.trackEvent("logout", attrs);
    }

    public HashSet<String> getEntitlements() {
        // Returns a new set, so callers cannot change the abo's own entitlements through it.
        return new HashSet<>(mEntitlements);
    }


    public C1ExternalAboException getLastC1Exception() {
        return mLastC1Exception;
    }

    // maps the description of a C1 web service error to an error code and message
    public static class C1ExternalAboException {

        /**
         * The error code and message are derived once in the constructor and kept in these fields.
         */
        C1ConnectorWebServiceException exception;
        String code, message;

        public C1ExternalAboException(C1ConnectorWebServiceException exception) {
            this.exception = exception;

            fetchErrorMessage();
        }

        public void fetchErrorMessage() {
            // "-1" with the session template is the result for a null exception, an empty error
            // list or an unmatched description.
            String errorCode = "-1";

            String template = RHPApp.get().getApplicationContext().getString(R.string.c1_error_code_service_session_body);

            if (this.exception != null) {
                if (this.exception.getErrors() != null && this.exception.getErrors().length > 0) {

                    // Only the first error's description is examined. A null description becomes
                    // "" and ends with code -1.
                    String errorDesc = (this.exception.getErrors()[0].getDescription() != null) ? this.exception.getErrors()[0].getDescription() : "";

                    // The first substring match wins, so "invalid session id" (01) must stay ahead
                    // of the broader "invalid session" (05). Codes 01 to 05 use the session
                    // template and 06 to 11 the entitlements template.
                    if (errorDesc.contains("invalid session id")) {
                        template = RHPApp.get().getApplicationContext().getString(R.string.c1_error_code_service_session_body);
                        errorCode = "01";
                    } else if (errorDesc.contains("Content-Type header should be")) {
                        template = RHPApp.get().getApplicationContext().getString(R.string.c1_error_code_service_session_body);
                        errorCode = "02";
                    } else if (errorDesc.contains("Not valid JSON")) {
                        template = RHPApp.get().getApplicationContext().getString(R.string.c1_error_code_service_session_body);
                        errorCode = "03";
                    } else if (errorDesc.contains("Did not find session with id")) {
                        template = RHPApp.get().getApplicationContext().getString(R.string.c1_error_code_service_session_body);
                        errorCode = "04";
                    } else if (errorDesc.contains("invalid session")) {
                        template = RHPApp.get().getApplicationContext().getString(R.string.c1_error_code_service_session_body);
                        errorCode = "05";
                    } else if (errorDesc.contains("must be set but not both or neither")) {
                        template = RHPApp.get().getApplicationContext().getString(R.string.c1_error_code_entitlements_body);
                        errorCode = "06";
                    } else if (errorDesc.contains("empty user id")) {
                        template = RHPApp.get().getApplicationContext().getString(R.string.c1_error_code_entitlements_body);
                        errorCode = "07";
                    } else if (errorDesc.contains("can't set both")) {
                        template = RHPApp.get().getApplicationContext().getString(R.string.c1_error_code_entitlements_body);
                        errorCode = "08";
                    } else if (errorDesc.contains("must set either")) {
                        template = RHPApp.get().getApplicationContext().getString(R.string.c1_error_code_entitlements_body);
                        errorCode = "09";
                    } else if (errorDesc.contains("Did not find user with id")) {
                        template = RHPApp.get().getApplicationContext().getString(R.string.c1_error_code_entitlements_body);
                        errorCode = "10";
                    } else if (errorDesc.contains("must have key")) {
                        template = RHPApp.get().getApplicationContext().getString(R.string.c1_error_code_entitlements_body);
                        errorCode = "11";
                    }

                }
            }

            // The code is the only format argument: an "invalid session" description formats the
            // session template with "05".
            this.message = String.format(template, errorCode);
            this.code = errorCode;

        }

        public String getErrorCode() {
            return this.code;
        }

        public String getErrorMessage() {
            return this.message;
        }

        public String getErrorTitle() {
            // The title does not depend on the error code; only the message body varies.
            return RHPApp.get().getApplicationContext().getString(R.string.c1_error_code_title);
        }
    }


    @Override
    protected ExternalAbo.EXT_ABO_STATUS performCheck() {
        final String c1Url = Consts.get.C1_URL;

        // Without a cresid there is no session to validate, so no request is started.
        if (mCRESID == null || mCRESID.length() == 0) {
            return EXT_ABO_STATUS.FAILED_TO_CHECK;
        }

        // Reset before the request starts, because the callbacks may run on another thread and set
        // it true as soon as they finish.
        mCheckDone.set(false);

        mCurrSessionResponse = null;
        mCurrEntitlementsResponse = null;

        // The status defaults to failure until a callback stores a final result.
        mCheckStatus = EXT_ABO_STATUS.FAILED_TO_CHECK;
        try {
            // The cresid must be registered on the connector before validateServiceSession, which
            // is only given a fixed service name and the callback.
            C1.get().connector().setSessionServiceId(mCRESID);
            C1.get().connector().validateServiceSession("rhp_app-hybrid", new SessionCheckCallback(this));

        } catch (Throwable e) {
            // Starting the request failed, so no callback will arrive; return immediately instead
            // of entering the wait loop.
            return EXT_ABO_STATUS.FAILED_TO_CHECK;
        }

        // wait until the callbacks have finished the check
        while (!mCheckDone.get()) {
            try {
                // Polls every 300 ms. An interrupt is swallowed and waiting continues until a
                // callback sets mCheckDone.
                Thread.sleep(300);
            } catch (Throwable err) {
            }
        }

        // report access status to P4P
        if (mCheckStatus == EXT_ABO_STATUS.VALID) {
            // Only a VALID result is reported. Every group id of the PDF places is sent together
            // with the entitlement access flag, e.g. groups with ids 4 and 7 give {4, 7}.
            List<PdfGroup> groups = App.get().getState().getPdfPlaces().getGroups();
            int[] groupIds = new int[groups.size()];
            int cnt = 0;
            for (PdfGroup g : groups) {
                groupIds[cnt++] = g.getGroupId();
            }
            reportAboStatusToP4P(groupIds, ABO_INFO_STR, hasEntitlementAccess());
        }

        return mCheckStatus;
    }


    /**
     * Validates the service session and then requests the entitlements of the session's user.
     */
    static class SessionCheckCallback implements WebServiceCallback {

        /**
         * The abo whose status fields this callback and its chained EntitlementsCallback fill in.
         */
        final RHPExternalAboC1 abo;

        SessionCheckCallback(RHPExternalAboC1 abo) {
            this.abo = abo;
        }

        @Override
        public void onSuccess(final ApiResponseStatus status, final Object r) {

            C1ConnectorSessionResponse session = (C1ConnectorSessionResponse) r;

            try {
                String result = status.toString();

                // A non-OK status fails the check and keeps the status text as the last error
                // message.
                if (!"OK".equalsIgnoreCase(result)) {
                    abo.mCheckStatus = EXT_ABO_STATUS.FAILED_TO_CHECK;
                    abo.mCheckDone.set(true);
                    abo.mLastCheckErrorMessage = result;
                    return;
                }
                // If getSession returns null here, the resulting exception is caught below and the
                // check ends as FAILED_TO_CHECK.
                abo.mLastSessionResponse = session.getSession().toString();

                Session s = session.getSession();
                // A missing session, user or user id means INVALID rather than FAILED_TO_CHECK,
                // since the service did answer.
                if (s == null) {
                    abo.mCheckStatus = EXT_ABO_STATUS.INVALID;
                    abo.mCheckDone.set(true);
                    return;
                } else {
                    User user = s.getUser();

                    if (user == null) {
                        abo.mCheckStatus = EXT_ABO_STATUS.INVALID;
                        abo.mCheckDone.set(true);
                        return;
                    } else {
                        String userId = user.getId();
                        if (userId == null) {
                            abo.mCheckStatus = EXT_ABO_STATUS.INVALID;
                            abo.mCheckDone.set(true);
                            return;
                        } else {
                            // The user id must be set on the connector's user model first, because
                            // getEntitlementsForUser below is called without an id.
                            C1.get().connector().getUserModel().setUserId(userId);

                            // Masterdata is optional. When absent, the name fields keep their
                            // previous values.
                            if (s.getMasterdata() != null) {
                                abo.mUserNameFirst = s.getMasterdata().getFirst_name();
                                abo.mUserNameLast = s.getMasterdata().getLast_name();
                            }
                            abo.mUserLoginAlias = user.getLogin_alias();

                            // mCheckDone is not set on this path. The chained EntitlementsCallback
                            // finishes the check.
                            C1.get().connector().getEntitlementsForUser(new EntitlementsCallback(this));
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions while reading the session or starting the entitlement request end the
                // check as FAILED_TO_CHECK.
                abo.mCheckStatus = EXT_ABO_STATUS.FAILED_TO_CHECK;
                abo.mCheckDone.set(true);
            }
        }

        @Override
        public void onCancel() {
            abo.mCheckStatus = EXT_ABO_STATUS.FAILED_TO_CHECK;
            abo.mCheckDone.set(true);
        }

        @Override
        public void onFailure(Exception e) {

            if (e != null) {
                String message = (e.getMessage() != null) ? e.getMessage() : "";

                // Only a time-deviation failure gets a localized error message. Other messages
                // leave mLastCheckErrorMessage unchanged.
                if (message.contains("Too big time deviation")) {
                    abo.mLastCheckErrorMessage = RHPApp.get().getApplicationContext().getResources().getString(R.string.c1ExternalAboErrorTimeDeviationMessage);
                }
            }

            // Exceptions that are not C1 web service exceptions are wrapped as null, which yields
            // code -1.
            abo.mLastC1Exception = new C1ExternalAboException((e instanceof C1ConnectorWebServiceException) ? (C1ConnectorWebServiceException) e : null);
            abo.mCheckStatus = EXT_ABO_STATUS.FAILED_TO_CHECK;
            abo.mCheckDone.set(true);
        }
    }


    /**
     * Stores the user's entitlements and finishes the check.
     */
    private static class EntitlementsCallback implements WebServiceCallback {

        /**
         * The abo is reached through the session callback that started this request.
         */
        final SessionCheckCallback owner;

        EntitlementsCallback(SessionCheckCallback owner) {
            this.owner = owner;
        }

        public void onSuccess(ApiResponseStatus status, final Object r) {

            C1ConnectorGetEntitlementsResponse grants = (C1ConnectorGetEntitlementsResponse) r;

            try {
                String result = status.toString();
                // Same handling as the session step: a non-OK status fails the check and keeps the
                // status text.
                if (!"OK".equalsIgnoreCase(result)) {
                    owner.abo.mCheckStatus = EXT_ABO_STATUS.FAILED_TO_CHECK;
                    owner.abo.mCheckDone.set(true);
                    owner.abo.mLastCheckErrorMessage = result;
                    return;
                } else if (grants != null && grants.getEntitlements() != null) {
                    owner.abo.mEntitlements = collectEntitlements(owner.abo, grants);
                    owner.abo.mCheckStatus = EXT_ABO_STATUS.VALID;
                    owner.abo.mCheckDone.set(true);
                } else {
                    // A missing response or missing array means INVALID, and the previous
                    // entitlements stay unchanged.
                    owner.abo.mCheckStatus = EXT_ABO_STATUS.INVALID;
                    owner.abo.mCheckDone.set(true);
                }
            } catch (Exception e) {
                owner.abo.mCheckStatus = EXT_ABO_STATUS.FAILED_TO_CHECK;
                owner.abo.mCheckDone.set(true);
            }
        }

        public void onCancel() {
            owner.abo.mCheckStatus = EXT_ABO_STATUS.FAILED_TO_CHECK;
            owner.abo.mCheckDone.set(true);
        }

        public void onFailure(final Exception e) {
            owner.abo.mLastC1Exception = new C1ExternalAboException((e instanceof C1ConnectorWebServiceException) ? (C1ConnectorWebServiceException) e : null);

            owner.abo.mCheckStatus = EXT_ABO_STATUS.FAILED_TO_CHECK;
            owner.abo.mCheckDone.set(true);
        }
    }

    /**
     * Keeps each non-empty entitlement id and merges duplicates. Returns null if the array is null
     * or reading it fails.
     */
    static HashSet collectEntitlements(RHPExternalAboC1 abo, C1ConnectorGetEntitlementsResponse grants) {
        try {
            HashSet<String> entitlements = new HashSet<String>();
            final Entitlement[] arr = grants.getEntitlements();
            if (arr != null) {
                for (int i = 0; i < arr.length; ++i) {
                    String cur = arr[i].getEntitlement_id();
                    if (cur != null && cur.length() > 0) {
                        entitlements.add(cur);
                    }
                }
                return entitlements;
            }
        } catch (Throwable err) {
        }
        return null;
    }

    @Override
    protected boolean deserialize(DataInput s) throws IOException {
        // The leading version selects the layout. Format 1 keeps the entitlements JSON for the
        // no-arg constructor to parse. Format 2 replaces it with a counted id list. Format 3 then
        // appends first name, last name and alias.
        mSerializeVer = s.readInt();
        if (mSerializeVer == 1) {
            mServiceId = s.readUTF();
            mCRESID = s.readUTF();
            mLastSessionResponse = s.readUTF();
            mLastEntitlementsResponse = s.readUTF();
        } else if (mSerializeVer == 2) {
            mServiceId = s.readUTF();
            mCRESID = s.readUTF();
            mLastSessionResponse = s.readUTF();
            int cnt = s.readInt();
            // A count of zero or less gives an empty set rather than null.
            if (cnt <= 0) {
                mEntitlements = new HashSet<>();
            } else {
                mEntitlements = new HashSet<>();
                for (int i = 0; i < cnt; ++i) {
                    mEntitlements.add(s.readUTF());
                }
            }
        } else if (mSerializeVer == 3) {
            mServiceId = s.readUTF();
            mCRESID = s.readUTF();
            mLastSessionResponse = s.readUTF();
            final int cnt = s.readInt();
            if (cnt <= 0) {
                mEntitlements = new HashSet();
            } else {
                mEntitlements = new HashSet();
                for (int i = 0; i < cnt; ++i) {
                    mEntitlements.add(s.readUTF());
                }
            }

            // Format 3 only: the name fields follow the entitlement list in the same order
            // serialize writes them.
            mUserNameFirst = s.readUTF();
            mUserNameLast = s.readUTF();
            mUserLoginAlias = s.readUTF();
        }

        // Unknown versions read nothing more but still return true.
        return true;
    }

    @Override
    protected boolean serialize(DataOutput s) throws IOException {
        // Always writes format 3, so each save moves older data to the newest layout. The field
        // order must match the version 3 branch of deserialize.
        s.writeInt(3);
        s.writeUTF(mServiceId);
        s.writeUTF(mCRESID);
        s.writeUTF(mLastSessionResponse);
        // A null set is written as count 0, which reads back as an empty set.
        if (mEntitlements == null) {
            s.writeInt(0);
        } else {
            s.writeInt(mEntitlements.size());
            for (String cur : mEntitlements) {
                s.writeUTF(cur);
            }
        }

        s.writeUTF(mUserNameFirst);
        s.writeUTF(mUserNameLast);
        // A null alias is stored as "", so after a reload getUserLoginAlias returns "" in that
        // case as well.
        s.writeUTF(mUserLoginAlias == null ? "" : mUserLoginAlias);
        return true;
    }

}
