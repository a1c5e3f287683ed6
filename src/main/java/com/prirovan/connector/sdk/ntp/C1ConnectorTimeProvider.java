package com.prirovan.connector.sdk.ntp;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;

/**
 * Time for the signed request headers. With time sync enabled in the settings, it is the device
 * time corrected by the offset to the C1 server's clock, learned from the Date header of the
 * server's answers and kept across restarts; otherwise it is the plain device time.
 */
public class C1ConnectorTimeProvider {

    private static final String TIME_PREFERENCES = "com.prirovan.connector.sdk.time";
    private static final String KEY_SERVER_TIME_OFFSET = "server_time_offset";

    /**
     * The Date header has whole seconds, so a smaller offset is no measurable deviation.
     */
    private static final long HEADER_RESOLUTION_MILLIS = 1000;

    private final SharedPreferences preferences;
    private final C1ConnectorSettings connectorSettings;
    /**
     * Volatile so getTime on any thread sees the offset last set by synchronize.
     */
    private volatile long offsetMillis;

    public C1ConnectorTimeProvider(Context context, C1ConnectorSettings connectorSettings) {
        this.connectorSettings = connectorSettings;
        this.preferences = context.getSharedPreferences(TIME_PREFERENCES, Context.MODE_PRIVATE);
        // Restores the offset of earlier runs; 0 before the first synchronization.
        this.offsetMillis = preferences.getLong(KEY_SERVER_TIME_OFFSET, 0);
    }

    /**
     * @return the current time in milliseconds since the epoch
     */
    public long getTime() {
        long now = System.currentTimeMillis();
        // The stored offset is kept while sync is off and applies again once it is on.
        return connectorSettings.isNtpTimeSyncEnabled() ? now + offsetMillis : now;
    }

    /**
     * Learns the offset from one answer of the server. The server time is taken as the time in
     * the middle between sending and receiving; the header's seconds are rounded to the middle of
     * the second. Does nothing while time sync is disabled.
     *
     * @param serverTimeMillis   time of the answer's Date header
     * @param sentRequestMillis  device time the request was sent
     * @param receivedAnswerMillis device time the answer arrived
     */
    public void synchronize(long serverTimeMillis, long sentRequestMillis, long receivedAnswerMillis) {
        if (!connectorSettings.isNtpTimeSyncEnabled()) {
            return;
        }
        // A negative difference, e.g. after a device clock change, counts as no round trip.
        long roundTrip = Math.max(0, receivedAnswerMillis - sentRequestMillis);
        long deviceMiddle = sentRequestMillis + roundTrip / 2;
        // Example: sent 10000, received 10400, header 12000: round trip 400, middle 10200, offset
        // 12000 + 500 - 10200 = 2300.
        long offset = serverTimeMillis + HEADER_RESOLUTION_MILLIS / 2 - deviceMiddle;
        // An offset within 500 plus half the round trip cannot be measured, e.g. 300 with round
        // trip 400 becomes 0.
        if (Math.abs(offset) <= HEADER_RESOLUTION_MILLIS / 2 + roundTrip / 2) {
            offset = 0;
        }
        // Logs and writes the preferences only when the offset changes.
        if (offset != offsetMillis) {
            C1Logger.verbose("Server time offset changes from " + offsetMillis + " ms to " + offset + " ms");
            offsetMillis = offset;
            preferences.edit().putLong(KEY_SERVER_TIME_OFFSET, offset).apply();
        }
    }
}
