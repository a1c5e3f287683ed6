package com.prirovan.connector.sdk.remoting;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prirovan.connector.sdk.datamodel.ApiError;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorErrorResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.ntp.C1ConnectorTimeProvider;
import com.prirovan.connector.sdk.util.ModelPrinter;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.Date;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs one Retrofit call asynchronously and reports the outcome once: onSuccess for a 2xx answer
 * (or the accepted extra status code), onCancel for a cancelled call, onFailure otherwise. The
 * Date header of every answer from the network is handed to the time provider.
 *
 * Retrofit delivers the outcome on the main thread on Android and on OkHttp's thread elsewhere.
 */
public class CommonAsyncTask<T> {

    private static final JsonAdapter<C1ConnectorErrorResponse> ERROR_ADAPTER =
            new Moshi.Builder().build().adapter(C1ConnectorErrorResponse.class);

    private final Call<T> call;
    private final Integer acceptedStatusCode;
    private final C1ConnectorTimeProvider timeProvider;
    private final C1ConnectorSettings connectorSettings;
    private final Context context;
    private final WebServiceCallback<T> callback;

    CommonAsyncTask(Call<T> call, Integer acceptedStatusCode, C1ConnectorTimeProvider timeProvider,
                    C1ConnectorSettings connectorSettings, Context context, WebServiceCallback<T> callback) {
        this.call = call;
        this.acceptedStatusCode = acceptedStatusCode;
        this.timeProvider = timeProvider;
        this.connectorSettings = connectorSettings;
        this.context = context;
        this.callback = callback;
    }

    /**
     * Starts the call. Without a network connection, or without a call at all, it fails right away
     * without a request.
     */
    public void executeTask() {
        if (call == null) {
            callback.onFailure(new IllegalArgumentException("No request for this call"));
            return;
        }
        if (!isNetworkAvailable()) {
            callback.onFailure(new IOException("No network connection"));
            return;
        }

        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, Response<T> response) {
                handleResponse(response);
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                if (c.isCanceled()) {
                    C1Logger.verbose("Call cancelled: " + describe(c));
                    callback.onCancel();
                } else {
                    C1Logger.warn("Call failed: " + describe(c) + ": " + t);
                    callback.onFailure(t instanceof Exception ? (Exception) t : new Exception(t));
                }
            }
        });
    }

    /**
     * Cancels the call; the callback then gets onCancel unless the answer has already arrived.
     */
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    private void handleResponse(Response<T> response) {
        synchronizeTime(response.raw());

        int code = response.code();
        boolean accepted = acceptedStatusCode != null && code == acceptedStatusCode;
        if (!response.isSuccessful() && !accepted) {
            Exception error = toException(response);
            C1Logger.warn("Call failed: " + describe(call) + ": " + error.getMessage());
            callback.onFailure(error);
            return;
        }

        T result = response.isSuccessful() ? response.body() : null;
        if (connectorSettings.isApiOutputEnabled()) {
            C1Logger.verbose(describe(call) + " -> " + code
                    + (result != null ? ": " + ModelPrinter.printCompleteObject(result) : ""));
        }

        try {
            callback.onSuccess(ApiResponseStatus.fromHttpCode(code), result);
        } catch (RuntimeException e) {
            // Retrofit would swallow the exception, and a caller waiting for the outcome would
            // never hear of it. This happens e.g. when a result the callback reads is missing.
            C1Logger.error("Handling the result of " + describe(call) + " failed", e);
            callback.onFailure(e);
        }
    }

    /**
     * The errors listed in the body make a C1ConnectorWebServiceException; a body without them a
     * plain WebServiceException.
     */
    private Exception toException(Response<T> response) {
        int code = response.code();
        String body = null;
        ResponseBody errorBody = response.errorBody();
        if (errorBody != null) {
            try {
                body = errorBody.string();
            } catch (IOException e) {
                body = null;
            }
        }

        ApiError[] errors = null;
        if (body != null && !body.trim().isEmpty()) {
            try {
                C1ConnectorErrorResponse errorResponse = ERROR_ADAPTER.fromJson(body);
                errors = errorResponse == null ? null : errorResponse.getErrors();
            } catch (Exception e) {
                errors = null;
            }
        }

        if (errors == null || errors.length == 0) {
            return new WebServiceException(code, "HTTP " + code + " " + response.message());
        }

        StringBuilder message = new StringBuilder("HTTP ").append(code).append(":");
        for (ApiError error : errors) {
            message.append(' ').append(error.getDescription());
        }
        return new C1ConnectorWebServiceException(code, message.toString(), errors);
    }

    /**
     * Only answers that came over the network carry the server's time; cached ones are skipped.
     */
    private void synchronizeTime(okhttp3.Response rawResponse) {
        okhttp3.Response networkResponse = rawResponse.networkResponse();
        if (networkResponse == null || timeProvider == null) {
            return;
        }
        Date serverDate = networkResponse.headers().getDate("Date");
        if (serverDate != null) {
            timeProvider.synchronize(serverDate.getTime(), networkResponse.sentRequestAtMillis(),
                    networkResponse.receivedResponseAtMillis());
        }
    }

    /**
     * A missing connectivity service or a missing permission to ask it counts as available, so
     * the request itself finds out.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return true;
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } catch (SecurityException e) {
            return true;
        }
    }

    /**
     * A request that could not be built (e.g. a missing path value) is described by its failure.
     */
    private static String describe(Call<?> call) {
        try {
            return call.request().method() + " " + call.request().url();
        } catch (RuntimeException e) {
            return "unbuilt request (" + e.getMessage() + ")";
        }
    }
}
