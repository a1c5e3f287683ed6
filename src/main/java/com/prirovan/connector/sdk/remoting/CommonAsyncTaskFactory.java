package com.prirovan.connector.sdk.remoting;

import android.content.Context;

import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.ntp.C1ConnectorTimeProvider;

import retrofit2.Call;

/**
 * Builds the task that runs one Retrofit call and reports its outcome to a WebServiceCallback.
 * WebService gets the factory passed in, so the way calls run can be replaced as a whole.
 */
public class CommonAsyncTaskFactory {

    /**
     * A task that reports every 2xx answer as success and every other status as failure.
     */
    public <T> CommonAsyncTask<T> create(Call<T> call, C1ConnectorTimeProvider timeProvider, C1ConnectorSettings connectorSettings,
                                         Context context, WebServiceCallback<T> callback) {
        return new CommonAsyncTask<>(call, null, timeProvider, connectorSettings, context, callback);
    }

    /**
     * Like the other create, but an answer with acceptedStatusCode is reported through onSuccess
     * too, with the status of that code (e.g. NOT_FOUND for 404) and no result.
     */
    public <T> CommonAsyncTask<T> create(Call<T> call, int acceptedStatusCode, C1ConnectorTimeProvider timeProvider,
                                         C1ConnectorSettings connectorSettings, Context context, WebServiceCallback<T> callback) {
        return new CommonAsyncTask<>(call, acceptedStatusCode, timeProvider, connectorSettings, context, callback);
    }
}
