/*
 * Keeps a persisted set of PDF documents per group id, stored encrypted through the CryptedStorage
 * base class. addHistoricalIssue and clearUnusedDocuments change the in-memory SparseArray and
 * save at once. addHistoricalIssues changes it without saving, so a later save() is needed to
 * persist the batch. load() rebuilds the map from binary slot 1 and save() writes it back in the
 * same layout, so the two must stay in step. containsDocument loads lazily when the map is empty,
 * while getHistorialDocuments reads only what is already in memory.
 */
package de.brimenex.android.xmlfeatures;

import android.util.SparseArray;

import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoricalRestoreManager extends CryptedStorage
{

	/**
	 * Maps a group id to its documents. Each list holds a document at most once, as judged by
	 * contains (equals).
	 */
	private SparseArray<List<PdfDocument>> documentsByGroup = new SparseArray<>();

	public HistoricalRestoreManager(String file, byte[] key) {
		super(file, key);
		this.setHardwareEnc(true);
	}

	/**
	 * Creates the group's list on first use and skips a document already in it. save still runs
	 * when requested, even if nothing was added. A null pdf returns before any save.
	 */
	private void addDocument(PdfDocument pdf, int groupId, boolean save)
	{
		if (pdf == null)
			return;
		List<PdfDocument> list = documentsByGroup.get(groupId);
		if (list == null)
			list = new ArrayList<>();
		if (!list.contains(pdf))
		{
			list.add(pdf);
			documentsByGroup.put(groupId, list);
		}
		if (save)
			save();
	}

	/**
	 * Fills gaps in j before PdfDocument.fromJSON, changing the caller's object in place. Missing
	 * sizes become 0. An absent or empty release_date_full is built from release_date_full_ts,
	 * read as seconds since the epoch and formatted dd/MM/yy in UTC. For example, 86400 gives
	 * 1970-01-02, stored as "02/01/70". Without the timestamp the field stays as it was.
	 */
	public static PdfDocument pdfDocumentFromJSON(JSONObject j, PdfGroup group, PdfPlaces places) throws JSONException
	{
		// Fehlende Daten im json
		if (!j.has("media_size"))
		{
			j.put("media_size", 0);
		}
		if (!j.has("pdf_size"))
		{
			j.put("pdf_size", 0);
		}
		if (!j.has("release_date_full") || j.getString("release_date_full").length() == 0)
		{
			if (j.has("release_date_full_ts"))
			{
				long timestamp = j.getLong("release_date_full_ts");
				Date date = new Date(timestamp*1000L);
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				String formattedDate = dateFormat.format(date);
				j.put("release_date_full", formattedDate);
			}
		}
		return PdfDocument.fromJSON(j, group, places);
	}

	public void addHistoricalIssue(PdfDocument pdf, int groupId)
	{
		addDocument(pdf, groupId, true);
	}

	/**
	 * Adds every non-null document but never saves, so the caller must call save() to persist
	 * them.
	 */
	public void addHistoricalIssues(Collection<PdfDocument> pdfs, int groupId)
	{
		if(pdfs != null)
		{
			for(PdfDocument pdf : pdfs)
			{
				addDocument(pdf, groupId, false);
			}
		}
	}

	/**
	 * Removes each given document from the list of its own group, then saves once even if nothing
	 * was removed. Groups left empty keep their key with an empty list.
	 */
	public void clearUnusedDocuments(Collection<PdfDocument> purchased)
	{
		if (purchased == null)
			return;
		for (PdfDocument pdf : purchased)
		{
			List<PdfDocument> list = documentsByGroup.get(pdf.getGroupId());
			if (list == null)
				continue;
			if (list.contains(pdf))
			{
				list.remove(pdf);
				documentsByGroup.put(pdf.getGroupId(), list);
			}
		}
		save();
	}

	public boolean containsDocument(PdfDocument pdf)
	{
		if (pdf == null)
			return false;
		// An empty map triggers a reload, so a store with no groups is re-read on every call.
		if (documentsByGroup.size() == 0)
			load();
		if (documentsByGroup.get(pdf.getGroupId()) != null)
			return (documentsByGroup.get(pdf.getGroupId()).contains(pdf));
		else
			return false;
	}

	public List<PdfDocument> getHistorialDocuments(PdfGroup group)
	{
		if (group != null)
			return documentsByGroup.get(group.getGroupId());
		else
			return null;
	}

	/**
	 * Clears first, so after a failure only the groups read before it remain. Slot 1 layout is the
	 * group count, then per group its id, its document count and that many serialized documents.
	 * Absent slot data counts as a successful empty load, and any exception returns false.
	 */
	@Override
	public synchronized boolean load()
	{
	    documentsByGroup.clear();
	    if (!super.load())
        {
            return false;
        }

	    try
        {
            byte[] serial = getBin(1);
            if(serial != null)
            {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(serial));

                // Anzahl PdfGroup einlesen
                int groupCount = dis.readInt();

                // PdfGroup Dokumente einlesen und in documentsByGroup speichern
                for(int groupIndex = 0; groupIndex < groupCount; groupIndex++)
                {
                    // PdfGroup lesen
                    int groupId = dis.readInt();

                    // Anzahl documents von PdfGroup einlesen
                    int docCount = dis.readInt();
                    ArrayList<PdfDocument> documents = new ArrayList<>();

                    // docCount - mal aus DataInputStream PdfDocuments erzeugen
                    for(int docIndex = 0; docIndex < docCount; docIndex++)
                    {
                        PdfDocument doc = PdfDocument.deserialize(dis);
                        documents.add(doc);
                    }
                    documentsByGroup.put(groupId, documents);
                }
            }
            return true;
        }
	    catch (Throwable tr)
        {
            return false;
        }
	}

	/**
	 * Writes groups in SparseArray key order into slot 1, then persists via the base class.
	 * Returns false if any step throws.
	 */
	@Override
	public synchronized boolean save()
	{
	    boolean result = false;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			// Anzahl Group in SparseArray schreiben
			dos.writeInt(documentsByGroup.size());

			for(int i = 0; i < documentsByGroup.size(); i++)
			{
				// Key in SparseArray schreiben
				dos.writeInt(documentsByGroup.keyAt(i));

				// value in SparseArray schreiben
				List<PdfDocument> docs = documentsByGroup.valueAt(i);

				// Anzahl Dokumente der PfdGroup schreiben
				dos.writeInt(docs.size());

				// PdfDocument in DataOutputStream schreiben
				for(int docIndex = 0; docIndex < docs.size(); docIndex++)
				{
					docs.get(docIndex).serialize(dos);
				}
			}

			byte[] result1 = bos.toByteArray();
  			setBin(1, result1);
			result = super.save();
		}
		catch(Throwable tr)
		{

		}
		return result;
	}

}
