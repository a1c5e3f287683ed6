package com.obnomex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CryptoUtilTest {

    @Test
    public void encryptedTextComesBackOnlyWithItsOwnKey() {
        byte[] key = CryptoUtil.genPaddedPass("user-42".getBytes(StandardCharsets.UTF_8));
        String encrypted = CryptoUtil.encryptString("Abo 2024-05-01", key);
        assertNotNull(encrypted);
        assertNotEquals("Abo 2024-05-01", encrypted);
        assertEquals("Abo 2024-05-01", CryptoUtil.decryptString(encrypted, key));

        byte[] otherKey = CryptoUtil.genPaddedPass("user-43".getBytes(StandardCharsets.UTF_8));
        // A wrong key may give null or unreadable text, and assertNotEquals accepts both.
        assertNotEquals("Abo 2024-05-01", CryptoUtil.decryptString(encrypted, otherKey));
    }

    @Test
    public void passwordsArePaddedOrCutToAnAesKeyLength() {
        // A password shorter than 16 bytes is padded with zeros up to 16.
        assertArrayEquals(new byte[] {1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                CryptoUtil.genPaddedPass(new byte[] {1, 2}));
        // Longer input is cut to the largest AES key length that fits: 20 gives 16, 30 gives 24,
        // 40 gives 32.
        assertEquals(16, CryptoUtil.genPaddedPass(new byte[20]).length);
        assertEquals(24, CryptoUtil.genPaddedPass(new byte[30]).length);
        assertEquals(32, CryptoUtil.genPaddedPass(new byte[40]).length);
    }
}
