/*
 * Chooses one document to auto-download from the selected region group and the Sunday group,
 * keeping only HTML or only PDF documents depending on the app mode. preRunAction picks the target
 * and requests both of its cover thumbnails. runAction starts the download of the target's preview
 * zip if it is not yet ready, and the two builders make the progress and finished notifications
 * that show the target's release date. The shared targetDocument field ties these steps together,
 * so preRunAction has to run before the others.
 */
package de.brimenex.android;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;

public class RHPAutoDownloadAction extends AutoDownloadService.Action implements ThumbListener
{
    /**
     * Pattern of day, month and four-digit year, used for the release date in both notification
     * texts.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Set only by preRunAction; stays null when neither group has a matching document, which makes
     * runAction and the finished notification return null.
     */
    PdfDocument targetDocument;

    public RHPAutoDownloadAction(boolean isRepoAllDocsTarget)
    {
        super("RHPAutoDownloadAction", isRepoAllDocsTarget);
    }

    /**
     * Takes the first filtered document of each group: the region's is the first candidate, and
     * the Sunday group's replaces it only if there is no candidate yet or it was released strictly
     * later. On equal release dates the region document is kept.
     */
    protected PdfDocument loadAutoDownloadTargetDoc()
    {

        PdfGroup curGroup = RHPApp.get().getSelectedRegionPdfGroup();
        PdfDocument docCandidate = null;
        if (curGroup != null)
        {
            boolean htmlMode = RHPApp.get().isSelectedAppModeHtml();
            Vector<PdfDocument> docs = curGroup.getDocuments();
            // The mode is read again for each group, so both groups are filtered the same way as
            // long as the mode does not change in between.
            List<PdfDocument> filteredDocs = htmlMode ? PdfDocument.htmlDocsOnly(docs) : PdfDocument.pdfDocsOnly
                    (docs);

            // An empty region group leaves no candidate, so the Sunday group alone decides in
            // that case.
            if (filteredDocs.size() > 0)
                docCandidate = filteredDocs.get(0);
        }

        //sunday
        curGroup = RHPApp.get().getSundayGroup();
        if (curGroup != null)
        {
            boolean htmlMode = RHPApp.get().isSelectedAppModeHtml();
            Vector<PdfDocument> docs = curGroup.getDocuments();
            List<PdfDocument> filteredDocs = htmlMode ? PdfDocument.htmlDocsOnly(docs) : PdfDocument.pdfDocsOnly
                    (docs);

            if (filteredDocs.size() > 0)
            {
                // Example: if the region's first document is from a Monday and the Sunday group's
                // first is from the following Sunday, the Sunday one wins because its release date
                // is after the candidate's.
                if (docCandidate == null)
                    docCandidate = filteredDocs.get(0);
                else if (filteredDocs.get(0).getReleaseDateFull().after(docCandidate.getReleaseDateFull()))
                    docCandidate = filteredDocs.get(0);
            }
        }
        return docCandidate;
    }

    /**
     * Runs before the download and sets targetDocument, which both notification builders and
     * runAction read. Without groups or documents there is no target: nothing is downloaded and no
     * notification is shown.
     */
    @Override
    public void preRunAction(AppState state)
    {
        targetDocument = loadAutoDownloadTargetDoc();
        if (targetDocument == null)
            return;
        // Both cover variants (flag true and false) are requested with this action as listener;
        // the listener methods below do nothing with the results.
        ThumbsManager.get().getThumb(targetDocument.getCoverUrl(true), targetDocument.getCoverVersion(), this);
        ThumbsManager.get().getThumb(targetDocument.getCoverUrl(false), targetDocument.getCoverVersion(), this);
    }

    @Override
    public NotificationCompat.Builder prepareAutoDownloadFinishedNotification(boolean groupRefresh)
    {
        if (targetDocument == null)
            return null;
        NotificationCompat.Builder res = new NotificationCompat.Builder(App.get());
        res.setSmallIcon(R.drawable.icon_notification);
        res.setContentTitle(App.get().getString(R.string.app_name));
        // groupRefresh picks the success or the failure text; both get the formatted release date
        // as their argument.
        String message = App.get().getString((groupRefresh ? R.string.autoDownloadNotifyDownloadSuccess : R.string
                .autoDownloadNotifyDownloadFailed), dateFormat.format(targetDocument.getReleaseDateFull()));
        res.setTicker(message);
        res.setContentText(message);
        res.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        res.setContentIntent(App.get().getSimpleAppStartPendingIntent(null));

        return res;
    }


    @Override
    public NotificationCompat.Builder prepareAutoDownloadProgressNotification()
    {
        NotificationCompat.Builder res = new NotificationCompat.Builder(App.get());

        res.setSmallIcon(android.R.drawable.stat_sys_download);
        res.setContentTitle(App.get().getString(R.string.app_name));
        // Reads targetDocument with no null check, so this builder assumes preRunAction found a
        // target.
        String message = App.get().getString(R.string.autoDownloadNotifyDownloading, dateFormat.format(targetDocument
                .getReleaseDateFull()));
        res.setTicker(message);
        res.setContentText(message);
        res.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        res.setContentIntent(App.get().getSimpleAppStartPendingIntent(null));

        return res;
    }

    @Override
    public PdfDocument[] runAction(AppState state)
    {
        if (targetDocument == null)
            return null;
        // The target is returned whether its preview zip was already ready or a download was just
        // started.
        ZipDir zipdir = App.get().getPreviewZipDirForDoc(targetDocument);
        if (zipdir.getStatus() != ZipDir.STATUS_READY)
            zipdir.download(false).startDownload();
        return new PdfDocument[]{targetDocument};
    }

    /**
     * Returns true for every thumb and does nothing else with it.
     */
    public boolean thumbAvailable(Thumb thumb)
    {
        return true;
    }

    public void thumbError(Thumb thumb, int code)
    {
    }
}
