/*
 * Loads a JSON configuration from an encrypted local file at construction, then queues a download
 * of a newer copy from the configured URL unless tracking is off. Each downloaded config is
 * stamped with the tracker time under cfgDownloadTimestamp and written back to the file. Validity
 * and freshness checks compare that stamp against two different age limits. A failure at any step
 * is logged and leaves the current config in place, which is null if the file could not be read.
 */
package com.obnomex.analytics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Holds the tracking configuration, persisted locally and refreshed from the config URL.
 */
class ConfigManager
{
    protected P4PLifeTracker tracker;
    /**
     * Null until either the file load or a download succeeds; isConfigValid and hasServerUrl treat
     * null as invalid.
     */
    protected JSONObject config;

    ConfigManager(P4PLifeTracker tracker)
    {
        this.tracker = tracker;

        InputStream s = null;
        try
        {
            // The file holds one modified-UTF string, the config's JSON text, as written by
            // saveToFile.
            s = tracker.openDecryptingStream(tracker.mInitParams.mCfgFile);
            DataInputStream d = new DataInputStream(s);
            String data = d.readUTF();
            config = new JSONObject(data);
            d.close();
        }
        catch (Throwable t)
        {
            tracker.log("Config.load()", t);
        }
        finally
        {
            try
            { s.close(); }
            catch (Throwable e)
            { }
        }

        // Runs after the file load so the freshness check inside the task can see the loaded
        // stamp.
        refreshFromServer();
    }

    public boolean isConfigValid()
    {
        // A config without a stamp counts as downloaded at 0, so its age equals the current
        // tracker timestamp.
        return config != null &&
                tracker.getTimestamp() - config.optLong("cfgDownloadTimestamp", 0) < P4PLifeTracker.VALID_MAX_CONFIG_AGE_SECONDS;
    }

    void refreshFromServer()
    {
        if (TrackingManager.get().trackingIsOFF())
            return;

        tracker.mExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Checked on the executor thread, so a refresh queued just after a successful
                    // download finds a fresh stamp and does nothing.
                    if ((config != null && tracker.getTimestamp() - config.optLong("cfgDownloadTimestamp", 0) < P4PLifeTracker.UP_TO_DATE_MAX_CONFIG_AGE_SECONDS))
                        return;

                    OkHttpClient client = tracker.buildHttpClient();
                    Request.Builder builder = new Request.Builder();
                    builder.url(tracker.mInitParams.mConfigUrl);
                    if (tracker.mInitParams.mCustomUserAgent != null)
                        builder.header("User-Agent", tracker.mInitParams.mCustomUserAgent);
                    Request request = builder.build();
                    Response response = client.newCall(request).execute();
                    int code = response.code();
                    Date lastModified = response.headers().getDate("Last-Modified");
                    String body = response.body().string();
                    // Any other status leaves the current config and file unchanged.
                    if (code == 200)
                    {
                        JSONObject json = new JSONObject(body);
                        // The stamp is stored inside the JSON so it survives the round trip
                        // through the file.
                        json.put("cfgDownloadTimestamp", tracker.getTimestamp());
                        config = json;
                        saveToFile();
                    }
                }
                catch (Throwable t)
                {
                    tracker.log("Config.loadFromServer.run()", t);
                }
            }
        });
    }

    void saveToFile()
    {
        OutputStream o = null;
        try
        {
            o = tracker.openEncryptingStream(tracker.mInitParams.mCfgFile);
            DataOutputStream d = new DataOutputStream(o);
            String data = config.toString();
            // writeUTF accepts at most 65535 encoded bytes; a larger config throws and is only
            // logged.
            d.writeUTF(data);
            d.flush();
            d.close();
        }
        catch (Throwable t)
        {
            tracker.log("Config.save()", t);
        }
        finally
        {
            try
            { o.close(); }
            catch (Throwable e)
            { }
        }
    }

    public boolean hasServerUrl()
    {
        // optString returns an empty string for a missing key, so the length check is what rejects
        // a missing url.
        String url = config != null ? config.optString("url") : null;
        return isConfigValid() && url != null && url.length() > 0;
    }
}
