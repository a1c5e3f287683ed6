package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void eachUserHasOwnStoreAndUdidThatComeBackWithTheUser() {
        Context ctx = RuntimeEnvironment.getApplication();
        // nanoTime suffixes keep the user names unique, so no store left from another run is
        // found.
        String alice = "settings-test-alice." + System.nanoTime();
        String bob = "settings-test-bob." + System.nanoTime();

        // initForUser returns true when it opens a different user's store, and false when that
        // user's store is already open.
        assertTrue(Settings.initForUser(ctx, alice));
        Settings a = Settings.get();
        a.setUserSsoToken("token-of-alice");
        a.setPrintAboServiceURL("https://print.example/alice");
        a.setString(8, "3.0.4");
        // Saved before switching users, so the values come back when alice is opened again.
        a.save();
        assertFalse("the same user keeps the open store", Settings.initForUser(ctx, alice));
        assertSame(a, Settings.get());

        assertTrue(Settings.initForUser(ctx, bob));
        Settings b = Settings.get();
        assertNull(b.getUserSsoToken());
        // Slot 8 is kept per user like the token, so bob starts without it.
        assertNull(b.getString(8));
        assertNotEquals(a.getUDID(), b.getUDID());
        b.setUserSsoToken("token-of-bob");

        assertTrue(Settings.initForUser(ctx, alice));
        Settings again = Settings.get();
        assertEquals("token-of-alice", again.getUserSsoToken());
        assertEquals("https://print.example/alice", again.getPrintAboServiceURLs(null)[0]);
        assertEquals("3.0.4", again.getString(8));
        // The UDID is derived, not random: the MD5 of the user name, a dot and the device
        // identifier. It is the same each time the user returns.
        assertEquals(a.getUDID(), again.getUDID());
        assertEquals(Settings.calculateMD5(alice + "." + Settings.getDeviceIdentifier()), again.getUDID());

        // A null user switches to the C.NULL_ACCOUNT_UID store, which has no token.
        assertTrue(Settings.initForUser(ctx, null));
        assertEquals(C.NULL_ACCOUNT_UID, Settings.get().getUserId());
        assertNull(Settings.get().getUserSsoToken());
    }
}
