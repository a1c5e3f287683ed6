package com.prirovan.connector.sdk.remoting;

import com.prirovan.connector.sdk.datamodel.ApiOffer;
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
import com.prirovan.connector.sdk.datamodel.parameter.ModifyUserOptinParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.MultipleUserPropertiesParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.OAuthLoginParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.RegisterUserParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.UserPropertyParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ValidateAppleSignInParameterInfo;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorFlushEventsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetContractorsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetEntitlementsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetLoginTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetOptInResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetRecommendationResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetServiceTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserInfoResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserMasterDataResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserStateResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorMatchingUserGroupsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorOAuthLoginResponse;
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

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Retrofit interface of the C1 API service, relative to the API base URL. Every "Jwt" variant
 * names the user by the JWT header instead of a user id, and its path contains "jwt" so that
 * WebService's JWT interceptor adds that header.
 */
public interface C1Service {

    // region auth: login tickets, global and service sessions

    @POST("auth/login_ticket")
    Call<C1ConnectorGetLoginTicketResponse> authCreateLoginTicket();

    /**
     * Creates the global session; the session_id segments of the following auth and externalsso
     * paths take its token.
     */
    @POST("auth/session")
    Call<C1ConnectorSessionResponse> authCreateGlobalSession(@Body CreateGlobalSessionParameterInfo parameterInfo);

    /**
     * GET checks the global session; the DELETE below on the same path ends it.
     */
    @GET("auth/session/{session_id}")
    Call<C1ConnectorSessionResponse> authValidateGlobalSession(@Path("session_id") String globalSessionToken);

    /**
     * Ends one global session, named by its token; a 404 here can mean it is already gone.
     */
    @DELETE("auth/session/{session_id}")
    Call<Void> authTerminateGlobalSessions(@Path("session_id") String globalSessionToken);

    @POST("auth/service_ticket")
    Call<C1ConnectorGetServiceTicketResponse> authCreateServiceTicket(@Body CreateServiceTicketParameterInfo parameterInfo);

    /**
     * The service session is created from the body alone; validate and terminate below name it
     * under its global session.
     */
    @POST("auth/service_session")
    Call<C1ConnectorSessionResponse> authCreateServiceSession(@Body CreateServiceSessionParameterInfo parameterInfo);

    /**
     * Both tokens are path segments; a null one makes Retrofit reject the call before anything is
     * sent.
     */
    @GET("auth/session/{session_id}/service/{service}")
    Call<C1ConnectorSessionResponse> authValidateServiceSession(@Path("session_id") String globalSessionToken, @Path("service") String sessionServiceId);

    @DELETE("auth/session/{session_id}/service/{service}")
    Call<Void> authTerminateServiceSession(@Path("session_id") String globalSessionToken, @Path("service") String sessionServiceId);

    // endregion

    // region externalsso: sessions from an external SSO token

    @POST("externalsso/session")
    Call<C1ConnectorSSOSessionResponse> externalssoCreateGlobalSSOSession(@Body CreateGlobalSSOSessionParameterInfo parameterInfo);

    /**
     * The service SSO session is created under an existing global SSO session, named by its token
     * in the path.
     */
    @POST("externalsso/session/{session_id}/service/{service_id}")
    Call<C1ConnectorSSOSessionResponse> externalssoCreateServiceSSOSession(@Path("session_id") String globalSessionToken, @Path("service_id") String serviceId, @Body CreateServiceSSOSessionParameterInfo parameterInfo);

    /**
     * Retrofit sends keep_alive as "true" or "false"; the primitive cannot be null, so the
     * parameter is always present.
     */
    @GET("externalsso/session/{session_id}/service/{service_id}")
    Call<Void> externalssoValidateServiceSSOSession(@Path("session_id") String globalSessionToken, @Path("service_id") String serviceId, @Query("keep_alive") boolean keepAlive);

    /**
     * Ends the global SSO session; service SSO sessions have their own DELETE below.
     */
    @DELETE("externalsso/session/{session_id}")
    Call<Void> externalssoTerminateGlobalSSOSessions(@Path("session_id") String globalSessionToken);

    @DELETE("externalsso/session/{session_id}/service/{service_id}")
    Call<Void> externalssoTerminateServiceSSOSession(@Path("session_id") String globalSessionToken, @Path("service_id") String serviceId);

    // endregion

    // region oauth

    @POST("oauth/signin")
    Call<C1ConnectorOAuthLoginResponse> oauthSigning(@Body OAuthLoginParameterInfo parameterInfo);

    /**
     * The path lists store, app, user while the parameters list user, store, app; Retrofit binds
     * them by name, not position.
     */
    @POST("oauth/apple/{store_id}/{app_id}/{user_id}/validate")
    Call<C1ValidateAppleRefreshtokenResult> validateAppleRefreshToken(@Path("user_id") String userId, @Path("store_id") String storeId, @Path("app_id") String appId, @Body ValidateAppleSignInParameterInfo parameterInfo);

    // endregion

    // region tracking: device registration, events, tracking id data

    @POST("tracking/id")
    Call<C1ConnectorTrackingIdResponse> trackingGenerateId(@Body Object emptyBody);

    /**
     * Registers this device under a service and answers with a tracking id.
     */
    @POST("tracking/service/{service_id}/device")
    Call<C1ConnectorTrackingIdResponse> trackingGenerateIdForDevice(@Path("service_id") String serviceId, @Body DeviceParameterInfo parameterInfo);

    /**
     * PUT replaces the device data stored for an existing tracking id.
     */
    @PUT("tracking/service/{service_id}/device/{tracking_id}")
    Call<C1ConnectorTrackingIdResponse> updateDevice(@Path("service_id") String serviceId, @Path("tracking_id") String trackingId, @Body DeviceParameterInfo parameterInfo);

    /**
     * The events go as a prepared RequestBody, so no converter touches them; app_id goes in the
     * query and is left out when null.
     */
    @POST("tracking/service/{service_id}/events")
    Call<C1ConnectorFlushEventsResponse> trackingSendEvents(@Path("service_id") String serviceId, @Query("app_id") String appId, @Body RequestBody events);

    /**
     * Stores the property under the tracking id, so it needs no user id or JWT.
     */
    @POST("tracking/{tracking_id}/properties/{category}")
    Call<Void> addUserPropertyToTrackingId(@Path("tracking_id") String trackingId, @Path("category") String propertyCategoryName, @Body UserPropertyParameterInfo parameterInfo);

    /**
     * The path has category before name, the parameters name before category; binding is by name.
     */
    @GET("tracking/{tracking_id}/properties/{category}/{name}")
    Call<C1UserPropertyResponse> getUserPropertyForTrackingId(@Path("tracking_id") String trackingId, @Path("name") String name, @Path("category") String category);

    /**
     * Every map entry becomes a query parameter; a null map, key or value makes Retrofit reject
     * the call.
     */
    @GET("tracking/{tracking_id}/entitlements")
    Call<C1ConnectorGetEntitlementsResponse> userGetEntitlementByTrackingId(@Path("tracking_id") String trackingId, @QueryMap Map<String, String> query);

    // endregion

    // region user: registration, account state, login, info, master data, opt-ins

    @POST("user")
    Call<C1ConnectorRegisterUserResponse> userRegister(@Body RegisterUserParameterInfo parameterInfo);

    /**
     * Deletes the account named by id; the Jwt variant below names it by the header instead.
     */
    @DELETE("user/{user_id}")
    Call<Void> userAccountDelete(@Path("user_id") String userId);

    /**
     * Keeps "jwt" in the path, as every Jwt variant must, or the JWT header would not be added.
     */
    @DELETE("user/jwt")
    Call<Void> userAccountDeleteJwt();

    @GET("user/{user_id}/entitlements")
    Call<C1ConnectorGetEntitlementsResponse> userGetEntitlement(@Path("user_id") String userId, @QueryMap Map<String, String> query);

    @GET("user/jwt/entitlements")
    Call<C1ConnectorGetEntitlementsResponse> userGetEntitlementJwt(@QueryMap Map<String, String> query);

    /**
     * Account-wide state; the service paths below read and set the state per service.
     */
    @GET("user/{user_id}/state")
    Call<C1ConnectorGetUserStateResponse> userAccountGetState(@Path("user_id") String userId);

    @GET("user/jwt/state")
    Call<C1ConnectorGetUserStateResponse> userAccountGetStateJwt();

    @GET("user/{user_id}/service/{service_id}/state")
    Call<C1ConnectorGetUserStateResponse> userAccountServiceGetState(@Path("user_id") String userId, @Path("service_id") String serviceId);

    @GET("user/jwt/service/{service_id}/state")
    Call<C1ConnectorGetUserStateResponse> userAccountServiceGetStateJwt(@Path("service_id") String serviceId);

    /**
     * No body: the path ending locked, unlocked, active or inactive alone picks the new state.
     */
    @PUT("user/{user_id}/state/locked")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateLocked(@Path("user_id") String userId);

    @PUT("user/{user_id}/state/unlocked")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateUnlocked(@Path("user_id") String userId);

    @PUT("user/{user_id}/state/active")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateActive(@Path("user_id") String userId);

    @PUT("user/{user_id}/state/inactive")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateInactive(@Path("user_id") String userId);

    @PUT("user/jwt/state/locked")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateLockedJwt();

    @PUT("user/jwt/state/unlocked")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateUnlockedJwt();

    @PUT("user/jwt/state/active")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateActiveJwt();

    @PUT("user/jwt/state/inactive")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateInactiveJwt();

    @PUT("user/{user_id}/service/{service_id}/state/locked")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateLocked(@Path("user_id") String userId, @Path("service_id") String serviceId);

    @PUT("user/{user_id}/service/{service_id}/state/unlocked")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateUnlocked(@Path("user_id") String userId, @Path("service_id") String serviceId);

    @PUT("user/{user_id}/service/{service_id}/state/active")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateActive(@Path("user_id") String userId, @Path("service_id") String serviceId);

    @PUT("user/{user_id}/service/{service_id}/state/inactive")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateInactive(@Path("user_id") String userId, @Path("service_id") String serviceId);

    @PUT("user/jwt/service/{service_id}/state/locked")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateLockedJwt(@Path("service_id") String serviceId);

    @PUT("user/jwt/service/{service_id}/state/unlocked")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateUnlockedJwt(@Path("service_id") String serviceId);

    @PUT("user/jwt/service/{service_id}/state/active")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateActiveJwt(@Path("service_id") String serviceId);

    @PUT("user/jwt/service/{service_id}/state/inactive")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateInactiveJwt(@Path("service_id") String serviceId);

    /**
     * Reads the login info; alias, name and password are changed by the PUTs below.
     */
    @GET("user/{user_id}/login")
    Call<C1ConnectorUserLoginNameResponse> userLoginGetInfo(@Path("user_id") String userId);

    @GET("user/jwt/login")
    Call<C1ConnectorUserLoginNameResponse> userLoginGetInfoJwt();

    @PUT("user/{user_id}/login/alias")
    Call<Void> userLoginUpdateAlias(@Path("user_id") String userId, @Body ChangeLoginAliasParameterInfo parameterInfo);

    @PUT("user/jwt/login/alias")
    Call<Void> userLoginUpdateAliasJwt(@Body ChangeLoginAliasParameterInfo parameterInfo);

    @PUT("user/{user_id}/login/name")
    Call<Void> userLoginUpdateName(@Path("user_id") String userId, @Body ChangeLoginParameterInfo parameterInfo);

    @PUT("user/jwt/login/name")
    Call<Void> userLoginUpdateNameJwt(@Body ChangeLoginParameterInfo parameterInfo);

    /**
     * The password change travels in the body, not in the path or query.
     */
    @PUT("user/{user_id}/login/password")
    Call<Void> userLoginUpdatePassword(@Path("user_id") String userId, @Body ChangePasswordParameterInfo parameterInfo);

    @PUT("user/jwt/login/password")
    Call<Void> userLoginUpdatePasswordJwt(@Body ChangePasswordParameterInfo parameterInfo);

    /**
     * Retrofit leaves out a null filter, so the call then asks without a filter.
     */
    @GET("user/{user_id}/info")
    Call<C1ConnectorGetUserInfoResponse> userGetInfo(@Path("user_id") String userId, @Query("filter") String filter);

    @GET("user/jwt/info")
    Call<C1ConnectorGetUserInfoResponse> userGetInfoJwt(@Query("filter") String filter);

    @GET("user/{user_id}/masterdata")
    Call<C1ConnectorGetUserMasterDataResponse> userGetMasterData(@Path("user_id") String userId);

    @GET("user/jwt/masterdata")
    Call<C1ConnectorGetUserMasterDataResponse> userGetMasterDataJwt();

    @GET("user/{user_id}/masterdata/{key}")
    Call<C1ConnectorGetUserMasterDataResponse> userGetMasterDataValue(@Path("user_id") String userId, @Path("key") String key);

    @GET("user/jwt/masterdata/{key}")
    Call<C1ConnectorGetUserMasterDataResponse> userGetMasterDataValueJwt(@Path("key") String key);

    /**
     * The values go as query parameters of a PUT, not as a body; the QueryMap rules on null apply.
     */
    @PUT("user/{user_id}/masterdata")
    Call<Void> userUpdateMasterData(@Path("user_id") String userId, @QueryMap Map<String, String> values);

    @PUT("user/jwt/masterdata")
    Call<Void> userUpdateMasterDataJwt(@QueryMap Map<String, String> values);

    /**
     * Removes a single field, named by its key.
     */
    @DELETE("user/{user_id}/masterdata/{key}")
    Call<Void> userDeleteMasterDataValue(@Path("user_id") String userId, @Path("key") String key);

    @DELETE("user/jwt/masterdata/{key}")
    Call<Void> userDeleteMasterDataValueJwt(@Path("key") String key);

    /**
     * Answers with an array, one element per opt-in; query values follow the QueryMap rules.
     */
    @GET("user/{user_id}/optin")
    Call<C1ConnectorGetOptInResponse[]> userOptInGet(@Path("user_id") String userId, @QueryMap Map<String, String> query);

    @GET("user/jwt/optin")
    Call<C1ConnectorGetOptInResponse[]> userOptInGetJwt(@QueryMap Map<String, String> query);

    /**
     * The body is an array, so several opt-ins change in one call.
     */
    @PUT("user/{user_id}/optin")
    Call<Void> userOptInSet(@Path("user_id") String userId, @Body ModifyUserOptinParameterInfo[] optIns);

    @PUT("user/jwt/optin")
    Call<Void> userOptInSetJwt(@Body ModifyUserOptinParameterInfo[] optIns);

    // endregion

    // region user: bookmarks and read documents

    @POST("user/{user_id}/bookmarks/{content_id}/{document_id}")
    Call<Void> userAddBookmark(@Path("user_id") String userId, @Path("content_id") String contentId, @Path("document_id") String documentId, @Body BookmarkParameterInfo parameterInfo);

    @POST("user/jwt/bookmarks/{content_id}/{document_id}")
    Call<Void> userAddBookmarkJwt(@Path("content_id") String contentId, @Path("document_id") String documentId, @Body BookmarkParameterInfo parameterInfo);

    /**
     * Retrofit leaves out a null location; the bookmark is then named by content and document id
     * alone.
     */
    @DELETE("user/{user_id}/bookmarks/{content_id}/{document_id}")
    Call<Void> userDeleteBookmark(@Path("user_id") String userId, @Path("content_id") String contentId, @Path("document_id") String documentId, @Query("location") String location);

    @DELETE("user/jwt/bookmarks/{content_id}/{document_id}")
    Call<Void> userDeleteBookmarkJwt(@Path("content_id") String contentId, @Path("document_id") String documentId, @Query("location") String location);

    /**
     * Lists the bookmarks of one content id; the filter is left out when null.
     */
    @GET("user/{user_id}/bookmarks/{content_id}")
    Call<C1GetBookmarksResponse[]> userGetBookmarks(@Path("user_id") String userId, @Path("content_id") String contentId, @Query("filter") String filter);

    @GET("user/jwt/bookmarks/{content_id}")
    Call<C1GetBookmarksResponse[]> userGetBookmarksJwt(@Path("content_id") String contentId, @Query("filter") String filter);

    /**
     * Asks whether one document is bookmarked; same path as the DELETE above.
     */
    @GET("user/{user_id}/bookmarks/{content_id}/{document_id}")
    Call<C1IsBookmarkedResponse> userIsBookmarked(@Path("user_id") String userId, @Path("content_id") String contentId, @Path("document_id") String documentId, @Query("location") String location);

    @GET("user/jwt/bookmarks/{content_id}/{document_id}")
    Call<C1IsBookmarkedResponse> userIsBookmarkedJwt(@Path("content_id") String contentId, @Path("document_id") String documentId, @Query("location") String location);

    @GET("user/{user_id}/documents/read")
    Call<C1GetUserReadDocumentsResponse[]> userGetReadDocuments(@Path("user_id") String userId, @Query("filter") String filter);

    @GET("user/jwt/documents/read")
    Call<C1GetUserReadDocumentsResponse[]> userGetReadDocumentsJwt(@Query("filter") String filter);

    // endregion

    // region user: properties

    @POST("user/{user_id}/properties/{category}")
    Call<C1UserPropertyResponse> addUserProperty(@Path("user_id") String userId, @Path("category") String propertyCategoryName, @Body UserPropertyParameterInfo parameterInfo);

    @POST("user/jwt/properties/{category}")
    Call<C1UserPropertyResponse> addUserPropertyJwt(@Path("category") String propertyCategoryName, @Body UserPropertyParameterInfo parameterInfo);

    /**
     * One category per batch; the answer is an array of properties.
     */
    @POST("user/{user_id}/properties/{category}/batch")
    Call<C1UserPropertyResponse[]> addMultipleUserProperties(@Path("user_id") String userId, @Path("category") String propertyCategoryName, @Body MultipleUserPropertiesParameterInfo parameterInfo);

    @POST("user/jwt/properties/{category}/batch")
    Call<C1UserPropertyResponse[]> addMultipleUserPropertiesJwt(@Path("category") String propertyCategoryName, @Body MultipleUserPropertiesParameterInfo parameterInfo);

    @GET("user/{user_id}/properties/{category}")
    Call<C1UserPropertyResponse[]> getAllUserProperties(@Path("user_id") String userId, @Path("category") String propertyCategoryName);

    @GET("user/jwt/properties/{category}")
    Call<C1UserPropertyResponse[]> getAllUserPropertiesJwt(@Path("category") String propertyCategoryName);

    /**
     * Reads by name, while deleteUserProperty names the property by id.
     */
    @GET("user/{user_id}/properties/{category}/{name}")
    Call<C1UserPropertyResponse> getUserProperty(@Path("user_id") String userId, @Path("name") String name, @Path("category") String category);

    @GET("user/jwt/properties/{category}/{name}")
    Call<C1UserPropertyResponse> getUserPropertyJwt(@Path("name") String name, @Path("category") String category);

    /**
     * Deletes by property id, not by name.
     */
    @DELETE("user/{user_id}/properties/{category}/{id}")
    Call<Void> deleteUserProperty(@Path("user_id") String userId, @Path("category") String propertyCategoryName, @Path("id") String id);

    @DELETE("user/jwt/properties/{category}/{id}")
    Call<Void> deleteUserPropertyJwt(@Path("category") String propertyCategoryName, @Path("id") String id);

    // endregion

    // region user: contractors

    @GET("user/{user_id}/contractors")
    Call<C1ConnectorGetContractorsResponse> getContractors(@Path("user_id") String userId);

    @GET("user/jwt/contractors")
    Call<C1ConnectorGetContractorsResponse> getContractorsJwt();

    /**
     * PUT without a body; the contractor id in the path is all it sends.
     */
    @PUT("user/{user_id}/contractors/{contractor_id}")
    Call<Void> updateContractor(@Path("user_id") String userId, @Path("contractor_id") String contractorId);

    @PUT("user/jwt/contractors/{contractor_id}")
    Call<Void> updateContractorJwt(@Path("contractor_id") String contractorId);

    @DELETE("user/{user_id}/contractors/{contractor_id}")
    Call<Void> deleteContractor(@Path("user_id") String userId, @Path("contractor_id") String contractorId);

    @DELETE("user/jwt/contractors/{contractor_id}")
    Call<Void> deleteContractorJwt(@Path("contractor_id") String contractorId);

    /**
     * Deletes all contractors of the user at once; it differs from the single delete only by the
     * missing contractor segment.
     */
    @DELETE("user/{user_id}/contractors")
    Call<Void> deleteContractors(@Path("user_id") String userId);

    @DELETE("user/jwt/contractors")
    Call<Void> deleteContractorsJwt();

    // endregion

    // region store: offers, user groups, recommendations, cockpit

    @GET("offer/{store_id}")
    Call<ApiOffer[]> offerGet(@Path("store_id") String storeId);

    /**
     * The params become query parameters; a null key or value makes Retrofit reject the call.
     */
    @GET("usergroups/{store_id}/matching")
    Call<C1ConnectorMatchingUserGroupsResponse> getMatchingUserGroups(@Path("store_id") String storeId, @QueryMap Map<String, String> params);

    @GET("recommendation/{store_id}")
    Call<C1ConnectorGetRecommendationResponse> getContentRecommendation(@Path("store_id") String storeId, @QueryMap Map<String, String> query);

    /**
     * Store, app and configuration id are all path segments; a null one stops the call before
     * sending.
     */
    @GET("cockpit/{store_id}/{app_id}/configuration/{configuration_id}")
    Call<C1ValidateCockpitConfigurationResponse> validateCockpitConfiguration(@Path("store_id") String storeId, @Path("app_id") String appId, @Path("configuration_id") String configurationId);

    // endregion
}
