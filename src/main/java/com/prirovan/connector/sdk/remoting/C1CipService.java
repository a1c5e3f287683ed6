package com.prirovan.connector.sdk.remoting;

import com.prirovan.connector.sdk.datamodel.parameter.AssignPurchaseParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.RegisterPurchaseParameterInfo;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit interface of the C1 CIP service (in-app purchases and offers), relative to the CIP base
 * URL.
 */
public interface C1CipService {

    @POST("purchase/assign")
    Call<C1ConnectorPurchaseResponse> purchaseAssignToUser(@Body AssignPurchaseParameterInfo parameterInfo);

    @POST("purchase/register")
    Call<C1ConnectorPurchaseResponse> purchaseRegister(@Body RegisterPurchaseParameterInfo parameterInfo);

    /**
     * A null store or app id makes Retrofit reject the call before anything is sent.
     */
    @GET("inappoffers/{store_id}/{app_id}")
    Call<C1ConnectorGetInAppOffersResponse> getAvailableInAppOffers(@Path("store_id") String storeId, @Path("app_id") String appId);

    /**
     * POST without a body; tracking id and property name travel only in the path.
     */
    @POST("migration/{tracking_id}/{property_name}")
    Call<Void> migrateJsonData(@Path("tracking_id") String trackingId, @Path("property_name") String propertyName);
}
