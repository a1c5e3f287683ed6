package com.obnomex.util.download.zip;

/**
 * The manager while no storage is available: its zip directories have no directory, report status
 * 0 and their downloads fail with ZipDownload.ERROR_NO_STORAGE.
 */
public class InactiveZipDlManager extends ZipDlManager {

    InactiveZipDlManager() {
        // Null base dir: no executor is created and no directory is made.
        super(null, null);
    }

    @Override
    boolean isActive() {
        return false;
    }
}
