package com.obnomex.p4p.model;

/**
 * A document of the catalogue paired with the copy of it stored in the archive (the downloaded
 * version), or either one alone. It carries the data of the newer of the two and reports whether
 * the catalogue holds a newer file version than the one downloaded.
 */
public class PdfDocumentArchived extends PdfDocument {

    private boolean updated;

    public PdfDocumentArchived(PdfDocument doc) {
        copyFrom(doc);
        updated = false;
    }

    /**
     * The two documents share one id. ArchiveModel passes them in either order, so the newer one
     * is found by its PDF update time.
     */
    public PdfDocumentArchived(PdfDocument doc, PdfDocument other) {
        PdfDocument newer = doc;
        // When either update time is missing, the data of doc is kept.
        if (other.getPdfUpdate() != null && doc.getPdfUpdate() != null
                && other.getPdfUpdate().after(doc.getPdfUpdate())) {
            newer = other;
        }
        copyFrom(newer);
        // Any difference in file version sets the flag, whichever of the two is newer.
        updated = !doc.getFileVersion().equals(other.getFileVersion());
    }

    /**
     * True while the downloaded file is older than the catalogue's one.
     */
    public boolean isUpdated() {
        return updated;
    }

    /**
     * Called once the new version is downloaded again.
     */
    public void markUpdateDone() {
        updated = false;
    }
}
