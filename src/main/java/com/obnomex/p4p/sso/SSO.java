/*
 * Single sign-on client configured from the app's "SSO" settings: it builds the login page URL,
 * logs in against an endpoint, logs out, and recognises the URL a web login reaches on success.
 * Results are kept in Settings as app id, SSO id and token, and state changes are announced with
 * an "evSsoStateChanged" event. Network calls, and the storing after a web login, run on the app
 * task executor. The methods that start them return before the state changes. isLoggedIn only
 * checks whether an SSO id is stored.
 */
package com.obnomex.p4p.sso;

import android.net.Uri;
import android.webkit.WebView;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSO {
    public static final String TAG = SSO.class.getSimpleName();
    public static final String SSOID_PARAM_NAME = "p4pssoId";
    /**
     * Placeholders that logout replaces inside the configured logout suffix, giving "{p4pssoId}"
     * and "{udid}".
     */
    public static final String LOGOUT_URL_SSOID_PARAM_NAME = '{'+SSOID_PARAM_NAME+'}';
    public static final String LOGOUT_URL_UDID_PARAM_NAME = "{udid}";


    protected final String mBaseUrl;
    protected final String mSuffixLogin;
    protected final String mSuffixLogout;
    protected final String mSuffixRegister;
    protected final String mSuffixLostPassword;
    protected final String mLoginEndpoint;

    /**
     * Throws when the base URL, login suffix or logout suffix is missing; the register,
     * lost-password and login endpoint settings are optional and may stay null.
     */
    public SSO(AppState paramState) throws Exception{
        String paramsJson = paramState.getMainJSON().getAppSettings().getSetting("SSO","baseUrl",null);
        mBaseUrl = paramsJson;

        paramsJson = paramState.getMainJSON().getAppSettings().getSetting("SSO","login",null);
        mSuffixLogin = paramsJson;

        paramsJson = paramState.getMainJSON().getAppSettings().getSetting("SSO","logout",null);
        mSuffixLogout = paramsJson;

        if(mBaseUrl==null||mSuffixLogin==null||mSuffixLogout==null){
            throw new Exception("SSO Not enabled");
        }

        paramsJson = paramState.getMainJSON().getAppSettings().getSetting("SSO","register",null);;
        mSuffixRegister = paramsJson;

        paramsJson = paramState.getMainJSON().getAppSettings().getSetting("SSO","lost-password",null);
        mSuffixLostPassword = paramsJson;

        paramsJson = paramState.getMainJSON().getAppSettings().getSetting("SSO","loginEndpoint",null);
        mLoginEndpoint = paramsJson;
    }

    /**
     * Calls the page's setParams function with seven quoted, URL-encoded values in a fixed order:
     * udid, app version, bundle id, OS version, device type, language and country. Any failure,
     * such as a null value passed to the encoder, is swallowed and nothing is sent.
     */
    public void callJavascriptSetParams(final WebView webView) {
        try {
            final String udid = URLEncoder.encode(App.get().p4pInstanceParams().getUDID(), "utf-8");
            final String appId = App.get().p4pInstanceParams().getAPPID()!=null?URLEncoder.encode(App.get().p4pInstanceParams().getAPPID(), "utf-8"):null;
            final String ssoId = App.get().p4pInstanceParams().getSSOID()!=null?URLEncoder.encode(App.get().p4pInstanceParams().getSSOID(), "utf-8"):null;
            final String appBundleId = URLEncoder.encode(C.get.getApplicationId(), "utf-8") ;
            final String osType = URLEncoder.encode(App.get().p4pInstanceParams().getOsType(), "utf-8");
            final String deviceLangCode = URLEncoder.encode(App.get().p4pInstanceParams().getDeviceLanguageCode(), "utf-8");
            final String deviceCountryCode = URLEncoder.encode(App.get().p4pInstanceParams().getDeviceCountryCode(), "utf-8");
            final String osVersion = URLEncoder.encode(App.get().p4pInstanceParams().getOsVersion(), "utf-8");
            final String dType = URLEncoder.encode(App.get().p4pInstanceParams().getDeviceType(), "utf-8");
            final String appVersion= URLEncoder.encode(App.get().p4pInstanceParams().getAppVersion(), "utf-8");
            final String carrierInfo = URLEncoder.encode(App.get().p4pInstanceParams().getDeviceCarrierInfo(), "utf-8");

            webView.loadUrl("javascript:setParams("
                    + "'" + udid + '\''
                    + ',' + '\'' + appVersion + '\''
                    + ',' + '\'' + appBundleId + '\''
                    + ',' + '\'' + osVersion + '\''
                    + ',' + '\'' + dType + '\''
                    + ',' + '\'' + deviceLangCode + '\''
                    + ',' + '\'' + deviceCountryCode + '\''
                    + ')');
        }catch (Throwable t){

        }
    }

    /**
     * Plain concatenation, so the base URL and suffix must already carry any separating slash.
     */
    public String getLoginUrl() {
        return mBaseUrl+mSuffixLogin;
    }

    public boolean isLoggedIn() {
        return Settings.get().getP4PSsoId()!=null;
    }

    /**
     * Returns false only when no login endpoint is configured; true means the request was queued,
     * not that it succeeded, and the outcome arrives later as an event.
     */
    public boolean login(final String email, final String pwd) {
        if(mLoginEndpoint==null)
            return false;

        App.getP4PTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    HashMap<String,String> postParams = new HashMap<String, String>();
                    postParams.put("udid", Settings.get().getUDID());
                    postParams.put("application_id", App.get().getState().getMainJSON().getAppId());
                    postParams.put("email", email);
                    postParams.put("password", pwd);
                    postParams.put("forceLogin", "1");

                    HttpHelper.Response<String> resp = HttpHelper.RequestPost(mLoginEndpoint, postParams);
                    if (resp.commStatusOk()) {
                        JSONArray res = new JSONArray(resp.getContent());
                        if (res.length() > 0) {
                            JSONObject result = res.getJSONObject(0);
                            String appId = result.optString("appId");
                            String ssoId = result.optString("ssoId");
                            String userToken = result.optString("token");
                            // Credentials are stored only when all three fields are non-empty;
                            // optString gives an empty string for a missing key, so a partial
                            // answer stores nothing.
                            if(!appId.isEmpty() && !ssoId.isEmpty() && !userToken.isEmpty()) {

                                //store in userState
                                Settings.get().setAppId(appId);
                                Settings.get().setP4PSsoId(ssoId);
                                Settings.get().setUserSsoToken(userToken);

                                App.get().restoreAbos(App.get().getState(),App.get().abo(),App.get().archive(),false,true);
                            }
                        }
                    }
                }catch (Throwable t){
                }
                // Posted whether the login succeeded, failed or threw, so listeners have to check
                // isLoggedIn to learn the result.
                EV.post("evSsoStateChanged", SSO.this);
            }
        });
        return true;
    }

    /**
     * Does nothing unless an SSO id is stored. The request URL is the base URL plus the logout
     * suffix with both placeholders filled: suffix "out?u={udid}&s={p4pssoId}" with udid "D1" and
     * id "S1" becomes "out?u=D1&s=S1".
     */
    public void logout(){
        if(!isLoggedIn())
            return;

        App.getP4PTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    String udid = Settings.get().getUDID();
                    String ssoId = Settings.get().getP4PSsoId();
                    HttpHelper.Response<String> resp = HttpHelper.RequestGet(mBaseUrl + mSuffixLogout.replace(LOGOUT_URL_UDID_PARAM_NAME, udid).replace(LOGOUT_URL_SSOID_PARAM_NAME, ssoId));
                    if (resp.commStatusOk()) {
                        JSONObject result = new JSONObject(resp.getContent());
                        String serverRespSs1 = result.optString("appId");
                        String serverRespSs2 = result.optString("p4pssoId");

                        // The stored id is cleared only when both fields read as the text "null";
                        // any other answer leaves it in place.
                        if (serverRespSs1.equals("null") && serverRespSs2.equals("null")) {
                            Settings.get().setP4PSsoId(null);
                        }
                        // The event is posted after this call whether or not the id was cleared.
                        final Platform.AppIdGetResult result1 = App.get().appIdGet(true);
                        EV.post("evSsoStateChanged", SSO.this);

                        if (result1 != null) {
                            if (result1.isComplete) {
                                return;
                            } else if (result1.isRequestOldAppId) {
                                // When an activity is showing, the old-app-id prompt is moved to
                                // its UI thread; without one it runs directly on this executor
                                // thread.
                                if (App.get().getCurrActivity() != null) {
                                    App.get().getCurrActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            App.get().appIdGetOldIdFromUserOrUnregister(result1.appId);
                                        }
                                    });
                                } else {
                                    App.get().appIdGetOldIdFromUserOrUnregister(result1.appId);
                                }
                            }
                        }
                    }
                }catch (Throwable t){
                }
            }
        });
    }

    public boolean processLoginSuccessUrl(String url) {
        // expects .../webview/{AppID}/{SSOID}/{token}
        try {
            int idx = url.indexOf("webview/");
            // idx > 0 rejects a URL that begins with "webview/", and the host check ignores
            // success-shaped URLs from other hosts.
            if (idx > 0 && isSsoServerUrl(url)) {
                // 8 is the length of "webview/", so idx then points at the first character of the
                // app id.
                idx += 8;
                String userToken = null;
                url = url.substring(idx);

                final String[] spl = url.split("/");
                final String appId = spl[0];
                final String ssoId = spl[1];
                if (spl.length > 2) {
                    userToken = spl[2];
                    // The token is stored at once on the calling thread, while app id and SSO id
                    // are stored later on the executor.
                    Settings.get().setUserSsoToken(userToken);
                }

                App.getP4PTaskExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        //store in userState
                        Settings.get().setAppId(appId);
                        Settings.get().setP4PSsoId(ssoId);

                        App.get().restoreAbos(App.get().getState(),App.get().abo(),App.get().archive(),false,true);
                        EV.post("evSsoStateChanged", SSO.this);
                    }
                });

                return true;
            }
        }catch (Throwable t){
        }

        return false;
    }

    /**
     * Compares hosts only, ignoring case; a base URL without a host never matches.
     */
    private boolean isSsoServerUrl(String url) {
        String expectedHost = Uri.parse(mBaseUrl).getHost();
        String actualHost = Uri.parse(url).getHost();
        return expectedHost != null && expectedHost.equalsIgnoreCase(actualHost);
    }

    /**
     * Stores the id every time, but posts the event only when the login state flips between null
     * and non-null; swapping one id for another stays silent.
     */
    public void ssoIdReceived(String ssoId, boolean canSendEvSsoStateChanged) {
        String oldSsoId = Settings.get().getP4PSsoId();
        Settings.get().setP4PSsoId(ssoId);
        if(ssoId!=null && oldSsoId==null){
            EV.post("evSsoStateChanged", this);
        }else if(ssoId==null && oldSsoId!=null){
            EV.post("evSsoStateChanged", this);
        }
    }
}
