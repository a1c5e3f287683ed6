/*
 * Deletes downloaded preview zips in the background unless they belong to the newest preview in
 * their document group. For each preview zip it looks up the document, takes the group's documents
 * of the same kind (HTML or PDF), sorts them by release date, and keeps the zip only when that
 * document comes first. Any error ends the run and returns false.
 */
package de.brimenex.android;

import android.os.AsyncTask;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;

import java.util.Collections;
import java.util.List;

public class RHPOldPreviewIssuesDeleteTask extends AsyncTask<Void, Void, Boolean>
{
	public static final String TAG = RHPOldPreviewIssuesDeleteTask.class.getSimpleName();
	public static final boolean DBG = false;

	@Override
	protected Boolean doInBackground(Void... voids)
	{
		try
		{
			for (ZipDir z : ZipDlManager.get().getAllZipDirs())
			{
				if(z.isPreviewZip())
				{
					PdfDocument docById = App.get().getState().getPdfPlaces().findDocumentById(z.getPdfId());
					boolean isNewestPreview;
					List<PdfDocument> docs;
					if(docById.isTypeHtml())
					{
						docs = PdfDocument.htmlDocsOnly(docById.getGroup().getDocuments());
					}
					else
					{
						docs = PdfDocument.pdfDocsOnly(docById.getGroup().getDocuments());
					}
					Collections.sort(docs, PdfDocument.RELEASE_DATE_COMPARATOR);
					// The document at position 0 after sorting with RELEASE_DATE_COMPARATOR is
					// treated as the newest preview.
					isNewestPreview = docs.get(0).getId()==docById.getId();

					if(!isNewestPreview)
					{
						ZipDlManager.get().purgeZipDir(z.getName());
					}
				}
			}
			return true;
		}
		catch(Throwable t)
		{
			// DBG is a false constant, so failures return false without any log output.
			if(DBG) Log.w(TAG, "Error deleting old preview-issue zips");
		}
		return false;
	}
}
