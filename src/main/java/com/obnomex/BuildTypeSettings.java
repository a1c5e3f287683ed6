package com.obnomex;

import android.os.StrictMode;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.BuildConfig;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * What differs between debug and release builds. Release builds add nothing; debug builds log
 * every HTTP exchange (method, URL, status, time) and report main-thread disk and network access.
 */
public class BuildTypeSettings {

    public static final String TAG = "BuildTypeSettings";

    /**
     * Called first in {@link App#onCreate()}.
     */
    public static void appOnCreate(App app) {
        // Release builds return here, so no StrictMode policy is set for them.
        if (!BuildConfig.DEBUG)
            return;
        // penaltyLog only logs each violation; the app keeps running after main-thread disk or
        // network access.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
    }

    /**
     * Called for every HTTP client the app builds.
     */
    public static void addNetworkInterceptor(OkHttpClient.Builder builder) {
        // A null builder is ignored rather than failing.
        if (!BuildConfig.DEBUG || builder == null)
            return;
        builder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                long start = System.nanoTime();
                // As a network interceptor it sees each request that goes to the network, so
                // redirects and retries are logged separately.
                Response response = chain.proceed(request);
                // The nanosecond difference is divided by 1,000,000, e.g. 2,500,000 ns logs as 2
                // ms.
                long ms = (System.nanoTime() - start) / 1000000L;
                Log.d(TAG, request.method() + " " + request.url() + " -> " + response.code() + " (" + ms + " ms)");
                // The response is passed on unread, so logging does not consume its body.
                return response;
            }
        });
    }
}
