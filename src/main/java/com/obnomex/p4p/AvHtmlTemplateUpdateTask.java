/*
 * A background thread that refreshes article-view HTML templates. It waits briefly for a network
 * connection, updates the main template from MainJSON, then updates each group's template. A
 * directory's last-modified time serves as its version stamp. A download happens only when that
 * stamp is older than the server's timestamp, and after a successful unpack the stamp is set to
 * the server's value. After a failed download, the directory is deleted only if the network is
 * still up, so the next run starts over; when offline, the existing files are kept.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AvHtmlTemplateUpdateTask extends Thread {
    public static final String TAG = AvHtmlTemplateUpdateTask.class.getSimpleName();
    List<PdfGroup> groups;
    List<AvTemplateItem> templateItems;
    /**
     * Copies what one group's template update needs: display name for logs, server date, zip URL
     * and target directory.
     */
    class AvTemplateItem{
        String name;
        Date modified;
        String zipUrl;
        File directory;

        public AvTemplateItem(PdfGroup group){
            name = group.getName();
            modified = group.getAvTemplateModified();
            zipUrl = group.getAvTemplateUrl();
            directory = PdfReader.getArticleViewHtmlTemplateDir(group.getGroupId());
        }
    }

    public AvHtmlTemplateUpdateTask(List<PdfGroup> groups){
        templateItems = new ArrayList<>();
        this.groups = groups;
    }

    public AvHtmlTemplateUpdateTask(PdfGroup group){
        templateItems = new ArrayList<>();
        groups = new ArrayList<>(1);
        groups.add(group);
    }

    @Override
    public void run() {
        // Checks once per second, so a limit of N seconds means at most N checks before giving up
        // the wait.
        for (int i=C.WAIT_FOR_CONNECTION_SECONDS; i>0; i--){
            if (Settings.hasNetwork())
                break;
            try{
                Thread.sleep(1000);
            } catch (Throwable t){

            }
        }
        // The loop can run out without finding a network, so availability is checked again before
        // any download.
        if (!Settings.hasNetwork()){
            Log.e(TAG, "Cannot update AvHtmlTemplates - no network..");
            return;
        }

        try {
            // The state or its MainJSON may not be loaded yet; in that case the main template is
            // skipped but the group templates are still processed.
            if (App.get().getState() != null
                    && App.get().getState().getMainJSON() != null) {
                MainJSON mainJson = App.get().getState().getMainJSON();
                if (mainJson.getAvHtmlTemplateZipUrl() != null) {

                    File dir = PdfReader
                            .getArticleViewHtmlTemplateDir();
                    // File.lastModified gives 0 for a missing directory, so a missing template is
                    // downloaded whenever the server timestamp is positive.
                    if (dir.lastModified() < mainJson.getAvHtmlTemplateModifiedTimestamp()) {
                        boolean bResult = FilesUtil
                                .downloadAndUnpackZipFileSync(
                                        mainJson.getAvHtmlTemplateZipUrl(), dir, true);
                        if (bResult) {
                            dir.setLastModified(mainJson.getAvHtmlTemplateModifiedTimestamp());
                        } else if (Settings.hasNetwork()){
                            FilesUtil.deleteDir(dir);
                        }

                    }
                }
            }
        } catch (Throwable t){
            Log.e(TAG, "Error processing Main AvHtmlTemplate", t);
        }


        // Groups without both a URL and a date are skipped, which also keeps item.modified
        // non-null for the getTime calls below.
        for (PdfGroup pdfGroup : groups) {
            if (pdfGroup.getAvTemplateUrl() != null
                    && pdfGroup.getAvTemplateModified() != null) {
                templateItems.add(new AvTemplateItem(pdfGroup));
            }
        }

        // Each item has its own try, so one failing group does not stop the rest.
        for (AvTemplateItem item : templateItems){
            try {
                if (item.directory.lastModified() < item.modified.getTime()){
                    boolean bResult = FilesUtil.downloadAndUnpackZipFileSync(item.zipUrl, item.directory, true);
                    if (bResult){
                        // Stamping with the server date rather than the current time means the
                        // next run compares equal and skips the download.
                        item.directory.setLastModified(item.modified.getTime());
                        Log.i(TAG, "Downloaded AvHtmlTemplate for "+item.name);
                    } else {
                        Log.e(TAG, "Error downloading AvHtmlTemplate for "+ item.name);
                        if (Settings.hasNetwork())
                            FilesUtil.deleteDir(item.directory);
                    }
                }
            } catch (Throwable t){
                Log.e(TAG, "Error processing AvHtmlTemplate for "+item.name, t);
            }
        }

    }
}
