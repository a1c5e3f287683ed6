package com.obnomex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.C;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptedStorageTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void valuesSurviveSaveAndLoadAlsoInKeystoreStoresWhereNoKeystoreIs() throws Exception {
        // hardware = the stores of InappMsgStore and HistoricalRestoreManager; the host has no
        // Android keystore, so they must fall back to the given key alone
        for (boolean hardware : new boolean[] {false, true}) {
            // Each pass of the loop gets its own file, so the keystore pass never reads the other
            // pass's data.
            String path = new File(dir.getRoot(), "abo" + hardware).getPath();
            byte[] key = C.get.ABO_STORE_SK("alice.device");
            CryptedStorage written = new CryptedStorage(path, key);
            written.setHardwareEnc(hardware);
            written.setString(3, "Grüße 2024-05-03");
            written.setBin(20, new byte[] {0, 7, -1});
            written.setBool(21, true);
            assertTrue(written.save());

            CryptedStorage read = new CryptedStorage(path, key);
            read.setHardwareEnc(hardware);
            assertTrue(read.load());
            assertEquals("Grüße 2024-05-03", read.getString(3));
            assertArrayEquals(new byte[] {0, 7, -1}, read.getBin(20));
            assertTrue(read.getBool(21, false));
            assertFalse(read.isSetBin(22));

            // This change is only in memory and is never saved.
            read.setString(3, "not saved");
            assertTrue(read.load());
            assertEquals("load replaces unsaved changes", "Grüße 2024-05-03", read.getString(3));
            // ISO-8859-1 maps each byte to one char, so any file content turns into a searchable
            // string. The plain date must not appear in it.
            assertFalse(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1)
                    .contains("2024-05-03"));
        }
    }

    @Test
    public void aWrongKeyAMissingOrDamagedFileReadNothing() throws Exception {
        File file = new File(dir.getRoot(), "abo");
        CryptedStorage alice = new CryptedStorage(file.getPath(), C.get.ABO_STORE_SK("alice.device"));
        alice.setString(3, "alice's");
        assertTrue(alice.save());

        CryptedStorage bob = new CryptedStorage(file.getPath(), C.get.ABO_STORE_SK("bob.device"));
        // This value is set before the failed load, to show the load clears it.
        bob.setString(4, "left over");
        assertFalse(bob.load());
        assertNull(bob.getString(3));
        assertNull("a failed load empties the store", bob.getString(4));

        // A file that does not exist makes load return false.
        assertFalse(new CryptedStorage(new File(dir.getRoot(), "none").getPath(), new byte[16]).load());

        // Flipping the lowest bit of the last byte must be enough to make load fail and leave the
        // store empty.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(raf.length() - 1);
            int last = raf.read();
            raf.seek(raf.length() - 1);
            raf.write(last ^ 1);
        }
        CryptedStorage damaged = new CryptedStorage(file.getPath(), C.get.ABO_STORE_SK("alice.device"));
        assertFalse(damaged.load());
        assertNull(damaged.getString(3));
    }
}
