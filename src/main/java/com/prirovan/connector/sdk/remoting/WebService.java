/*
 * Wraps two Retrofit service proxies, one on the API base URL and one on the CIP base URL, behind
 * a single process-wide instance that init creates and getInstance returns. Most public methods
 * pick an endpoint, often by session mode, where JWT mode calls a variant that takes no user id.
 * They build a Call and hand it, together with the shared time provider, settings and context, to
 * commonAsyncTaskFactory, whose task reports back through a WebServiceCallback. Session, ticket,
 * tracking and registration calls wrap the caller's callback so that the user model in
 * ModelContext is updated before the caller hears of the result. Every request passes through one
 * OkHttp client whose three interceptors add signing or JSON headers, the JWT header and any
 * configured analytics headers.
 */
package com.prirovan.connector.sdk.remoting;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.prirovan.connector.sdk.datamodel.ApiOffer;
import com.prirovan.connector.sdk.datamodel.parameter.AssignPurchaseParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.BookmarkParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ChangeLoginAliasParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ChangeLoginParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ChangePasswordParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.CreateGlobalSSOSessionParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.CreateGlobalSessionParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.CreateServiceSSOSessionParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.CreateServiceSessionParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.CreateServiceTicketParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.DeviceParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.EntitlementParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ModifyUserOptinParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.MultipleUserPropertiesParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.OAuthLoginParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.RegisterPurchaseParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.RegisterUserParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.UserPropertyParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ValidateAppleSignInParameterInfo;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorFlushEventsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetContractorsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetEntitlementsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetLoginTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetOptInResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetRecommendationResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetServiceTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserInfoResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserMasterDataResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserStateResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorMatchingUserGroupsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorOAuthLoginResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorRegisterUserResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSSOSessionResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorTrackingIdResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorUpdateUserAccountStateResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorUserLoginNameResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1GetBookmarksResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1GetUserReadDocumentsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1IsBookmarkedResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1UserPropertyResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ValidateAppleRefreshtokenResult;
import com.prirovan.connector.sdk.datamodel.responses.C1ValidateCockpitConfigurationResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.C1ConnectorHttpHeader;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.ModelContext;
import com.prirovan.connector.sdk.model.entity.ManagerEntity;
import com.prirovan.connector.sdk.model.entity.OptInEntity;
import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.model.entity.UserMasterEntity;
import com.prirovan.connector.sdk.ntp.C1ConnectorTimeProvider;
import com.prirovan.connector.sdk.util.DateJsonAdapter;
import com.prirovan.connector.sdk.util.DeviceDataUtil;
import com.prirovan.connector.sdk.web.NetworkSecurity;
import com.squareup.moshi.Moshi;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * Holds one Retrofit proxy per base URL. The settings, model context and time provider captured
 * here are read again at request time by the interceptors and callbacks, so changes made to those
 * objects after init still affect later calls.
 */
public class WebService {

    /**
     * 10 * 1024 * 1024 is 10,485,760 bytes, the most the on-disk OkHttp response cache may hold
     * before it evicts older entries.
     */
    private static final int CACHE_SIZE = 10 * 1024 * 1024; // 10 mb of cache size
    /**
     * Set once by init and never reset in this class; until it is set, getInstance throws.
     */
    private static WebService instance;

    /**
     * Used to locate the cache directory and passed to every task the factory creates.
     */
    private Context context;
    /**
     * Read on every request by the interceptors and on every call to choose between JWT and
     * user-id endpoints, so the session mode is evaluated per call rather than fixed at
     * construction.
     */
    private C1ConnectorSettings connectorSettings;
    /**
     * Gives access to the user model, where the callbacks below store and clear tokens, ids and
     * tickets, and to the service session id.
     */
    private ModelContext modelContext;
    /**
     * Supplies the timestamp used for request signing and is handed to each task.
     */
    private C1ConnectorTimeProvider timeProvider;
    /**
     * Proxy bound to the API base URL; it serves most endpoints in this class.
     */
    private C1Service service;
    /**
     * Proxy bound to the CIP base URL; used here for purchase registration and assignment, in-app
     * offers and JSON data migration.
     */
    private C1CipService cipService;
    /**
     * Turns a Retrofit Call plus a callback into an executable task; every network request in this
     * class goes through it.
     */
    private CommonAsyncTaskFactory commonAsyncTaskFactory;

    /**
     * Private so that the only way to build an instance is through init, which keeps a single
     * shared client, cache and pair of proxies.
     */
    private WebService(Context context, C1ConnectorSettings connectorSettings, ModelContext modelContext, C1ConnectorTimeProvider timeProvider, CommonAsyncTaskFactory commonAsyncTaskFactory) {
        this.context = context;
        this.modelContext = modelContext;
        this.connectorSettings = connectorSettings;
        this.timeProvider = timeProvider;
        this.commonAsyncTaskFactory = commonAsyncTaskFactory;

        // Registers DateJsonAdapter so every Date field in request and response bodies is
        // converted through it.
        Moshi moshi = new Moshi.Builder()
                .add(Date.class, new DateJsonAdapter())
                .build();
        // The cache lives in an HttpCache folder under the app's cache directory, which the
        // platform may clear when storage runs low, so nothing here may rely on cached responses
        // surviving.
        File httpCacheDirectory = new File(context.getCacheDir().getAbsolutePath(), "HttpCache");
        Cache cache = new Cache(httpCacheDirectory, CACHE_SIZE);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // OkHttp runs application interceptors in the order they are added, so the security
        // interceptor sees each request first, then the JWT one, then the analytics one. Because
        // Request.Builder.header replaces any header of the same name, a later interceptor wins on
        // a name clash, and the signing step sees the request before the JWT and analytics headers
        // exist.
        addSecurityHeaderInterceptor(builder);
        addJwtHeaderInterceptor(builder);
        addAnalyticsHeaderInterceptor(builder);

        // Each of the three timeouts is 60 seconds and applies to a single connect, read or write
        // operation, not to the whole call.
        OkHttpClient client = builder
                .cache(cache)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        // Both services are built from this one builder, so they share the Moshi converter, the
        // client, its cache, its timeouts and its interceptors.
        Retrofit.Builder retroFitBuilder = new Retrofit.Builder()
                .addConverterFactory(MoshiConverterFactory.create(moshi)).client(client);

        // baseUrl is set again before the second build on the same builder; each build captures
        // the URL set just before it, so swapping these two lines would swap which host each proxy
        // talks to.
        service = retroFitBuilder.baseUrl(connectorSettings.getApiBaseUrl()).build().create(C1Service.class);
        cipService = retroFitBuilder.baseUrl(connectorSettings.getCipBaseUrl()).build().create(C1CipService.class);
    }

    /**
     * Copies every active header from the settings' C1ConnectorHttpHeader onto each request. The
     * header object is fetched per request, so headers changed in the settings after init apply to
     * later calls.
     */
    private void addAnalyticsHeaderInterceptor(OkHttpClient.Builder builder) {
        // Analytics/Tracking header
        Interceptor analyticsHeaderInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                C1ConnectorHttpHeader c1ConnectorHttpHeader = connectorSettings.getHttpHeader();
                // A missing header object and an empty header map both leave the request untouched
                // instead of rebuilding it.
                if(c1ConnectorHttpHeader == null) {
                    return chain.proceed(original);
                }

                Map<String, String> header = c1ConnectorHttpHeader.getActiveHeaders();
                if(header.isEmpty()) {
                    return chain.proceed(original);
                }

                Request.Builder requestBuilder = original.newBuilder();

                // header() replaces any existing value of the same name, including one set earlier
                // in the chain by the security interceptor.
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    requestBuilder.header(entry.getKey(), entry.getValue());
                }

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        };
        builder.addInterceptor(analyticsHeaderInterceptor);
    }

    /**
     * Adds a JWT header only when three things hold at once: the full URL contains the lowercase
     * substring jwt, the session mode is JWT, and the user model holds a non-empty token.
     */
    private void addJwtHeaderInterceptor(OkHttpClient.Builder builder) {
        // JWT Header
        Interceptor jwtHeaderInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                // This is a plain, case-sensitive substring test on the whole URL string, so jwt
                // anywhere in the path or query qualifies, while upper-case JWT does not.
                if(original.url().toString().contains("jwt")) {
                    // When either check fails the request is sent unchanged rather than rejected,
                    // so the server decides how to handle a missing token.
                    if (connectorSettings.getSessionMode() != C1ConnectorSessionMode.JWT || TextUtils.isEmpty(modelContext.getUserModel().getJwt())) {
                        return chain.proceed(original);
                    }

                    Request request = original.newBuilder()
                            .header("JWT", modelContext.getUserModel().getJwt())
                            .build();
                    return chain.proceed(request);
                }

                return chain.proceed(original);
            }
        };
        builder.addInterceptor(jwtHeaderInterceptor);
    }

    /**
     * With network security enabled, NetworkSecurity.generateHeader builds header pairs from the
     * original request, client key, client secret and the provider's current time, and each pair
     * is set on the request. Otherwise only JSON accept and content-type headers are set.
     */
    private void addSecurityHeaderInterceptor(OkHttpClient.Builder builder) {
        // Security Header
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request request;
                if (connectorSettings.isNetworkSecurityHeaderEnabled()) {
                    // getTime is called per request, so each set of signing headers uses the
                    // provider's time at that moment rather than a value fixed at init.
                    List<Pair<String, String>> authHeader = NetworkSecurity.generateHeader(original, connectorSettings.getClientKey(), connectorSettings.getClientSecret(), timeProvider.getTime());

                    Request.Builder requestBuilder = original.newBuilder();

                    // Each pair goes through header(), so a pair whose name already exists on the
                    // request replaces the earlier value.
                    for (Pair<String, String> pair : authHeader) {
                        requestBuilder.header(pair.first, pair.second);
                    }

                    request = requestBuilder.build();
                } else {
                    // The JSON accept and content-type headers are set only in this branch; in the
                    // signed branch this interceptor sets neither of them itself.
                    request = original.newBuilder()
                            .header("accept", "application/json")
                            .header("content-type", "application/json")
                            .build();
                }

                return chain.proceed(request);
            }
        };
        builder.addInterceptor(interceptor);
    }

    /**
     * Assigns an existing purchase to a user on the CIP service. In JWT mode the stored token
     * takes the place of the user id in the parameter object and the trailing flag is true; in
     * every other mode userId is sent with the flag false.
     */
    private void assignPurchaseToUser(String userId, String storeId, String serviceId, String appId, String productId, String purchaseData, final WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        AssignPurchaseParameterInfo parameterInfo;
        // A switch on an enum throws NullPointerException if getSessionMode returns null; every
        // mode other than JWT falls to the default branch, here and in each session-mode switch
        // below.
        switch (connectorSettings.getSessionMode()) {
            case JWT:
                parameterInfo = new AssignPurchaseParameterInfo(appId, storeId, productId, purchaseData, serviceId, modelContext.getUserModel().getJwt(), true);
                break;
            default:
                parameterInfo = new AssignPurchaseParameterInfo(appId, storeId, productId, purchaseData, serviceId, userId, false);
        }

        Call<C1ConnectorPurchaseResponse> call = cipService.purchaseAssignToUser(parameterInfo);
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, callback).executeTask();
    }

    /**
     * Throws NullPointerException until init has run, so init must be called before any code
     * reaches for the shared instance.
     */
    public static WebService getInstance() {
        if(instance == null) {
            throw new NullPointerException("Instance is not initialized");
        }
        return instance;
    }

    /**
     * Adds optional action_type and request_parameter entries to the caller's map in place, then
     * requests matching user groups for the store id from settings. Example: REALTIME with
     * requestParams "x" turns {tracking_id=T} into {tracking_id=T, action_type=realtime,
     * request_parameter=x}. ALL or null adds no action_type, and a null or empty requestParams
     * adds no request_parameter.
     */
    private void getUserGroups(Map<String, String> params, ActionType actionType, String requestParams, final WebServiceCallback<C1ConnectorMatchingUserGroupsResponse> webServiceCallback) {
        if(actionType != null && actionType != ActionType.ALL) {
            if(actionType == ActionType.REALTIME) {
                params.put("action_type", "realtime");
            } else if(actionType == ActionType.CAMPAIGN) {
                params.put("action_type", "campaign");
            }
        }

        if(!TextUtils.isEmpty(requestParams)) {
            params.put("request_parameter", requestParams);
        }

        // The store id comes from the settings, not from the caller, so both public user-group
        // lookups always query the configured store.
        Call<C1ConnectorMatchingUserGroupsResponse> call = service.getMatchingUserGroups(connectorSettings.getStoreId(), params);
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * synchronized so that two threads racing on the first call build only one instance. Once the
     * instance exists, later calls return it unchanged and ignore all new arguments, including a
     * different context or settings object.
     */
    public synchronized static WebService init(Context context, C1ConnectorSettings connectorSettings, ModelContext modelContext, C1ConnectorTimeProvider timeProvider, CommonAsyncTaskFactory commonAsyncTaskFactory) {
        if(instance == null) {
            // Only the context is checked here; the other arguments are used as given, and the
            // constructor reads the base URLs from the settings at once.
            if(context == null) {
                throw new NullPointerException("Context can not be null");
            }

            instance = new WebService(context, connectorSettings, modelContext, timeProvider, commonAsyncTaskFactory);
        }

        return instance;
    }

    /**
     * Reacts to the stream status of a flush response: for the four statuses listed it sends the
     * device parameters again and stores the tracking id that comes back. A null response, an
     * empty status or any other status does nothing.
     */
    private void updateDeviceInfo(final String eventServiceId, final String eventAppId, C1ConnectorFlushEventsResponse flushEventsResponse) {
        if(flushEventsResponse != null && !TextUtils.isEmpty(flushEventsResponse.getStream_status())) {
            final String streamStatus = flushEventsResponse.getStream_status();
            if(streamStatus.equals(TrackEntity.StreamStatus.CREATED.getValue())
                    || streamStatus.equals(TrackEntity.StreamStatus.INACTIVE.getValue())
                    || streamStatus.equals(TrackEntity.StreamStatus.UNKNOWN.getValue())
                    || streamStatus.equals(TrackEntity.StreamStatus.UNKNOWN_DEVICE.getValue())) {
                // Send device update
                DeviceParameterInfo deviceParameterInfo = DeviceDataUtil.getDeviceParameterInfo(context, connectorSettings, modelContext.getUserModel(), eventServiceId, eventAppId);
                // Failures and cancels of this background update are ignored; only a success
                // changes state, by overwriting the stored tracking id. updateDeviceForService
                // itself fails early, without a request, when no tracking id is stored.
                updateDeviceForService(deviceParameterInfo, new WebServiceCallback<C1ConnectorTrackingIdResponse>() {
                    @Override
                    public void onSuccess(ApiResponseStatus status, C1ConnectorTrackingIdResponse result) {
                        modelContext.getUserModel().setTrackingId( result.getTracking_id() );
                    }

                    @Override
                    public void onFailure(Exception e) {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }
    }

    /**
     * In JWT mode the Jwt variant is called without userId, so the userId argument is ignored
     * there; the same pattern repeats in most methods below, where the token header added by the
     * JWT interceptor identifies the user instead.
     */
    public void addMultipleUserProperties(String userId, String propertyCategoryName, MultipleUserPropertiesParameterInfo parameterInfo, WebServiceCallback<C1UserPropertyResponse[]> webServiceCallback) {
        Call<C1UserPropertyResponse[]> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.addMultipleUserPropertiesJwt(propertyCategoryName, parameterInfo);
                break;
            default:
                call = service.addMultipleUserProperties(userId, propertyCategoryName, parameterInfo);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Same mode split as addMultipleUserProperties, for a single property; the caller's callback
     * is passed straight to the task, so no local state changes.
     */
    public void addUserProperty(String userId, String propertyCategoryName, UserPropertyParameterInfo parameterInfo, final WebServiceCallback<C1UserPropertyResponse> webServiceCallback) {
        Call<C1UserPropertyResponse> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.addUserPropertyJwt(propertyCategoryName, parameterInfo);
                break;
            default:
                call = service.addUserProperty(userId, propertyCategoryName, parameterInfo);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Targets a tracking id instead of a user, so it has no session-mode branch and works the same
     * in every mode.
     */
    public void addUserPropertyToTrackingId(String trackingId, String propertyCategoryName, UserPropertyParameterInfo parameterInfo, WebServiceCallback<Void> webServiceCallback) {
        Call<Void> call = service.addUserPropertyToTrackingId(trackingId, propertyCategoryName, parameterInfo);
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Delegates with a null product id and converts purchaseData with toString, so a null
     * purchaseData throws NullPointerException before any request is built.
     */
    public void assignPurchasesToUser(String userId, String storeId, String serviceId, String appId, CharSequence purchaseData, final WebServiceCallback<C1ConnectorPurchaseResponse> webServiceCallback) {
        assignPurchaseToUser(userId, storeId, serviceId, appId, null, purchaseData.toString(), webServiceCallback);
    }

    /**
     * Creates a global SSO session. The parameter object carries the stored JWT or the given
     * userId depending on mode, and on an OK response the model is reset for the new session
     * before the caller is notified.
     */
    public void createGlobalSSOSession(String userId, String ssoTokenPayload, String signature, String loginTicket, String application, final WebServiceCallback<C1ConnectorSSOSessionResponse> webServiceCallback) {
        CreateGlobalSSOSessionParameterInfo parameterInfo;
        switch (connectorSettings.getSessionMode()) {
            case JWT:
                parameterInfo = new CreateGlobalSSOSessionParameterInfo(modelContext.getUserModel().getJwt(), ssoTokenPayload, signature, loginTicket, application, true);
                break;
            default:
                parameterInfo = new CreateGlobalSSOSessionParameterInfo(userId, ssoTokenPayload, signature, loginTicket, application, false);
        }

        Call<C1ConnectorSSOSessionResponse> call = service.externalssoCreateGlobalSSOSession(parameterInfo);
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                new WebServiceCallback<C1ConnectorSSOSessionResponse>() {
                    @Override
                    public void onSuccess(ApiResponseStatus status, C1ConnectorSSOSessionResponse result) {
                        if (status == ApiResponseStatus.OK) {
                            // Stale tickets and the old service session id are deleted before the
                            // new global session id is stored, so no service session from an
                            // earlier global session survives. A non-OK status leaves the model
                            // unchanged but is still forwarded to the caller.
                            modelContext.getUserModel().delete("login_ticket", "service_ticket", "session_service_id");
                            modelContext.getUserModel().setSessionId(result.getSession_id());
                            // In JWT mode userId was not sent to the server, yet it is still
                            // stored here as the current user id.
                            modelContext.getUserModel().setUserId(userId);
                            C1Logger.verbose("globalSessionToken set. Resetting obsolete loginTicket, serviceSessionTicket, serviceSessionToken.");
                        }

                        webServiceCallback.onSuccess(status, result);
                    }

                    @Override
                    public void onCancel() {
                        webServiceCallback.onCancel();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        webServiceCallback.onFailure(e);
                    }
                }).executeTask();

    }

    /**
     * Password login that creates a global session; it has no session-mode branch and sends
     * username, password, login ticket, origin, ip, appId and keepAlive in one parameter object.
     */
    public void createGlobalSession(String username, String password, String loginTicket, String origin, String ip, String appId, Boolean keepAlive, final WebServiceCallback<C1ConnectorSessionResponse> webServiceCallback) {
        Call<C1ConnectorSessionResponse> call = service.authCreateGlobalSession(new CreateGlobalSessionParameterInfo(username, password, loginTicket, origin, ip, appId, keepAlive));

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, new WebServiceCallback<C1ConnectorSessionResponse>() {
            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorSessionResponse result) {
                if(status == ApiResponseStatus.OK) {
                    modelContext.getUserModel().delete("login_ticket", "service_ticket", "session_service_id");
                    // The session id is read from the nested session object; unlike the SSO
                    // variant, this handler does not store a user id.
                    modelContext.getUserModel().setSessionId(result.getSession().getId());
                    C1Logger.verbose("globalSessionToken set. Resetting obsolete loginTicket, serviceSessionTicket, serviceSessionToken.");
                }

                webServiceCallback.onSuccess(status, result);
            }

            @Override
            public void onCancel() {
                webServiceCallback.onCancel();
            }

            @Override
            public void onFailure(Exception e) {
                webServiceCallback.onFailure(e);
            }
        }).executeTask();
    }

    /**
     * Requests a fresh login ticket and stores it in the user model before notifying the caller,
     * whatever the status; createGlobalSession and createGlobalSSOSession delete it again once a
     * global session is set.
     */
    public void createLoginTicket(final WebServiceCallback<C1ConnectorGetLoginTicketResponse> webServiceCallback) {
        Call<C1ConnectorGetLoginTicketResponse> call = service.authCreateLoginTicket();

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                new WebServiceCallback<C1ConnectorGetLoginTicketResponse>() {
                    @Override
                    public void onSuccess(ApiResponseStatus status, C1ConnectorGetLoginTicketResponse result) {
                        modelContext.getUserModel().setLoginTicket( result.getLogin_ticket() );
                        webServiceCallback.onSuccess(status, result);
                    }

                    @Override
                    public void onCancel() {
                        webServiceCallback.onCancel();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        webServiceCallback.onFailure(e);
                    }
                }).executeTask();
    }

    /**
     * Creates a service-level SSO session under an existing global session token. serviceId is
     * sent both as a separate argument and inside the parameter object, and the identity inside
     * that object is the stored JWT or userId depending on mode.
     */
    public void createServiceSSOSession(String globalSessionToken, String userId, String payload, String serviceId, String signature, String loginTicket, String application, final WebServiceCallback<C1ConnectorSSOSessionResponse> webServiceCallback) {
        Call<C1ConnectorSSOSessionResponse> call;
        CreateServiceSSOSessionParameterInfo parameterInfo;

        switch (connectorSettings.getSessionMode()) {
            case JWT:
                parameterInfo = new CreateServiceSSOSessionParameterInfo(modelContext.getUserModel().getJwt(), payload, serviceId, signature, loginTicket, application, true);
                break;
            default:
                parameterInfo = new CreateServiceSSOSessionParameterInfo(userId, payload, serviceId, signature, loginTicket, application, false);
        }

        call = service.externalssoCreateServiceSSOSession(globalSessionToken, serviceId, parameterInfo);

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, new WebServiceCallback<C1ConnectorSSOSessionResponse>() {
            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorSSOSessionResponse result) {
                if(status == ApiResponseStatus.OK) {
                    // On OK only the service ticket is dropped; the service id from the response
                    // is stored on ModelContext itself rather than on the user model, and userId
                    // is stored as given.
                    modelContext.getUserModel().delete("service_ticket");
                    modelContext.setSessionServiceId(result.getService());
                    modelContext.getUserModel().setUserId(userId);
                    C1Logger.verbose("serviceSessionToken was set. Resetting obsolete serviceSessionTicket.");
                }

                webServiceCallback.onSuccess(status, result);
            }

            @Override
            public void onCancel() {
                webServiceCallback.onCancel();
            }

            @Override
            public void onFailure(Exception e) {
                webServiceCallback.onFailure(e);
            }
        }).executeTask();
    }

    /**
     * Creates a service session from credentials and a service ticket. Unlike the SSO variant, its
     * success handler updates state for every success status, not only OK, and reads both ids from
     * the nested session object of the response.
     */
    public void createServiceSession(String username, String password, String serviceTicket, String serviceId, String origin, final WebServiceCallback<C1ConnectorSessionResponse> webServiceCallback) {
        final Call<C1ConnectorSessionResponse> call = service.authCreateServiceSession(new CreateServiceSessionParameterInfo(username, password, serviceTicket, serviceId, origin));
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, new WebServiceCallback<C1ConnectorSessionResponse>() {
            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorSessionResponse result) {
                modelContext.getUserModel().delete("service_ticket");
                // The new session id is stored as the service session id, and the user id is taken
                // from the response rather than from the arguments.
                modelContext.setSessionServiceId(result.getSession().getId());
                modelContext.getUserModel().setUserId(result.getSession().getUser().getId());
                C1Logger.verbose("serviceSessionToken was set. Resetting obsolete serviceSessionTicket.");
                webServiceCallback.onSuccess(status, result);
            }

            @Override
            public void onCancel() {
                webServiceCallback.onCancel();
            }

            @Override
            public void onFailure(Exception e) {
                webServiceCallback.onFailure(e);
            }
        }).executeTask();
    }

    /**
     * Exchanges a global session token for a service ticket and stores that ticket before
     * forwarding the response; createServiceSession and createServiceSSOSession later delete the
     * stored service_ticket again.
     */
    public void createServiceTicket(String globalSessionToken, String username, String payload, String appId, String origin, final WebServiceCallback<C1ConnectorGetServiceTicketResponse> webServiceCallback) {
        Call<C1ConnectorGetServiceTicketResponse> call = service.authCreateServiceTicket(new CreateServiceTicketParameterInfo(globalSessionToken, username, payload, appId, origin));
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, new WebServiceCallback<C1ConnectorGetServiceTicketResponse>() {
            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorGetServiceTicketResponse result) {
                modelContext.getUserModel().setServiceTicket(result.getService_ticket());
                webServiceCallback.onSuccess(status, result);
            }

            @Override
            public void onCancel() {
                webServiceCallback.onCancel();
            }

            @Override
            public void onFailure(Exception e) {
                webServiceCallback.onFailure(e);
            }
        }).executeTask();
    }

    /**
     * location travels inside a BookmarkParameterInfo body, while contentId and documentId are
     * passed as separate arguments.
     */
    public void createUserBookmark(String userId, String contentId, String documentId, String location, WebServiceCallback<Void> webServiceCallback) {
        Call<Void> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.userAddBookmarkJwt(contentId, documentId, new BookmarkParameterInfo(location));
                break;
            default:
                call = service.userAddBookmark(userId, contentId, documentId, new BookmarkParameterInfo(location));
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Removes one contractor by id; JWT mode omits the user id, other modes send it.
     */
    public void deleteContractor(String userId, String contractorId, WebServiceCallback<Void> webServiceCallback) {
        Call<Void> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.deleteContractorJwt(contractorId);
                break;
            default:
                call = service.deleteContractor(userId, contractorId);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Removes all contractors of the user in one request; the caller's callback receives the raw
     * result.
     */
    public void deleteContractors(String userId, WebServiceCallback<Void> webServiceCallback) {
        Call<Void> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.deleteContractorsJwt();
                break;
            default:
                call = service.deleteContractors(userId);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Deletes the user account. On OK everything in the user model except the tracking id is
     * cleared, so the device keeps its tracking id after the account is gone.
     */
    public void deleteUser(String userId, final WebServiceCallback<Void> webServiceCallback) {
        Call<Void> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.userAccountDeleteJwt();
                break;
            default:
                call = service.userAccountDelete(userId);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, new WebServiceCallback<Void>() {
            @Override
            public void onSuccess(ApiResponseStatus status, Void result) {
                if(status == ApiResponseStatus.OK) {
                    modelContext.getUserModel().deleteExceptTrackingId();
                    C1Logger.verbose("userId was reset. Resetting loginTicket, globalSessionToken, serviceSessionTicket, serviceSessionToken as well.");
                }

                webServiceCallback.onSuccess(status, result);
            }

            @Override
            public void onCancel() {
                webServiceCallback.onCancel();
            }

            @Override
            public void onFailure(Exception e) {
                webServiceCallback.onFailure(e);
            }
        }).executeTask();
    }

    /**
     * Unlike createUserBookmark, location is passed here as a plain argument rather than inside a
     * body object.
     */
    public void deleteUserBookmark(String userId, String contentId, String documentId, String location, WebServiceCallback<Void> webServiceCallback) {
        Call<Void> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.userDeleteBookmarkJwt(contentId, documentId, location);
                break;
            default:
                call = service.userDeleteBookmark(userId, contentId, documentId, location);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * The field name is the enum's toString lowercased with the default locale; a null data throws
     * NullPointerException before any request.
     */
    public void deleteUserMasterdataValue(String userId, UserMasterEntity.Data data, WebServiceCallback<Void> webServiceCallback) {
        Call<Void> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.userDeleteMasterDataValueJwt(data.toString().toLowerCase());
                break;
            default:
                call = service.userDeleteMasterDataValue(userId, data.toString().toLowerCase());
        }
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Deletes one property by its id within the given category; JWT mode omits the user id.
     */
    public void deleteUserProperty(String userId, String propertyCategoryName, String id, WebServiceCallback<Void> webServiceCallback) {
        Call<Void> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.deleteUserPropertyJwt(propertyCategoryName, id);
                break;
            default:
                call = service.deleteUserProperty(userId, propertyCategoryName, id);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * A stored non-empty tracking id is returned through onSuccess with status OK at once, on the
     * calling thread and without any request. Only when none is stored does it ask the server and
     * store the id it returns.
     */
    public void generateTrackingId(final WebServiceCallback<C1ConnectorTrackingIdResponse> webServiceCallback) {
        String storedTrackingId = modelContext.getUserModel().getTrackingId();

        if(!TextUtils.isEmpty(storedTrackingId)) {
            webServiceCallback.onSuccess(ApiResponseStatus.OK, new C1ConnectorTrackingIdResponse(storedTrackingId));
        } else {
            Call<C1ConnectorTrackingIdResponse> call = service.trackingGenerateId(new Object());
            commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, new WebServiceCallback<C1ConnectorTrackingIdResponse>() {
                @Override
                public void onSuccess(ApiResponseStatus status, C1ConnectorTrackingIdResponse result) {
                    // The returned id is stored before the caller is notified, so a call made from
                    // inside the caller's onSuccess already finds it and skips the request.
                    modelContext.getUserModel().setTrackingId(result.getTracking_id());
                    webServiceCallback.onSuccess(status, result);
                }

                @Override
                public void onCancel() {
                    webServiceCallback.onCancel();
                }

                @Override
                public void onFailure(Exception e) {
                    webServiceCallback.onFailure(e);
                }
            }).executeTask();
        }
    }

    /**
     * Returns every property in the category as an array; JWT mode omits the user id.
     */
    public void getAllUserProperties(String userId, String propertyCategoryName, WebServiceCallback<C1UserPropertyResponse[]> webServiceCallback) {
        Call<C1UserPropertyResponse[]> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.getAllUserPropertiesJwt(propertyCategoryName);
                break;
            default:
                call = service.getAllUserProperties(userId, propertyCategoryName);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Served by the CIP proxy; it has no session-mode branch, so the same request goes out in
     * every mode.
     */
    public void getAvailableInAppOffers(String storeId, String appId, WebServiceCallback<C1ConnectorGetInAppOffersResponse> webServiceCallback) {
        Call<C1ConnectorGetInAppOffersResponse> call = cipService.getAvailableInAppOffers(storeId, appId);
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Builds exactly one query entry from the id type: cms_id for CMS, tracking_id for TRACKING,
     * and for USER either user_id or, in JWT mode, the stored token under jwt with the id argument
     * ignored. A null type throws NullPointerException at the switch.
     */
    public void getContentRecommendations(String storeId, String id, IdType type, WebServiceCallback<C1ConnectorGetRecommendationResponse> webServiceCallback) {
        HashMap<String, String> queryMap = new HashMap<>();

        switch(type) {
            case CMS:
                queryMap.put("cms_id", id);
                break;
            case USER:
                switch(connectorSettings.getSessionMode()) {
                    case JWT:
                        queryMap.put("jwt", modelContext.getUserModel().getJwt());
                        break;
                    default:
                        queryMap.put("user_id", id);
                        break;
                }
                break;
            case TRACKING:
                queryMap.put("tracking_id", id);
                break;
        }

        // storeId is passed explicitly by the caller here, unlike the user-group lookups, which
        // take it from the settings.
        Call<C1ConnectorGetRecommendationResponse> call = service.getContentRecommendation(storeId, queryMap);
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Lists the user's contractors; JWT mode omits the user id.
     */
    public void getContractors(String userId, WebServiceCallback<C1ConnectorGetContractorsResponse> webServiceCallback) {
        Call<C1ConnectorGetContractorsResponse> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.getContractorsJwt();
                break;
            default:
                call = service.getContractors(userId);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Shortcut with no filter; the overload it calls turns the null parameter object into an empty
     * query map.
     */
    public void getEntitlements(String storeId, WebServiceCallback<C1ConnectorGetEntitlementsResponse> webServiceCallback) {
        getEntitlements(storeId, null, webServiceCallback);
    }

    /**
     * Same shortcut for the tracking-id variant; the null parameter object again becomes an empty
     * query map.
     */
    public void getEntitlementsByTrackingId(String trackingId, WebServiceCallback<C1ConnectorGetEntitlementsResponse> webServiceCallback) {
        getEntitlementsByTrackingId(trackingId, null, webServiceCallback);
    }

    /**
     * The tracking id is read from the user model at call time; if none is stored, a null value is
     * put into the map and sent as it is.
     */
    public void getMatchingUserGroupActionsForTrackingId(ActionType actionType, String requestParams, WebServiceCallback<C1ConnectorMatchingUserGroupsResponse> webServiceCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("tracking_id", modelContext.getUserModel().getTrackingId());

        getUserGroups(params, actionType, requestParams, webServiceCallback);
    }

    /**
     * JWT mode sends the stored token under jwt, other modes the stored user id under user_id;
     * both come from the user model, not from arguments.
     */
    public void getMatchingUserGroupActionsForUser(ActionType actionType, String requestParams, WebServiceCallback<C1ConnectorMatchingUserGroupsResponse> webServiceCallback) {
        HashMap<String, String> params = new HashMap<>();
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                params.put("jwt", modelContext.getUserModel().getJwt());
                break;
            default:
                params.put("user_id", modelContext.getUserModel().getUserId());
                break;
        }

        getUserGroups(params, actionType, requestParams, webServiceCallback);
    }

    /**
     * Fetches the offers of a store; it has no session-mode branch and changes no local state.
     */
    public void getOffers(String storeId, WebServiceCallback<ApiOffer[]> webServiceCallback) {
        Call<ApiOffer[]> call = service.offerGet(storeId);
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Reads the account-wide state; the overload at the end of the class takes a serviceId and
     * reads the state for that service instead.
     */
    public void getUserAccountState(String userId, WebServiceCallback<C1ConnectorGetUserStateResponse> webServiceCallback) {
        Call<C1ConnectorGetUserStateResponse> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.userAccountGetStateJwt();
                break;
            default:
                call = service.userAccountGetState(userId);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * json is passed through as given; JWT mode omits the user id.
     */
    public void getUserBookmarks(String userId, String contentId, String json, WebServiceCallback<C1GetBookmarksResponse[]> webServiceCallback) {
        Call<C1GetBookmarksResponse[]> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.userGetBookmarksJwt(contentId, json);
                break;
            default:
                call = service.userGetBookmarks(userId, contentId, json);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Fetches user info with json passed through unchanged; JWT mode omits the user id.
     */
    public void getUserInfo(String userId, String json, WebServiceCallback<C1ConnectorGetUserInfoResponse> webServiceCallback) {
        Call<C1ConnectorGetUserInfoResponse> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.userGetInfoJwt(json);
                break;
            default:
                call = service.userGetInfo(userId, json);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Turns the lookup into a yes or no answer: any success reports true with the status passed
     * through, and a WebServiceException with status 404 reports OK with false. The response body
     * itself is never inspected.
     */
    public void getUserIsBookmarked(String userId, String json, String documentId, String location, WebServiceCallback<C1IsBookmarkedResponse> webServiceCallback) {
        Call<C1IsBookmarkedResponse> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.userIsBookmarkedJwt(json, documentId, location);
                break;
            default:
                call = service.userIsBookmarked(userId, json, documentId, location);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, new WebServiceCallback<C1IsBookmarkedResponse>() {
            @Override
            public void onSuccess(ApiResponseStatus status, C1IsBookmarkedResponse result) {
                // The server's result object is dropped and replaced by a fresh
                // C1IsBookmarkedResponse set to true.
                webServiceCallback.onSuccess(status, new C1IsBookmarkedResponse(true));
            }

            @Override
            public void onCancel() {
                webServiceCallback.onCancel();
            }

            @Override
            public void onFailure(Exception e) {
                // Only a WebServiceException whose status is exactly 404 counts as not bookmarked;
                // other failures, including other WebServiceException statuses, are forwarded
                // unchanged.
                if(e instanceof WebServiceException && ((WebServiceException) e).status == 404) {
                    webServiceCallback.onSuccess(ApiResponseStatus.OK, new C1IsBookmarkedResponse(false));
                } else {
                    webServiceCallback.onFailure(e);
                }
            }
        }).executeTask();
    }

    /**
     * Reads the login name details of the user; JWT mode omits the user id.
     */
    public void getUserLoginInfo(String userId, WebServiceCallback<C1ConnectorUserLoginNameResponse> webServiceCallback) {
        Call<C1ConnectorUserLoginNameResponse> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.userLoginGetInfoJwt();
                break;
            default:
                call = service.userLoginGetInfo(userId);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Reads all master data of the user in one request; JWT mode omits the user id.
     */
    public void getUserMasterdata(String userId, WebServiceCallback<C1ConnectorGetUserMasterDataResponse> webServiceCallback) {
        Call<C1ConnectorGetUserMasterDataResponse> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.userGetMasterDataJwt();
                break;
            default:
                call = service.userGetMasterData(userId);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Reads a single master data field whose name is the enum's toString lowercased; a null data
     * throws NullPointerException before any request.
     */
    public void getUserMasterdataValue(String userId, UserMasterEntity.Data data, WebServiceCallback<C1ConnectorGetUserMasterDataResponse> webServiceCallback) {
        Call<C1ConnectorGetUserMasterDataResponse> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.userGetMasterDataValueJwt(data.toString().toLowerCase());
                break;
            default:
                call = service.userGetMasterDataValue(userId, data.toString().toLowerCase());
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Each Retrieve contributes one key and value pair; a repeated key keeps the last value, and
     * an empty array sends an empty map. A null array throws NullPointerException before any
     * request.
     */
    public void getUserOptIns(String userId, OptInEntity.Retrieve[] data, WebServiceCallback<C1ConnectorGetOptInResponse[]> webServiceCallback) {
        Call<C1ConnectorGetOptInResponse[]> call;

        HashMap<String, String> queryMap = new HashMap<>();
        for(OptInEntity.Retrieve optIn : data) {
            queryMap.put(optIn.getKey(), optIn.getValue());
        }

        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.userOptInGetJwt(queryMap);
                break;
            default:
                call = service.userOptInGet(userId, queryMap);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Reads one property by category with json passed through; JWT mode omits the user id.
     */
    public void getUserProperty(String userId, String json, String category, WebServiceCallback<C1UserPropertyResponse> webServiceCallback) {
        Call<C1UserPropertyResponse> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.getUserPropertyJwt(json, category);
                break;
            default:
                call = service.getUserProperty(userId, json, category);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Tracking-id variant of getUserProperty; it has no session-mode branch.
     */
    public void getUserPropertyForTrackingId(String trackingId, String json, String category, WebServiceCallback<C1UserPropertyResponse> webServiceCallback) {
        Call<C1UserPropertyResponse> call = service.getUserPropertyForTrackingId(trackingId, json, category);
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Lists documents the user has read, with json passed through; JWT mode omits the user id.
     */
    public void getUserReadDocuments(String userId, String json, WebServiceCallback<C1GetUserReadDocumentsResponse[]> webServiceCallback) {
        Call<C1GetUserReadDocumentsResponse[]> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.userGetReadDocumentsJwt(json);
                break;
            default:
                call = service.userGetReadDocuments(userId, json);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Sends the provider literal google with signature and token, plus the stored tracking id and
     * the origin and ip from settings. There is no session-mode branch and no local state update;
     * the caller receives the raw response.
     */
    public void oAuthLogin(String signature, String token, final WebServiceCallback<C1ConnectorOAuthLoginResponse> webServiceCallback) {
        OAuthLoginParameterInfo parameterInfo = new OAuthLoginParameterInfo("google", signature, token, modelContext.getUserModel().getTrackingId(), connectorSettings.getOrigin(), connectorSettings.getIp());
        Call<C1ConnectorOAuthLoginResponse> call = service.oauthSigning(parameterInfo);
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Uses the provider literal apple and the longer constructor: userId sits in the position
     * where oAuthLogin puts the signature, and first and last name are appended.
     */
    public void oAuthLoginApple(String userId, String token, String firstName, String lastName, final WebServiceCallback<C1ConnectorOAuthLoginResponse> webServiceCallback) {
        OAuthLoginParameterInfo parameterInfo = new OAuthLoginParameterInfo("apple", userId, token, modelContext.getUserModel().getTrackingId(), connectorSettings.getOrigin(), connectorSettings.getIp(), firstName, lastName);
        Call<C1ConnectorOAuthLoginResponse> call = service.oauthSigning(parameterInfo);
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Served by the CIP proxy with the tracking id and property name as its only inputs; no local
     * state changes.
     */
    public void postMigrationJsonData(String trackingId, String propertyName, WebServiceCallback<Void> callback) {
        Call<Void> call = cipService.migrateJsonData(trackingId, propertyName);
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, callback).executeTask();
    }

    /**
     * Same short-circuit as generateTrackingId: when a tracking id is already stored, the device
     * parameters are not sent at all and the stored id is returned at once with status OK;
     * updateDeviceForService covers sending them in that case.
     */
    public void registerDeviceForService(DeviceParameterInfo deviceParameterInfo, final WebServiceCallback<C1ConnectorTrackingIdResponse> webServiceCallback) {
        String storedTrackingId = modelContext.getUserModel().getTrackingId();

        if(!TextUtils.isEmpty(storedTrackingId)) {
            webServiceCallback.onSuccess(ApiResponseStatus.OK, new C1ConnectorTrackingIdResponse(storedTrackingId));
        } else {
            // The service id is taken from the device parameters and passed as its own argument
            // besides the full parameter object.
            Call<C1ConnectorTrackingIdResponse> call = service.trackingGenerateIdForDevice(deviceParameterInfo.getServiceId(), deviceParameterInfo);
            commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, new WebServiceCallback<C1ConnectorTrackingIdResponse>() {
                @Override
                public void onSuccess(ApiResponseStatus status, C1ConnectorTrackingIdResponse result) {
                    modelContext.getUserModel().setTrackingId(result.getTracking_id());
                    webServiceCallback.onSuccess(status, result);
                }

                @Override
                public void onCancel() {
                    webServiceCallback.onCancel();
                }

                @Override
                public void onFailure(Exception e) {
                    webServiceCallback.onFailure(e);
                }
            }).executeTask();
        }
    }

    /**
     * Registers a purchase with the CIP service. In JWT mode the stored token replaces userId in
     * the parameter object and the trailing flag is true; otherwise userId is sent with the flag
     * false.
     */
    public void registerPurchase(String userId, String storeId, String serviceId, String cmsId, String appId, String productId, String receipt, String sku, String currencyCode, final WebServiceCallback<C1ConnectorPurchaseResponse> webServiceCallback) {
        RegisterPurchaseParameterInfo parameterInfo;
        switch (connectorSettings.getSessionMode()) {
            case JWT:
                parameterInfo = new RegisterPurchaseParameterInfo(appId, storeId, productId, receipt, serviceId, sku, cmsId, modelContext.getUserModel().getJwt(), currencyCode, true);
                break;
            default:
                parameterInfo =  new RegisterPurchaseParameterInfo(appId, storeId, productId, receipt, serviceId, sku, cmsId, userId, currencyCode, false);
        }

        Call<C1ConnectorPurchaseResponse> call = cipService.purchaseRegister(parameterInfo);

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Registers a new account. On any success status the user model is wiped except for the
     * tracking id and the new user id from the response is stored, so earlier sessions and tickets
     * are discarded.
     */
    public void registerUser(String username, String password, String email, String locale, String ip, String country, String origin, Long timestamp, String inviteToken, Boolean keepAlive, final WebServiceCallback<C1ConnectorRegisterUserResponse> webServiceCallback) {
        Call<C1ConnectorRegisterUserResponse> call = service.userRegister(new RegisterUserParameterInfo(username, password, email, locale, ip, country, origin, timestamp, inviteToken));

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, new WebServiceCallback<C1ConnectorRegisterUserResponse>() {
            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorRegisterUserResponse result) {
                modelContext.getUserModel().deleteExceptTrackingId();
                modelContext.getUserModel().setUserId(result.getUser().getId());
                C1Logger.verbose("userId was set. Resetting obsolete loginTicket, globalSessionToken, serviceSessionTicket, serviceSessionToken.");
                webServiceCallback.onSuccess(status, result);
            }

            @Override
            public void onCancel() {
                webServiceCallback.onCancel();
            }

            @Override
            public void onFailure(Exception e) {
                webServiceCallback.onFailure(e);
            }
        }).executeTask();
    }

    /**
     * The callback comes before the data array in this signature, unlike most methods here; JWT
     * mode omits the user id.
     */
    public void setUserOptIns(String userId, WebServiceCallback<Void> webServiceCallback, ModifyUserOptinParameterInfo[] data) {
        Call<Void> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.userOptInSetJwt(data);
                break;
            default:
                call = service.userOptInSet(userId, data);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Ends the global SSO session through the factory overload that also takes 404. On OK the user
     * model is cleared except for the tracking id; a non-OK status leaves it intact but still
     * reaches the caller.
     */
    public void terminateGlobalSSOSession(String globalSessionToken, final WebServiceCallback<Void> webServiceCallback) {
        Call<Void> call = service.externalssoTerminateGlobalSSOSessions(globalSessionToken);

        commonAsyncTaskFactory.create(call, 404, timeProvider, connectorSettings, context, new WebServiceCallback<Void>() {
            @Override
            public void onSuccess(ApiResponseStatus status, Void result) {
                if(status == ApiResponseStatus.OK) {
                    modelContext.getUserModel().deleteExceptTrackingId();
                    C1Logger.verbose("globalSessionToken was reset. Resetting loginTicket, serviceSessionTicket, serviceSessionToken, userId as well.");
                }
                webServiceCallback.onSuccess(status, result);
            }

            @Override
            public void onCancel() {
                webServiceCallback.onCancel();
            }

            @Override
            public void onFailure(Exception e) {
                webServiceCallback.onFailure(e);
            }
        }).executeTask();
    }

    /**
     * Ends the global session through the same 404-taking overload, with the same OK-only reset
     * that keeps the tracking id.
     */
    public void terminateGlobalSession(String globalSessionToken, final WebServiceCallback<Void> webServiceCallback) {
        Call<Void> call = service.authTerminateGlobalSessions(globalSessionToken);

        commonAsyncTaskFactory.create(call, 404, timeProvider, connectorSettings, context, new WebServiceCallback<Void>() {
            @Override
            public void onSuccess(ApiResponseStatus status, Void result) {
                if(status == ApiResponseStatus.OK) {
                    modelContext.getUserModel().deleteExceptTrackingId();
                    C1Logger.verbose("globalSessionToken was reset. Resetting loginTicket, serviceSessionTicket, serviceSessionToken, userId as well.");
                }
                webServiceCallback.onSuccess(status, result);
            }

            @Override
            public void onCancel() {
                webServiceCallback.onCancel();
            }

            @Override
            public void onFailure(Exception e) {
                webServiceCallback.onFailure(e);
            }
        }).executeTask();
    }

    /**
     * Calls the same endpoint as terminateGlobalSession but through the plain factory overload and
     * with the caller's own callback, so local user state is left untouched.
     */
    public void terminateRemoteGlobalSession(String globalSessionToken, WebServiceCallback<Void> webServiceCallback) {
        Call<Void> call = service.authTerminateGlobalSessions(globalSessionToken);
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Ends one service SSO session. On OK only session_service_id and service_ticket are deleted,
     * so the global session, login ticket and user id remain.
     */
    public void terminateServiceSSOSession(String globalSessionToken, String serviceId, final WebServiceCallback<Void> webServiceCallback) {
        Call<Void> call = service.externalssoTerminateServiceSSOSession(globalSessionToken, serviceId);

        commonAsyncTaskFactory.create(call, 404, timeProvider, connectorSettings, context, new WebServiceCallback<Void>() {
            @Override
            public void onSuccess(ApiResponseStatus status, Void result) {
                if(status == ApiResponseStatus.OK) {
                    modelContext.getUserModel().delete("session_service_id", "service_ticket");
                    C1Logger.verbose("serviceSessionToken was reset. Resetting serviceSessionTicket as well.");
                }
                webServiceCallback.onSuccess(status, result);
            }

            @Override
            public void onCancel() {
                webServiceCallback.onCancel();
            }

            @Override
            public void onFailure(Exception e) {
                webServiceCallback.onFailure(e);
            }
        }).executeTask();
    }

    /**
     * Same local effect as terminateServiceSSOSession, for a service session created by password
     * login.
     */
    public void terminateServiceSession(String globalSessionToken, String sessionServiceId, final WebServiceCallback<Void> webServiceCallback) {
        Call<Void> call = service.authTerminateServiceSession(globalSessionToken, sessionServiceId);

        commonAsyncTaskFactory.create(call, 404, timeProvider, connectorSettings, context, new WebServiceCallback<Void>() {
            @Override
            public void onSuccess(ApiResponseStatus status, Void result) {
                if(status == ApiResponseStatus.OK) {
                    modelContext.getUserModel().delete("session_service_id", "service_ticket");
                    C1Logger.verbose("serviceSessionToken was reset. Resetting serviceSessionTicket as well.");
                }
                webServiceCallback.onSuccess(status, result);
            }

            @Override
            public void onCancel() {
                webServiceCallback.onCancel();
            }

            @Override
            public void onFailure(Exception e) {
                webServiceCallback.onFailure(e);
            }
        }).executeTask();
    }

    /**
     * Serializes the JSONArray to a string and sends it as a raw request body, so the Moshi
     * converter does not touch it. After the caller's onSuccess returns, updateDeviceInfo may
     * start a device update based on the stream status, with null passed as its app id.
     */
    public void trackEvents(final String serviceId, final String appId, JSONArray events, final WebServiceCallback<C1ConnectorFlushEventsResponse> webServiceCallback) {
        String json = events.toString();
        // The utf-8 charset in the media type makes OkHttp encode the JSON string as UTF-8 bytes.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Call<C1ConnectorFlushEventsResponse> call = service.trackingSendEvents(serviceId, appId, body);
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, new WebServiceCallback<C1ConnectorFlushEventsResponse>() {
            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorFlushEventsResponse result) {
                // The caller is notified before the device update starts, so it never waits on
                // that update and cannot see its outcome.
                webServiceCallback.onSuccess(status, result);
                updateDeviceInfo(serviceId, null, result);
            }

            @Override
            public void onCancel() {
                webServiceCallback.onCancel();
            }

            @Override
            public void onFailure(Exception e) {
                webServiceCallback.onFailure(e);
            }
        }).executeTask();
    }

    /**
     * Updates one contractor by id; JWT mode omits the user id.
     */
    public void updateContractor(String userId, String contractorId, WebServiceCallback<Void> webServiceCallback) {
        Call<Void> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.updateContractorJwt(contractorId);
                break;
            default:
                call = service.updateContractor(userId, contractorId);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Requires a stored tracking id: without one it calls onFailure on the calling thread with a
     * plain Exception and sends nothing. Otherwise any success replaces the stored tracking id
     * with the one in the response.
     */
    public void updateDeviceForService(DeviceParameterInfo deviceParameterInfo, final WebServiceCallback<C1ConnectorTrackingIdResponse> webServiceCallback) {
        String trackingId = modelContext.getUserModel().getTrackingId();
        if(TextUtils.isEmpty(trackingId)) {
            webServiceCallback.onFailure(new Exception("Can't update device parameters due to missing trackingId"));
        } else {
            Call<C1ConnectorTrackingIdResponse> call = service.updateDevice(deviceParameterInfo.getServiceId(), trackingId, deviceParameterInfo);
            commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, new WebServiceCallback<C1ConnectorTrackingIdResponse>() {
                @Override
                public void onSuccess(ApiResponseStatus status, C1ConnectorTrackingIdResponse result) {
                    modelContext.getUserModel().setTrackingId(result.getTracking_id());
                    webServiceCallback.onSuccess(status, result);
                }

                @Override
                public void onCancel() {
                    webServiceCallback.onCancel();
                }

                @Override
                public void onFailure(Exception e) {
                    webServiceCallback.onFailure(e);
                }
            }).executeTask();
        }
    }

    /**
     * Picks one of sixteen endpoints: JWT or not, times four states, times whether serviceId is
     * non-empty. Example: JWT mode, LOCK and serviceId s1 call
     * userAccountServiceSetStateLockedJwt(s1); default mode, UNLOCK and an empty serviceId call
     * userAccountSetStateUnlocked(userId). A state matched by no case leaves call null, and a null
     * state throws NullPointerException at the switch.
     */
    public void updateUserAccountState(String userId, ManagerEntity.UserState state, String serviceId, WebServiceCallback<C1ConnectorUpdateUserAccountStateResponse> webServiceCallback) {
        Call<C1ConnectorUpdateUserAccountStateResponse> call = null;
        // Null and empty strings both count as no service id, so either selects the account-wide
        // endpoint.
        boolean hasServiceId = !TextUtils.isEmpty(serviceId);
        switch (connectorSettings.getSessionMode()) {
            case JWT:
                switch (state) {
                    case LOCK:
                        call = hasServiceId ? service.userAccountServiceSetStateLockedJwt(serviceId) : service.userAccountSetStateLockedJwt();
                        break;
                    case UNLOCK:
                        call = hasServiceId ? service.userAccountServiceSetStateUnlockedJwt(serviceId) : service.userAccountSetStateUnlockedJwt();
                        break;
                    case ACTIVATE:
                        call = hasServiceId ? service.userAccountServiceSetStateActiveJwt(serviceId) : service.userAccountSetStateActiveJwt();
                        break;
                    case DEACTIVATE:
                        call = hasServiceId ? service.userAccountServiceSetStateInactiveJwt(serviceId) : service.userAccountSetStateInactiveJwt();
                        break;
                }
                break;
            default:
                switch (state) {
                    case LOCK:
                        call = hasServiceId ? service.userAccountServiceSetStateLocked(userId, serviceId) : service.userAccountSetStateLocked(userId);
                        break;
                    case UNLOCK:
                        call = hasServiceId ? service.userAccountServiceSetStateUnlocked(userId, serviceId) : service.userAccountSetStateUnlocked(userId);
                        break;
                    case ACTIVATE:
                        call = hasServiceId ? service.userAccountServiceSetStateActive(userId, serviceId) : service.userAccountSetStateActive(userId);
                        break;
                    case DEACTIVATE:
                        call = hasServiceId ? service.userAccountServiceSetStateInactive(userId, serviceId) : service.userAccountSetStateInactive(userId);
                        break;
                }
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * The alias is wrapped in a ChangeLoginAliasParameterInfo body; JWT mode omits the user id.
     */
    public void updateUserLoginAlias(String userId, String alias, WebServiceCallback<Void> webServiceCallback) {
        Call<Void> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.userLoginUpdateAliasJwt(new ChangeLoginAliasParameterInfo(alias));
                break;
            default:
                call = service.userLoginUpdateAlias(userId, new ChangeLoginAliasParameterInfo(alias));
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * The second argument, named alias, is wrapped in a ChangeLoginParameterInfo body; JWT mode
     * omits the user id.
     */
    public void updateUserLoginName(String userId, String alias, WebServiceCallback<Void> webServiceCallback) {
        Call<Void> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.userLoginUpdateNameJwt(new ChangeLoginParameterInfo(alias));
                break;
            default:
                call = service.userLoginUpdateName(userId, new ChangeLoginParameterInfo(alias));
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * ChangePasswordParameterInfo takes the old password first and the new one second, the reverse
     * of this method's parameter order.
     */
    public void updateUserLoginPassword(String userId, String newPassword, String oldPassword, WebServiceCallback<Void> webServiceCallback) {
        Call<Void> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.userLoginUpdatePasswordJwt(new ChangePasswordParameterInfo(oldPassword, newPassword));
                break;
            default:
                call = service.userLoginUpdatePassword(userId, new ChangePasswordParameterInfo(oldPassword, newPassword));
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Flattens the array into a map keyed by each entry's lowercased enum name with getValue as
     * its value; duplicate entries keep the last value, and a null array throws before any
     * request.
     */
    public void updateUserMasterData(String userId, UserMasterEntity.Data[] data, WebServiceCallback<Void> webServiceCallback) {
        Call<Void> call;
        HashMap<String, String> queryParameter = new HashMap<>();

        for(UserMasterEntity.Data entry : data) {
            queryParameter.put(entry.toString().toLowerCase(), entry.getValue());
        }

        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.userUpdateMasterDataJwt(queryParameter);
                break;
            default:
                call = service.userUpdateMasterData(userId, queryParameter);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Checks a configuration id for a store and app; it has no session-mode branch and changes no
     * local state.
     */
    public void validateCockpitConfiguration(String storeId, String appId, String configurationId, WebServiceCallback<C1ValidateCockpitConfigurationResponse> webServiceCallback) {
        Call<C1ValidateCockpitConfigurationResponse> call = service.validateCockpitConfiguration(storeId, appId, configurationId);
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * The app id comes from the settings rather than from the caller, and the refresh token
     * travels in a ValidateAppleSignInParameterInfo body.
     */
    public void validateCurrentUser(String userId, String storeId, String refreshToken, WebServiceCallback<C1ValidateAppleRefreshtokenResult> callback) {
        Call<C1ValidateAppleRefreshtokenResult> call = service.validateAppleRefreshToken(userId, storeId, connectorSettings.getAppId(), new ValidateAppleSignInParameterInfo(refreshToken));
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, callback).executeTask();
    }

    /**
     * Pure check of a global session token; unlike the create and terminate methods, it never
     * changes the user model.
     */
    public void validateGlobalSession(String globalSessionToken, WebServiceCallback<C1ConnectorSessionResponse> webServiceCallback) {
        Call<C1ConnectorSessionResponse> call = service.authValidateGlobalSession(globalSessionToken);
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Checks a service SSO session and passes keepAlive through as given; local state is left
     * untouched.
     */
    public void validateServiceSSOSession(String globalSessionToken, String serviceId, boolean keepAlive, WebServiceCallback<Void> webServiceCallback) {
        Call<Void> call = service.externalssoValidateServiceSSOSession(globalSessionToken, serviceId, keepAlive);
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Checks a service session against its global session token; no local state changes.
     */
    public void validateServiceSession(String globalSessionToken, String sessionServiceId, WebServiceCallback<C1ConnectorSessionResponse> webServiceCallback) {
        Call<C1ConnectorSessionResponse> call = service.authValidateServiceSession(globalSessionToken, sessionServiceId);
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * ALL and null both mean no action_type entry in getUserGroups; REALTIME and CAMPAIGN become
     * their lowercase names.
     */
    public enum ActionType {ALL, REALTIME, CAMPAIGN}
    /**
     * Chooses the query key in getContentRecommendations: tracking_id, user_id or jwt, or cms_id.
     */
    public enum IdType {TRACKING, USER, CMS}

    /**
     * JWT mode drops storeId and sends only the query map. A null parameterInfo becomes an empty
     * map, so the service method never receives a null map.
     */
    public void getEntitlements(String storeId, EntitlementParameterInfo parameterInfo, WebServiceCallback<C1ConnectorGetEntitlementsResponse> webServiceCallback) {
        Call<C1ConnectorGetEntitlementsResponse> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.userGetEntitlementJwt(parameterInfo != null ? parameterInfo.getQueryMap() : new HashMap<String, String>());
                break;
            default:
                call = service.userGetEntitlement(storeId, parameterInfo != null ? parameterInfo.getQueryMap() : new HashMap<String, String>());
        }
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Tracking-id variant with the same null-to-empty-map rule; it has no session-mode branch.
     */
    public void getEntitlementsByTrackingId(String trackingId, EntitlementParameterInfo parameterInfo, WebServiceCallback<C1ConnectorGetEntitlementsResponse> webServiceCallback) {
        Call<C1ConnectorGetEntitlementsResponse> call = service.userGetEntitlementByTrackingId(trackingId, parameterInfo != null ? parameterInfo.getQueryMap() : new HashMap<String, String>());
        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

    /**
     * Service-level overload of getUserAccountState; JWT mode omits the user id but still sends
     * serviceId.
     */
    public void getUserAccountState(String userId, String serviceId, WebServiceCallback<C1ConnectorGetUserStateResponse> webServiceCallback) {
        Call<C1ConnectorGetUserStateResponse> call;
        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call = service.userAccountServiceGetStateJwt(serviceId);
                break;
            default:
                call = service.userAccountServiceGetState(userId, serviceId);
        }

        commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, webServiceCallback).executeTask();
    }

}
