/*
 * Keeps the user's archive of PDF documents in encrypted storage and merges it with another
 * document list into PdfDocumentArchived entries. The stored documents, their id set and two
 * hidden-id sets (groups and documents) live in memory. load reads them from numbered binary
 * slots, and save writes them back before the base storage persists. loadData must run first
 * because documents starts null. The getDocumentsMerged variants filter both lists by group,
 * visibility and access, pair entries that share an id, and keep results in a map that adding,
 * removing or loading documents clears.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.DataMigration20160914;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ArchiveModel extends CryptedStorage
        implements GroupVisibilityFilter {


    /**
     * Ordered newest release date first by addDocument; null until loadData, so methods that walk
     * it need loadData to have run.
     */
    private Vector<PdfDocument> documents = null;
    /**
     * Mirror of the ids in documents, used as a quick membership test before the linear scans;
     * adds and removes update both.
     */
    private HashSet<Integer> documentIds = new HashSet<>();
    /**
     * Hidden group ids; a hidden subgroup flag is stored here as the negated group id.
     */
    private HashSet<Integer> hiddenGroupIds = new HashSet<Integer>();
    private HashSet<Integer> hiddenDocumentIds = new HashSet<Integer>();

    /**
     * Merged results keyed by group id, or by -1 for the unfiltered list from
     * getDocumentsMerged(List, ...).
     */
    private Hashtable<Integer, List<PdfDocumentArchived>> mergedDocumentsCache = new Hashtable<Integer, List<PdfDocumentArchived>>();

    public ArchiveModel(String e, byte[] passwordBin) {
        super(e, passwordBin);
    }


    /**
     * Returns the index where doc sits. For an id already stored it returns the existing index,
     * and swaps the element in only when replaceExisting is true. Nothing is saved here; callers
     * call save.
     */
    public synchronized int addDocument(PdfDocument doc, boolean replaceExisting) {
        destroyAllCache();
        int ix = 0;
        if (documentIds.contains(doc.getId())) {
            for (; ix < documents.size(); ix++) {
                if (documents.get(ix).getId() == doc.getId()) {
                    if (replaceExisting) {
                        documents.setElementAt(doc, ix);
                    }
                    return ix;
                }
            }
        }
        // documents are kept ordered by release date, newest first
        for (; ix < documents.size(); ix++) {
            // The scan passes every entry newer than doc and stops at the first one of the same
            // date or older, so doc goes ahead of equal dates. With stored dates 10, 8, 5 and doc
            // at 8, it passes 10 and is inserted at index 1.
            if (doc.getReleaseDateFull().before(documents.get(ix).getReleaseDateFull())) {
            } else {
                break;
            }
        }
        documents.insertElementAt(doc, ix);
        documentIds.add(doc.getId());
        // A newly added document is made visible even if its id was hidden before.
        setDocVisibility(doc, true);
        return ix;
    }


    public synchronized void destroyAllCache() {
        mergedDocumentsCache.clear();
    }


    /**
     * Builds one archived group per visible group through PdfGroupArchived.makeFrom with this
     * model, and drops groups that come out empty.
     */
    public List<PdfGroupArchived> getAllPdfGroupsArchived(Collection<PdfGroup> groups, DocAccessFilter docAccessFilter) {
        ArrayList<PdfGroupArchived> lst = new ArrayList<PdfGroupArchived>();
        for (PdfGroup el : groups) {
            if (isGroupVisible(el)) {
                PdfGroupArchived g = PdfGroupArchived.makeFrom(el, this, docAccessFilter);
                if (!g.isEmpty())
                    lst.add(g);
            }

        }
        return lst;
    }

    /**
     * docRight is passed first; the stored copy with the same id, if any, is the second
     * constructor argument.
     */
    public synchronized PdfDocumentArchived getArchivedDoc(PdfDocument docRight) {
        if (docRight == null) return null;
        PdfDocument docLeft = getDocument(docRight.getId());
        if (docLeft == null)
            return new PdfDocumentArchived(docRight);
        else
            return new PdfDocumentArchived(docRight, docLeft);
    }

    /**
     * Wraps doc in a one-element list only when its id is archived, so the merge pairs it with the
     * stored copy. The merge also covers every other archived document and replaces the -1 cache
     * entry. Falls back to doc itself when no merged entry carries its id.
     */
    public PdfDocument getArchivedDocument(PdfDocument doc, DocAccessFilter filter) {
        ArrayList<PdfDocument> lst = new ArrayList<>();
        if (hasDocument(doc)) {
            lst.add(doc);
        }
        List<PdfDocumentArchived> docs = getDocumentsMerged(lst, false, filter);
        for (PdfDocumentArchived el : docs) {
            if (el.getId() == doc.getId()) {
                return el;
            }
        }
        return doc;
    }


    public synchronized PdfDocument getDocument(int id) {
        if (documentIds.contains(id)) {
            for (int i = 0; i < documents.size(); i++) {
                if (documents.get(i).getId() == id) {
                    return documents.get(i);
                }
            }
        }
        return null;
    }

    public synchronized int getDocumentIdx(PdfDocument doc) {
        return getDocumentIdx(doc.getId());
    }

    public List<PdfDocument> getDocuments() {
        return documents;
    }

    /**
     * Applies no group or visibility filter. With docAccessFilter null both lists are taken whole;
     * otherwise each entry must pass hasDocAccess.
     */
    public synchronized List<PdfDocumentArchived> getDocumentsMerged(List<PdfDocument> docRight, boolean forceReload, DocAccessFilter docAccessFilter) {
        if (forceReload) {
            mergedDocumentsCache.remove(-1);
        } else {
            if (mergedDocumentsCache.contains(-1))
                return mergedDocumentsCache.get(-1);
        }
        Vector<PdfDocument> lst = new Vector<PdfDocument>();
        if (docAccessFilter == null) {
            lst.addAll(documents);
            lst.addAll(docRight);
        } else {
            {
                for (PdfDocument el : documents) {
                    if (docAccessFilter.hasDocAccess(el))
                        lst.add(el);
                }
                for (PdfDocument el : docRight) {
                    if (docAccessFilter.hasDocAccess(el))
                        lst.add(el);
                }
            }
        }
        List<PdfDocumentArchived> list = mergeDocs(lst);
        mergedDocumentsCache.put(-1, list);
        return list;
    }


    /**
     * Filters both lists by group (all groups when selectedCat is null), by isDocumentVisible and,
     * if given, by docAccessFilter. The result is stored only under a group id, so a null
     * selectedCat is never cached.
     */
    public synchronized List<PdfDocumentArchived> getDocumentsMergedWithDocVisibility(PdfGroup selectedCat, List<PdfDocument> docRight, boolean forceReload, DocAccessFilter docAccessFilter) {
        if (selectedCat != null) {
            if (forceReload) {
                mergedDocumentsCache.remove(selectedCat.getGroupId());
            } else {
                if (mergedDocumentsCache.contains(selectedCat.getGroupId()))
                    return mergedDocumentsCache.get(selectedCat.getGroupId());
            }
        }
        ArrayList<PdfDocument> lst = new ArrayList<PdfDocument>();
        if (docAccessFilter == null) {
            for (PdfDocument el : documents)
                if ((selectedCat == null || el.getGroupId() == selectedCat.getGroupId()))
                    if (isDocumentVisible(el))
                        lst.add(el);
            for (PdfDocument el : docRight)
                if ((selectedCat == null || el.getGroupId() == selectedCat.getGroupId()))
                    if (isDocumentVisible(el))
                        lst.add(el);
        } else {
            {
                for (PdfDocument el : documents) {
                    if ((selectedCat == null || el.getGroupId() == selectedCat.getGroupId()))
                        if (isDocumentVisible(el))
                            if (docAccessFilter.hasDocAccess(el))
                                lst.add(el);
                }
                for (PdfDocument el : docRight)
                    if ((selectedCat == null || el.getGroupId() == selectedCat.getGroupId()))
                        if (isDocumentVisible(el))
                            if (docAccessFilter.hasDocAccess(el))
                                lst.add(el);
            }
        }
        List<PdfDocumentArchived> list = mergeDocs(lst);
        if (selectedCat != null) {
            mergedDocumentsCache.put(selectedCat.getGroupId(), list);
        }
        return list;
    }


    /**
     * Same as getDocumentsMergedWithDocVisibility, but keeps the order of the given list;
     * archived documents not found in it are appended, sorted by id.
     */

    public synchronized List<PdfDocumentArchived> getDocumentsMergedWithDocVisibilityAndJsonOrder(PdfGroup selectedCat, List<PdfDocument> mock, boolean forceReload, DocAccessFilter docAccessFilter) {
        if (selectedCat != null) {
            if (forceReload) {
                mergedDocumentsCache.remove(selectedCat.getGroupId());
            } else {
                if (mergedDocumentsCache.contains(selectedCat.getGroupId()))
                    return mergedDocumentsCache.get(selectedCat.getGroupId());
            }
        }
        // Archived documents are keyed by id for lookup, while mock keeps its own order in
        // docResult.
        SparseArray<PdfDocument> dbDocs = new SparseArray<>();
        ArrayList<PdfDocument> docResult = new ArrayList<>();

        if (docAccessFilter == null) {
            for (PdfDocument el : documents)
                if ((selectedCat == null || el.getGroupId() == selectedCat.getGroupId()))
                    if (isDocumentVisible(el))
                        dbDocs.put(el.getId(), el);
            for (PdfDocument el : mock)
                if ((selectedCat == null || el.getGroupId() == selectedCat.getGroupId()))
                    if (isDocumentVisible(el))
                        docResult.add(el);
        } else {
            {
                for (PdfDocument el : documents) {
                    if ((selectedCat == null || el.getGroupId() == selectedCat.getGroupId()))
                        if (isDocumentVisible(el))
                            if (docAccessFilter.hasDocAccess(el))
                                dbDocs.put(el.getId(), el);
                }
                for (PdfDocument el : mock)
                    if ((selectedCat == null || el.getGroupId() == selectedCat.getGroupId()))
                        if (isDocumentVisible(el))
                            if (docAccessFilter.hasDocAccess(el))
                                docResult.add(el);
            }
        }
        // Example: mock ids 5, 2 and archived ids 2, 7, 9 give 5 alone, then 2 paired with its
        // archived copy, then 7 and 9 appended in DOCUMENT_ID_COMPARATOR order.
        List<PdfDocumentArchived> list = mergeDocs(docResult, dbDocs);
        if (selectedCat != null) {
            mergedDocumentsCache.put(selectedCat.getGroupId(), list);
        }
        return list;
    }

    public synchronized boolean hasDocument(PdfDocument doc) {
        if (doc == null) return false;
        return documentIds.contains(doc.getId());
    }

    public synchronized boolean hasDocumentById(int id) {
        return documentIds.contains(id);
    }

    public boolean isDocumentVisible(PdfDocument doc) {
        return !hiddenDocumentIds.contains(doc.getId());
    }

    @Override
    public boolean isGroupVisible(PdfGroup selectedCat) {
        return !hiddenGroupIds.contains(selectedCat.getGroupId());
    }

    @Override
    public boolean isSubGroupVisible(PdfGroup selectedCat) {
        // Subgroup flags share hiddenGroupIds with group flags under the negated id, so hiding a
        // group's subgroups leaves isGroupVisible for that group unchanged.
        return !hiddenGroupIds.contains(-selectedCat.getGroupId());
    }

    @Override
    public synchronized boolean load() {
        // When the base storage cannot be read, the data comes from the migration loader's old
        // storage instead; load reports false only if that also fails.
        boolean success = super.load();
        if (!success) {
            success = loadFrom(DataMigration20160914.get().loadOldArchiveModelCryptedStorage());
            if (!success)
                return false;
        }

        destroyAllCache();
        // documents must already be non-null, which loadData ensures by creating it before calling
        // load.
        documents.clear();
        { //hidden groups
            hiddenGroupIds.clear();
            try {
                // Slot 2 holds an int count followed by that many group ids. A read error keeps
                // whatever ids were read and is otherwise ignored.
                byte[] bin = getBin(2);
                DataInputStream din = new DataInputStream(new ByteArrayInputStream(bin));
                int len = din.readInt();
                for (int i = 0; i < len; i++) {
                    int id = din.readInt();
                    hiddenGroupIds.add(id);
                }
            } catch (Throwable t) {
            }
        }

        {
            try {
                // Slot 3 holds hidden document ids in the same count-then-ids layout.
                byte[] bin = getBin(3);
                DataInputStream din = new DataInputStream(new ByteArrayInputStream(bin));
                int len = din.readInt();
                for (int i = 0; i < len; i++) {
                    int id = din.readInt();
                    hiddenDocumentIds.add(id);
                }
            } catch (Throwable t) {
            }
        }
        {
            byte[] bin = getBin(1);
            // No document slot means an empty archive, which counts as a successful load.
            if (bin == null) return true;
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(bin));
            try {
                int len = din.readInt();
                for (int i = 0; i < len; i++) {
                    // Unlike the hidden-id slots, a read error here makes load return false,
                    // keeping the documents read so far.
                    PdfDocument doc = PdfDocument.deserialize(din);
                    documents.add(doc);
                    documentIds.add(doc.getId());
                }
                return true;
            } catch (Throwable t) {
                return false;
            }
        }
    }

    /**
     * Only the first call creates the list and loads; later calls do nothing, even if that load
     * failed.
     */
    public synchronized void loadData() {
        if (documents == null) {
            documents = new Vector<PdfDocument>();
            load();
        }
    }

    /**
     * Sorts the given list in place by id, then walks it, pairing neighbours with equal ids into
     * one two-argument entry and wrapping every other document alone. Collections.sort is stable,
     * so the copy added to the list first becomes the first argument. Example: ids 4, 9, 4 sort so
     * the two 4s are adjacent and pair while 9 stands alone; three equal ids give one pair and one
     * single.
     */
    public List<PdfDocumentArchived> mergeDocs(List<PdfDocument> docs) {
        Collections.sort(docs, PdfDocument.DOCUMENT_ID_COMPARATOR);

        Vector<PdfDocumentArchived> lst = new Vector<PdfDocumentArchived>();

        Iterator<PdfDocument> it = docs.iterator();
        if (!it.hasNext()) return lst;
        PdfDocument last = null;
        last = it.next();
        while (it.hasNext()) {
            PdfDocument next = it.next();
            if (last.getId() == next.getId()) {
                lst.add(new PdfDocumentArchived(last, next));
                // After a pair, the following element starts a new comparison; if none is left,
                // last stays null and nothing trails.
                last = null;
                if (it.hasNext())
                    last = it.next();
            } else {
                lst.add(new PdfDocumentArchived(last));
                last = next;
            }
        }
        if (last != null)
            lst.add(new PdfDocumentArchived(last));
        return lst;
    }

    /**
     * Saves immediately on success; returns false when the id is not archived.
     */
    public synchronized boolean removeDocument(PdfDocument doc) {
        if (!hasDocument(doc)) return false;
        destroyAllCache();
        documentIds.remove(doc.getId());
        for (int i = 0; i < documents.size(); i++) {
            if (documents.get(i).getId() == doc.getId()) {
                documents.removeElementAt(i);
                save();
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the first matching entry for each id, then saves once and returns the save result.
     * An empty collection returns false without saving.
     */
    public synchronized boolean removeDocuments(Collection<PdfDocument> docsToKill) {
        if (docsToKill.isEmpty()) return false;
        destroyAllCache();
        for (PdfDocument doc : docsToKill) {
            int id = doc.getId();
            documentIds.remove(id);
            {
                for (Iterator<PdfDocument> iterator = documents.iterator(); iterator.hasNext(); ) {
                    PdfDocument docLooped = iterator.next();
                    if (docLooped.getId() == id) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
        return save();
    }

    @Override
    public synchronized boolean save() {
        // Slot 4 is cleared whenever it is set, before the other slots are rewritten.
        if (isSetBin(4))
            unsetBin(4);
        { //hidden groups
            // Failures writing either hidden-id slot are ignored, but a failure serializing
            // documents returns false and skips the base save.
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);
                dout.writeInt(hiddenGroupIds.size());
                for (Integer el : hiddenGroupIds) {
                    dout.writeInt(el);
                }
                setBin(2, bout.toByteArray());
            } catch (Throwable t) {
            }
        }
        { //hidden docs
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);
                dout.writeInt(hiddenDocumentIds.size());
                for (Integer el : hiddenDocumentIds) {
                    dout.writeInt(el);
                }
                setBin(3, bout.toByteArray());
            } catch (Throwable t) {
            }
        }
        { //docs
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);
                // Documents are written in their in-memory order, so the release-date order
                // survives a reload.
                dout.writeInt(documents.size());
                for (int i = 0; i < documents.size(); i++) {
                    documents.get(i).serialize(dout);
                }
                setBin(1, bout.toByteArray());
            } catch (Throwable t) {
                return false;
            }
        }
        return super.save();
    }

    /**
     * Saves only when save is true and at least one document was hidden.
     */
    public void setAllDocsVisible(boolean save) {
        boolean change = !hiddenDocumentIds.isEmpty();
        hiddenDocumentIds.clear();
        if (change && save)
            save();
    }

    public void setAllGroupsVisible(boolean save) {
        boolean change = !hiddenGroupIds.isEmpty();
        hiddenGroupIds.clear();
        if (change && save)
            save();
    }

    /**
     * Changes memory only; callers persist with save.
     */
    public void setDocVisibility(PdfDocument doc, boolean visible) {
        if (visible)
            hiddenDocumentIds.remove(doc.getId());
        else hiddenDocumentIds.add(doc.getId());
    }

    public void setDocsVisibility(Collection<PdfDocument> docs, boolean visible) {
        for (PdfDocument el : docs)
            if (visible)
                hiddenDocumentIds.remove(el.getId());
            else hiddenDocumentIds.add(el.getId());
    }

    public void setGroupVisibility(PdfGroup selectedCat, boolean visible) {
        if (visible)
            hiddenGroupIds.remove(selectedCat.getGroupId());
        else hiddenGroupIds.add(selectedCat.getGroupId());
    }

    /**
     * Acts only when the group was hidden. It then clears the group's own subgroup flag, and, only
     * if save is true and getSubGroups is non-null, clears each child's subgroup flag and saves.
     */
    public void setGroupVisible(PdfGroup selectedCat, boolean save) {
        if (hiddenGroupIds.remove(selectedCat.getGroupId())) {
            hiddenGroupIds.remove(-selectedCat.getGroupId());
            List<PdfGroup> subcats = selectedCat.getSubGroups();
            if (subcats != null && save) {
                for (PdfGroup el : subcats) {
                    hiddenGroupIds.remove(-el.getGroupId());
                }
                save();
            }
        }
    }

    public void setSubGroupVisibility(PdfGroup selectedCat, boolean visible) {
        if (visible)
            hiddenGroupIds.remove(-selectedCat.getGroupId());
        else hiddenGroupIds.add(-selectedCat.getGroupId());

    }

    /**
     * Returns -1 when the id is not archived.
     */
    public synchronized int getDocumentIdx(int id) {
        if (documentIds.contains(id)) {
            for (int i = 0; i < documents.size(); i++) {
                if (documents.get(i).getId() == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Group-only variant: ignores visibility, requires a non-null selectedCat, and writes its
     * result under the same group-id key that the visibility variants use, so each replaces the
     * other's entry.
     */
    public synchronized List<PdfDocumentArchived> getDocumentsMerged(PdfGroup selectedCat, List<PdfDocument> docRight, boolean forceReload, DocAccessFilter docAccessFilter) {
        if (forceReload) {
            mergedDocumentsCache.remove(selectedCat.getGroupId());
        } else {
            if (mergedDocumentsCache.contains(selectedCat.getGroupId()))
                return mergedDocumentsCache.get(selectedCat.getGroupId());
        }
        ArrayList<PdfDocument> lst = new ArrayList<PdfDocument>();
        if (docAccessFilter == null) {
            for (PdfDocument el : documents)
                if ((el.getGroupId() == selectedCat.getGroupId())) {
                    lst.add(el);
                }
            for (PdfDocument el : docRight)
                if ((el.getGroupId() == selectedCat.getGroupId())) {
                    lst.add(el);
                }
        } else {
            {
                for (PdfDocument el : documents)
                    if ((el.getGroupId() == selectedCat.getGroupId()))
                        if (docAccessFilter.hasDocAccess(el))
                            lst.add(el);
                for (PdfDocument el : docRight)
                    if ((el.getGroupId() == selectedCat.getGroupId()))
                        if (docAccessFilter.hasDocAccess(el))
                            lst.add(el);
            }
        }
        List<PdfDocumentArchived> list = mergeDocs(lst);
        mergedDocumentsCache.put(selectedCat.getGroupId(), list);
        return list;
    }


    /**
     * Keeps the order of docs, pairing each entry with the dbDocs entry of the same id and
     * removing that entry from dbDocs, so the caller's SparseArray is consumed. Leftover archived
     * documents are appended, sorted by DOCUMENT_ID_COMPARATOR when there is more than one.
     */
    public List<PdfDocumentArchived> mergeDocs(List<PdfDocument> docs, SparseArray<PdfDocument> dbDocs) {

        ArrayList<PdfDocumentArchived> res = new ArrayList<PdfDocumentArchived>(docs.size());

        for (int i = 0; i < docs.size(); i++) {
            PdfDocument dLeft = docs.get(i);
            PdfDocument dRight = dbDocs.get(dLeft.getId());
            PdfDocumentArchived da;
            if (dRight == null) {
                da = new PdfDocumentArchived(dLeft);
            } else {
                da = new PdfDocumentArchived(dLeft, dRight);
                dbDocs.remove(dRight.getId());
            }
            res.add(da);
        }
        if (dbDocs.size() > 0) {
            if (dbDocs.size() > 1) {
                ArrayList<PdfDocumentArchived> newdocs = new ArrayList<PdfDocumentArchived>(dbDocs.size());
                for (int i = 0; i < dbDocs.size(); i++)
                    newdocs.add(new PdfDocumentArchived(dbDocs.valueAt(i)));
                Collections.sort(newdocs, PdfDocument.DOCUMENT_ID_COMPARATOR);
                res.addAll(newdocs);
            } else {
                res.add(new PdfDocumentArchived(dbDocs.valueAt(0)));
            }
        }
        return res;
    }


    /**
     * Concatenates the per-group results in the collection's order; each group's list is also
     * cached under its id.
     */
    public synchronized List<PdfDocumentArchived> getDocumentsMerged(Collection<PdfGroup> groups, List<PdfDocument> docRight, boolean forceReload, DocAccessFilter docAccessFilter) {
        ArrayList<PdfDocumentArchived> lst = new ArrayList<PdfDocumentArchived>();
        for (PdfGroup g : groups) {
            List<PdfDocumentArchived> docs = getDocumentsMerged(g, docRight, forceReload, docAccessFilter);
            lst.addAll(docs);
        }
        return lst;
    }
}
