package com.obnomex.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * File helpers: zip unpacking, directory removal, time stamps and encrypted or XOR-masked file
 * streams.
 */
public class FilesUtil {

    /** Accepts the names of JSON files (ending in ".json", case ignored). */
    public static final FilenameFilter JSON_FILENAME_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name != null && name.toLowerCase().endsWith(".json");
        }
    };

    private static final int IV_LENGTH = 16;
    private static final String CRYPT_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    // ------------------------------------------------------------------ zip

    /**
     * Unpacks the zip file into the directory (created when missing); entries that would land
     * outside the directory are skipped.
     *
     * @param deleteZip delete the zip file after a successful unpack
     * @return whether every entry was unpacked
     */
    public static boolean zipFileUnpack(File zipFile, File destDir, boolean deleteZip) {
        if (zipFile == null || destDir == null || !zipFile.isFile())
            return false;
        try {
            if (!destDir.exists() && !destDir.mkdirs())
                return false;
            // The trailing separator makes sure a sibling such as "dest2" does not pass the prefix
            // test for "dest".
            String destPath = destDir.getCanonicalPath() + File.separator;
            byte[] buff = new byte[64 * 1024];
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            try {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    File out = new File(destDir, entry.getName());
                    // Names like "../x" resolve outside the directory and are passed over. They do
                    // not make the result false.
                    if (!out.getCanonicalPath().startsWith(destPath))
                        continue;
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    File parent = out.getParentFile();
                    if (parent != null && !parent.exists())
                        parent.mkdirs();
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                    try {
                        int n;
                        while ((n = zis.read(buff)) > 0)
                            os.write(buff, 0, n);
                    } finally {
                        os.close();
                    }
                }
            } finally {
                zis.close();
            }
        } catch (Throwable t) {
            // Any failure returns false and keeps the zip file, because deletion happens only
            // after the loop finished.
            return false;
        }
        if (deleteZip)
            zipFile.delete();
        return true;
    }

    /**
     * Downloads the zip file at url (in this thread) and unpacks it into the directory.
     *
     * @param deleteZip delete the downloaded zip file after a successful unpack (it is always
     *                  deleted when the unpack fails)
     */
    public static boolean downloadAndUnpackZipFileSync(String url, File destDir, boolean deleteZip) {
        if (url == null || destDir == null)
            return false;
        File parent = destDir.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        // The download goes to a file beside the target directory, not inside it. It is removed on
        // every failure path.
        File tmp = new File(parent, destDir.getName() + ".download.zip");
        try {
            HttpHelper.Response<Void> r = HttpHelper.downloadFile(url, tmp);
            if (r == null || !r.commStatusOk() || !tmp.isFile()) {
                tmp.delete();
                return false;
            }
            // On success with deleteZip false, the downloaded zip stays beside the directory.
            boolean ok = zipFileUnpack(tmp, destDir, deleteZip);
            if (!ok)
                tmp.delete();
            return ok;
        } catch (Throwable t) {
            tmp.delete();
            return false;
        }
    }

    // ------------------------------------------------------------------ directories

    /**
     * Deletes the directory with everything in it (or the file).
     *
     * @return whether it is gone
     */
    public static boolean deleteDir(File dir) {
        // A missing directory already counts as gone.
        if (dir == null || !dir.exists())
            return true;
        purgeDir(dir, true);
        return !dir.exists();
    }

    /**
     * Deletes everything in the directory.
     *
     * @param deleteDirItself delete the directory as well
     */
    public static void purgeDir(File dir, boolean deleteDirItself) {
        if (dir == null || !dir.exists())
            return;
        if (dir.isDirectory()) {
            // listFiles gives null when the directory cannot be listed. The children then stay,
            // and the final delete fails quietly.
            File[] files = dir.listFiles();
            if (files != null)
                for (File f : files)
                    purgeDir(f, true);
            if (deleteDirItself)
                dir.delete();
        } else {
            dir.delete();
        }
    }

    // ------------------------------------------------------------------ time stamps

    /**
     * @return the file's last modification time in ms, 0 when it does not exist
     */
    public static long getLastModified(File f) {
        return f == null ? 0 : f.lastModified();
    }

    public static boolean setLastModified(File f, long timeMs) {
        return f != null && f.setLastModified(timeMs);
    }

    // ------------------------------------------------------------------ streams

    /**
     * Reads until the buffer is full or the stream ends.
     *
     * @return the number of bytes read, -1 when the stream had ended before any byte
     */
    public static int readStreamToFillBuffer(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int n = in.read(buffer, total, buffer.length - total);
            if (n < 0)
                break;
            total += n;
        }
        // An empty buffer returns 0, not -1, since there was nothing to fill.
        return total == 0 && buffer.length > 0 ? -1 : total;
    }

    /**
     * A stream writing the file AES-encrypted with a key derived from the password (a random IV
     * leads the file). Read it back with {@link #openCryptedFileInputStream(File, String)}.
     */
    public static OutputStream openCryptedFileOutputStream(File f, String password) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CRYPT_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, cryptKey(password), new IvParameterSpec(iv));
        // The IV is written in the clear ahead of the cipher stream, and the reader takes exactly
        // these first 16 bytes back out. The returned stream must be closed, because the final
        // padded block is written only then.
        OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
        os.write(iv);
        return new CipherOutputStream(os, cipher);
    }

    public static InputStream openCryptedFileInputStream(File f, String password) throws Exception {
        InputStream is = new BufferedInputStream(new FileInputStream(f));
        byte[] iv = new byte[IV_LENGTH];
        // Fewer than 16 bytes cannot hold an IV, so the file is rejected before any decryption.
        if (readStreamToFillBuffer(is, iv) != IV_LENGTH) {
            is.close();
            throw new IOException("crypted file too short: " + f.getName());
        }
        Cipher cipher = Cipher.getInstance(CRYPT_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, cryptKey(password), new IvParameterSpec(iv));
        return new CipherInputStream(is, cipher);
    }

    private static SecretKeySpec cryptKey(String password) throws Exception {
        // A null password is treated as an empty string rather than failing.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((password == null ? "" : password).getBytes(CryptoUtil.UTF8));
        return new SecretKeySpec(CryptoUtil.genPaddedPass(hash), CryptoUtil.AES);
    }

    /**
     * A stream writing the file with each byte XOR-ed with the key, repeated over the file. The
     * same key reads it back through {@link #openXorFileInputStream(File, byte[])}.
     */
    public static OutputStream openXorFileOutputStream(File f, byte[] key) throws IOException {
        return new XorOutputStream(new BufferedOutputStream(new FileOutputStream(f)), key);
    }

    public static InputStream openXorFileInputStream(File f, byte[] key) throws IOException {
        return new XorInputStream(new BufferedInputStream(new FileInputStream(f)), key);
    }

    private static final class XorOutputStream extends FilterOutputStream {
        private final byte[] key;
        private long pos = 0;

        XorOutputStream(OutputStream out, byte[] key) {
            super(out);
            // A null or empty key is replaced by one byte so that the modulo never divides by
            // zero.
            this.key = key == null || key.length == 0 ? new byte[]{0} : key;
        }

        @Override
        public void write(int b) throws IOException {
            // pos counts every byte written over the stream's life, so the key position carries on
            // across calls. Writer and reader must count bytes the same way for the masks to line
            // up.
            out.write(b ^ key[(int) (pos++ % key.length)]);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            byte[] tmp = new byte[len];
            for (int i = 0; i < len; i++)
                tmp[i] = (byte) (b[off + i] ^ key[(int) (pos++ % key.length)]);
            out.write(tmp, 0, len);
        }
    }

    private static final class XorInputStream extends FilterInputStream {
        private final byte[] key;
        private long pos = 0;

        XorInputStream(InputStream in, byte[] key) {
            super(in);
            this.key = key == null || key.length == 0 ? new byte[]{0} : key;
        }

        @Override
        public int read() throws IOException {
            int b = in.read();
            if (b < 0)
                return b;
            // Masking keeps the result in 0..255, so a decoded byte is never taken for the
            // end-of-stream value -1.
            return (b ^ key[(int) (pos++ % key.length)]) & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = in.read(b, off, len);
            // When the stream has ended, n is -1 and the loop does nothing.
            for (int i = 0; i < n; i++)
                b[off + i] = (byte) (b[off + i] ^ key[(int) (pos++ % key.length)]);
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = in.skip(n);
            // Skipped bytes still advance the key position, so later bytes decode with the right
            // key byte.
            if (skipped > 0)
                pos += skipped;
            return skipped;
        }

        @Override
        public boolean markSupported() {
            // Reset would rewind the underlying stream but not pos, and the key would then be out
            // of step.
            return false;
        }
    }
}
