/*
 * Holds a catalogue of PDF groups, their sub groups and documents, and keeps several lookup
 * indexes over them. fromJSON or p4pCacheDeserialize builds the group list and fills the id maps
 * for top-level groups, all groups and EOL groups. Documents and products enter the id, date and
 * product maps through addDocumentForLookup and addAboProductForLookup. Lookup methods then read
 * these maps, or walk the group list and each group's sub groups. Only a format number, the
 * country code and the group list go to the cache, and every index is rebuilt when reading back.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.Settings;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class PdfPlaces implements P4PCache.P4PCacheable {

    /**
     * Written first by p4pCacheSerialize; p4pCacheDeserialize rejects cached data carrying any
     * other number by throwing P4PCache.CACHED_OLD_STRUCTURE_EX.
     */
    private static final int VERSION = 1;

    private Vector<PdfGroup> groups;
    private SparseArray<PdfGroup> groupsById; // main groups and their sub groups
    private SparseArray<PdfGroup> mainGroupsById; // top-level groups only
    /**
     * Top-level groups and sub groups whose isEOL() is true.
     */
    private SparseArray<PdfGroup> eolGroupsById;
    private SparseArray<PdfDocument> documentsById;
    /**
     * Keyed by Date, whose equals compares the exact millisecond time, so documents share a list
     * only when their full release timestamps match.
     */
    private HashMap<Date, List<PdfDocument>> documentsByReleaseDate;
    private List<PdfDocument> allDocs;
    /**
     * Points at the very list stored in documentsByReleaseDate for the newest date seen, so
     * documents added later with that same date show up here too.
     */
    private List<PdfDocument> latestDocs;
    /**
     * Keys are lower-cased product ids, which makes findAboProduct case-insensitive.
     */
    private Map<String, AboProduct> aboProductsByProductId;
    private String countryCode = Settings.DEFAULT_COUNTRY_CODE;

    /**
     * Builds fresh empty indexes, then for each object in the JSON array creates a group through
     * PdfGroup.fromJSON, passing this instance, and indexes the group and its direct sub groups by
     * id. The document and product maps are filled only through addDocumentForLookup and
     * addAboProductForLookup.
     */
    public static PdfPlaces fromJSON(String json, String countryCode) throws JSONException {
        PdfPlaces places = new PdfPlaces();

        JSONArray arr = new JSONArray(json);

        places.groups = new Vector<>();
        places.groupsById = new SparseArray<>();
        places.mainGroupsById = new SparseArray<>();
        places.eolGroupsById = new SparseArray<>();
        places.documentsById = new SparseArray<>();
        places.documentsByReleaseDate = new HashMap<>();
        places.allDocs = new ArrayList<>();
        places.latestDocs = new ArrayList<>();
        places.aboProductsByProductId = new HashMap<>();
        places.countryCode = countryCode;

        for (int i = 0; i < arr.length(); i++) {
            PdfGroup group = PdfGroup.fromJSON(arr.getJSONObject(i), places);
            places.groups.add(group);
            places.groupsById.put(group.getGroupId(), group);
            places.mainGroupsById.put(group.getGroupId(), group);
            if (group.isEOL()) {
                places.eolGroupsById.put(group.getGroupId(), group);
            }

            Vector<PdfGroup> subGroups = group.getSubGroups();
            // getSubGroups may return null, and such a group is simply left without sub group
            // entries.
            if(subGroups == null){
                continue;
            }
            for (PdfGroup subGroup : subGroups) {
                places.groupsById.put(subGroup.getGroupId(), subGroup);
                if (subGroup.isEOL()) {
                    places.eolGroupsById.put(subGroup.getGroupId(), subGroup);
                }
            }
        }

        return places;
    }

    /**
     * Null products are ignored; a later product with the same lower-cased id replaces the earlier
     * one, and a null product id throws NullPointerException.
     */
    public void addAboProductForLookup(AboProduct prod){
        if(prod == null){
            return;
        }
        aboProductsByProductId.put(
                prod.getProductId().toLowerCase(),
                prod
        );
    }

    /**
     * Adds the document to the id map, the full list and its date bucket, and indexes its
     * single-purchase product if there is one. A document whose id is already present replaces the
     * earlier map entry but is still appended to allDocs.
     */
    public void addDocumentForLookup(PdfDocument doc){
        documentsById.put(doc.getId(), doc);
        allDocs.add(doc);
        addAboProductForLookup(doc.getSinglePurchaseProductAvailablePerDoc());

        List<PdfDocument> dateDocs = documentsByReleaseDate.get(doc.getReleaseDateFull());
        if (dateDocs == null) {
            dateDocs = new ArrayList<>();
            documentsByReleaseDate.put(doc.getReleaseDateFull(), dateDocs);

            // latestDocs only moves when a new date bucket is opened: with release dates d1, then
            // a later d3, then d2 between them, it points at d1's list, then d3's, and stays there
            // for d2. A null or empty latestDocs counts as no date seen yet.
            if (latestDocs == null || latestDocs.isEmpty()) {
                latestDocs = dateDocs;
            } else if (doc.getReleaseDateFull().after(latestDocs.get(0).getReleaseDateFull())) {
                latestDocs = dateDocs;
            }
        }
        dateDocs.add(doc);
    }

    /**
     * Drops top-level groups that the category does not contain from the list and from both
     * top-level id maps; removing through the iterator keeps the Vector walk valid.
     */
    public void filterByCategory(GroupCategory category) {
        Iterator<PdfGroup> groupsIterator = groups.iterator();
        while (groupsIterator.hasNext()) {
            PdfGroup group = groupsIterator.next();

            if (!category.containsPdfGroup(group)) {
                groupsIterator.remove();
                groupsById.remove(group.getGroupId());
                mainGroupsById.remove(group.getGroupId());
            }
        }
    }

    /**
     * productId is lower-cased to match the stored keys; a null id throws NullPointerException.
     */
    public AboProduct findAboProduct(String productId){
        return aboProductsByProductId.get(
                productId.toLowerCase()
        );
    }

    public PdfDocument findDocumentById(int id) {
        return documentsById.get(id);
    }

    /**
     * Returns null, not an empty list, when no document has exactly this date.
     */
    public List<PdfDocument> findDocumentsByDate(Date date) {
        return documentsByReleaseDate.get(date);
    }

    public PdfGroup findEolGroupById(int id) {
        return eolGroupsById.get(id);
    }

    /**
     * Walks each top-level group and then its sub groups before moving on to the next top-level
     * group, returning the first match. A null argument never matches, so null comes back.
     */
    public PdfGroup findGroupByExternalAboId(String externalAboId) {
        for(int i = 0; i < groups.size(); i++){
            PdfGroup group = groups.get(i);

            String groupExternalAboId = group.getProperties().getExternalAboId();
            if(groupExternalAboId != null && groupExternalAboId.equals(externalAboId)){
                return group;
            }

            Vector<PdfGroup> subGroups = group.getSubGroups();

            for(int j = 0; subGroups != null && j < subGroups.size(); j++){
                PdfGroup subGroup = subGroups.get(j);
                String subGroupExternalAboId = subGroup.getProperties().getExternalAboId();
                if (subGroupExternalAboId != null && subGroupExternalAboId.equals(externalAboId)) {
                    return subGroup;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first walk as findGroupByExternalAboId, matching getFullName() exactly, case
     * included.
     */
    public PdfGroup findGroupByFullname(String familyName){
        for(int i = 0; i < groups.size(); i++){
            PdfGroup group = groups.get(i);

            if(group.getFullName() != null && group.getFullName().equals(familyName)){
                return group;
            }

            Vector<PdfGroup> subGroups = group.getSubGroups();

            for(int j = 0; subGroups != null && j < subGroups.size(); j++){
                PdfGroup subGroup = subGroups.get(j);
                if(subGroup.getFullName() != null && subGroup.getFullName().equals(familyName)){
                    return subGroup;
                }
            }
        }
        return null;
    }

    public PdfGroup findGroupById(int id) {
        return groupsById.get(id);
    }

    /**
     * Same depth-first walk, matching getShortName() exactly.
     */
    public PdfGroup findGroupByShortname(String familyName){
        for(int i = 0; i < groups.size(); i++){
            PdfGroup group = groups.get(i);

            if(group.getShortName() != null && group.getShortName().equals(familyName)){
                return group;
            }

            Vector<PdfGroup> subGroups = group.getSubGroups();

            for(int j = 0; subGroups != null && j < subGroups.size(); j++){
                PdfGroup subGroup = subGroups.get(j);
                if(subGroup.getShortName() != null && subGroup.getShortName().equals(familyName)){
                    return subGroup;
                }
            }
        }
        return null;
    }

    /**
     * Searches top-level groups only, case-insensitively. If the lower-cased name does not contain
     * the term, regex matches are stripped from the name and it is tested again: for term "ab",
     * name "A-B" and regex "-", "a-b" fails but "ab" matches. The term itself is not stripped.
     */
    public List<PdfGroup> findGroupsByName(String name, String regex){
        name = name.toLowerCase();
        Vector<PdfGroup> out = new Vector<>();
        for(PdfGroup group : groups){
            String groupNameLow = group.getName().toLowerCase();

            if (groupNameLow.contains(name)) {
                out.add(group);
            } else if(regex != null && groupNameLow.replaceAll(regex, "").contains(name)) {
                out.add(group);
            }
        }

        return out;
    }

    /**
     * Returns top-level groups whose lower-cased name starts with the lower-cased prefix.
     */
    public List<PdfGroup> findGroupsByNamePreffix(String prefix){
        prefix = prefix.toLowerCase();
        Vector<PdfGroup> out = new Vector<>();
        for(PdfGroup group : groups){
            String groupNameLow = group.getName().toLowerCase();

            if (groupNameLow.startsWith(prefix)) {
                out.add(group);
            }
        }

        return out;
    }

    /**
     * Like the one-argument form, with a second startsWith test on the name after removing regex
     * matches; a null regex gives the same result as the one-argument form.
     */
    public List<PdfGroup> findGroupsByNamePreffix(String prefix, String regex){
        prefix = prefix.toLowerCase();
        Vector<PdfGroup> out = new Vector<>();
        for(PdfGroup group : groups){
            String groupNameLow = group.getName().toLowerCase();

            if (groupNameLow.startsWith(prefix)) {
                out.add(group);
            } else if(regex != null && groupNameLow.replaceAll(regex, "").startsWith(prefix)) {
                out.add(group);
            }
        }

        return out;
    }

    /**
     * Tests top-level groups only; the local list shadows the field, so the loop reads
     * this.groups.
     */
    public List<PdfGroup> findGroupsByWithProductsSapId(String sapId){
        List<PdfGroup> groups = new ArrayList<>();

        for (PdfGroup group : this.groups){
            if( group.hasProductWithSapId(sapId) ){
                groups.add(group);
            }
        }
        return groups;
    }

    public PdfGroup findMainGroupById(int id) {
        return mainGroupsById.get(id);
    }

    /**
     * These getters return the live collections, so changes a caller makes to them change this
     * instance.
     */
    public List<PdfDocument> getAllDocs() {
        return allDocs;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Vector<PdfGroup> getGroups() {
        return groups;
    }

    public List<PdfDocument> getLatestDocs() {
        return latestDocs;
    }

    @Override
    public void p4pCacheDeserialize(DataInput inp) throws Throwable {
        // Starts new indexes before reading, so lookups reflect only what the cache holds.
        groups = new Vector<>();
        groupsById = new SparseArray<>();
        mainGroupsById = new SparseArray<>();
        eolGroupsById = new SparseArray<>();
        documentsById = new SparseArray<>();
        documentsByReleaseDate = new HashMap<>();
        allDocs = new ArrayList<>();
        aboProductsByProductId = new HashMap<>();

        // Reads must follow the exact order in which p4pCacheSerialize writes: version, country
        // code, group count, then each group.
        int version = inp.readInt();

        if (version != VERSION) throw P4PCache.CACHED_OLD_STRUCTURE_EX;

        countryCode = inp.readUTF();

         int sz = inp.readInt();
        for(int i = 0; i < sz; i++){
            PdfGroup group = new PdfGroup();
            group.p4pCacheDeserialize(inp);

            groups.add(group);

            // Products of top-level groups are indexed directly; documents, including those of sub
            // groups, add their single-purchase products through addDocumentForLookup.
            for(AboProduct product : group.getProducts()){
                addAboProductForLookup(product);
            }

            groupsById.put(group.getGroupId(), group);
            mainGroupsById.put(group.getGroupId(), group);
            if (group.isEOL()) {
                eolGroupsById.put(group.getGroupId(), group);
            }

            for(PdfDocument doc : group.getDocuments()) {
                addDocumentForLookup(doc);
            }

            // Sub groups go into groupsById and eolGroupsById but not into mainGroupsById.
            Vector<PdfGroup> subGroups = group.getSubGroups();
            if(subGroups == null) continue;
            for (PdfGroup subGroup : subGroups) {
                groupsById.put(subGroup.getGroupId(), subGroup);
                if (subGroup.isEOL()) {
                    eolGroupsById.put(subGroup.getGroupId(), subGroup);
                }

                for(PdfDocument doc : subGroup.getDocuments()) {
                    addDocumentForLookup(doc);
                }
            }
        }
    }

    @Override
    public void p4pCacheSerialize(DataOutput out) throws Throwable {
        // Only the version, country code and top-level groups are written; every lookup index is
        // rebuilt from the groups when the data is read back.
        out.writeInt(VERSION);
        out.writeUTF(countryCode);
        int sz = groups.size();
        out.writeInt(sz);

        for(int i = 0; i < sz; i++){
            groups.get(i).p4pCacheSerialize(out);
        }
    }
}
