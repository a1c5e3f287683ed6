/*
 * Holds document categories loaded either from a JSON array or from the binary cache, and resolves
 * category ids to PdfDocument objects found in a PdfPlaces. Both loaders fill the same three views
 * with the same instances: an ordered list, an id index and a name index. Serialization writes
 * only the list, and deserialization rebuilds both indexes from it. Queries fetch categories by id
 * and map their pdf ids through findDocumentById, either as a union across categories or as the
 * documents belonging to every given category. Overloads without a PdfPlaces read the current one
 * from the App state and return an empty list when there is no state.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.App;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfCategories implements P4PCache.P4PCacheable
{
    /**
     * One category: its id, its name and the ids of its documents. The no-argument constructor
     * leaves the fields unset so that p4pCacheDeserialize can fill them.
     */
    public static class PdfCategory implements P4PCache.P4PCacheable
    {
        private int categoryId;
        private String categoryName;
        private int[] pdfIds;

        protected PdfCategory() { }

        protected PdfCategory(JSONObject json)
                throws JSONException
        {
            categoryId = json.getInt("id");
            categoryName = json.getString("name");

            // A missing or non-array pdfDocuments gives an empty id array, so getPdfIds is never
            // null for a JSON-built category; an entry that can't be read as an int throws and
            // aborts the whole fromJSON.
            final JSONArray jsonArrPdfIds = json.optJSONArray("pdfDocuments");
            if (jsonArrPdfIds != null) {
                pdfIds = new int[jsonArrPdfIds.length()];
                for (int i = 0; i < jsonArrPdfIds.length(); ++i) {
                    pdfIds[i] = jsonArrPdfIds.getInt(i);
                }
            } else {
                pdfIds = new int[0];
            }
        }

        @Override
        public void p4pCacheDeserialize(DataInput in) throws Throwable
        {
            // Reads fields in exactly the order p4pCacheSerialize writes them: id, UTF name,
            // count, then that many ints. For example, id 7, name "News" and ids {3, 9} are stored
            // as int 7, UTF "News", int 2, then ints 3 and 9.
            categoryId = in.readInt();
            categoryName = in.readUTF();
            pdfIds = new int[in.readInt()];
            for (int i = 0; i < pdfIds.length; ++i) {
                pdfIds[i] = in.readInt();
            }
        }

        @Override
        public void p4pCacheSerialize(DataOutput out) throws Throwable
        {
            out.writeInt(categoryId);
            out.writeUTF(categoryName);
            out.writeInt(pdfIds.length);
            for (int i = 0; i < pdfIds.length; ++i) {
                out.writeInt(pdfIds[i]);
            }
        }

        public int getId() { return categoryId; }
        public String getName() { return categoryName; }
        public int[] getPdfIds() { return pdfIds; }
    }

    private List<PdfCategory> categories = new ArrayList<PdfCategory>();

    /**
     * Both indexes are filled alongside the list; a repeated id or name replaces the earlier entry
     * in its index, while the list keeps both.
     */
    private SparseArray<PdfCategory> categoriesById = new SparseArray<PdfCategory>();
    private HashMap<String, PdfCategory> categoriesByName = new HashMap<String, PdfCategory>();

    public static PdfCategories fromJSON(String jsonString)
            throws JSONException
    {
        PdfCategories result = new PdfCategories();
        // Unlike PdfBundles.fromJSON, any parse error propagates here as a JSONException and no
        // partial result is returned.
        JSONArray json = new JSONArray(jsonString);
        for (int i = 0; i < json.length(); i++) {
            PdfCategory pdf = new PdfCategory(json.getJSONObject(i));

            result.categories.add(pdf);
            result.categoriesById.put(pdf.categoryId, pdf);
            result.categoriesByName.put(pdf.categoryName, pdf);
        }
        return result;
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) throws Throwable
    {
        // The version int must be 1, the value p4pCacheSerialize writes first; any other value
        // throws the shared P4PCache.CACHED_OLD_STRUCTURE_EX before any category is read.
        int cacheVersion = in.readInt();
        if (cacheVersion != 1) {
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;
        }

        int nCategories = in.readInt();
        // Appends to whatever the collections already hold, so calling this on an instance that
        // already has categories adds them a second time.
        for (int i = 0; i < nCategories; ++i) {
            PdfCategory category = new PdfCategory();
            category.p4pCacheDeserialize(in);

            categories.add(category);
            categoriesById.put(category.getId(), category);
            categoriesByName.put(category.getName(), category);
        }
    }

    @Override
    public void p4pCacheSerialize(DataOutput out) throws Throwable
    {
        // Layout: version, category count, then each category's own record. Any change here must
        // be mirrored in p4pCacheDeserialize, which rejects every version other than 1.
        out.writeInt(1); // Cache version
        out.writeInt(categories.size());

        for (int i = 0; i < categories.size(); ++i) {
            categories.get(i).p4pCacheSerialize(out);
        }
    }

    public List<PdfCategory> getAll()
    {
        return categories;
    }

    public PdfCategory getCategory(String name)
    {
        PdfCategory result = null;
        try {
            result = categoriesByName.get(name);
        } catch (Exception e) {
            // lookup failure yields null
        }
        return result; 
    }

    /**
     * Returns the live index itself, so a caller's changes alter lookups in this object.
     */
    public HashMap<String, PdfCategory> getCategoriesByName() 
    { 
        return categoriesByName;
    }

    public PdfCategory getCategory(int categoryId)
    {
        return categoriesById.get(categoryId);
    }


    /**
     * Get given categories' PDFs, which are contained in the given {@link PdfPlaces PDF places} object.
     *
     * @param allPdfs       The PDF places to check the categories' PDFs against
     * @param categoryIds   The IDs of the categories whose PDFs we wish to retrieve
     *
     * @return  A list of all the given categories' PDFs, matching the given {@link PdfPlaces PDF places} object
     */
    public List<PdfDocument> getPdfsByCategories(PdfPlaces allPdfs, int[] categoryIds)
    {
        List<PdfDocument> result = new ArrayList<PdfDocument>();
        // Each id is looked up and its category dereferenced, so every id must name a loaded
        // category. The result is a union in id order, and contains() drops repeats: ids {1, 2}
        // with pdfs {5, 6} and {6, 8} give documents 5, 6 and 8 if all exist in the places.
        for (int i = 0; i < categoryIds.length; i++) {
            PdfCategory category = categoriesById.get(categoryIds[i]);
            for (int j = 0; j < category.getPdfIds().length; j++) {
                PdfDocument pdf = allPdfs.findDocumentById(category.getPdfIds()[j]);
                if (pdf != null && !result.contains(pdf)) {
                    result.add(pdf);
                }
            }
        }

        return result;
    }

    /** The same as {@link #getPdfsByCategories(PdfPlaces, int[])} */
    public List<PdfDocument> getPdfsByCategories(int[] categoryIds)
    {
        // When the App state is absent, a new empty list is returned instead of calling through.
        if (App.get().getState() == null) {
            return new ArrayList<PdfDocument>();
        }

        return getPdfsByCategories(App.get().getState().getPdfPlaces(), categoryIds);
    }

    /**
     * Get PDFs from the given {@link PdfPlaces PDF places} object, which match the given categories.
     *
     * @param allPlaces     PDF places object to examine
     * @param categories    Selection of category IDs PDFs need to match
     * @return  PDF documents, which match all of the given categories
     */
    public List<PdfDocument> getPdfsByCategory(PdfPlaces allPlaces, int[] categories)
    {
        List<PdfDocument> result = new ArrayList<>();


        /** Find the category with the least amount of PDFs in order to reduce the
         * number of iterations we have to do */
        PdfCategory catWithLeastPdfs = null;

        // categories must hold at least one id and each id must name a loaded category, because
        // the smallest category is dereferenced below. Ties keep the first category. For ids {1,
        // 2}, where category 1 has 40 pdfs and category 2 has 3, only category 2's three ids are
        // checked.
        for (int i = 0; i < categories.length; ++i) {
            final PdfCategory catIt = categoriesById.get(categories[i]);
            if (catWithLeastPdfs == null || catIt.getPdfIds().length < catWithLeastPdfs.getPdfIds().length) {
                catWithLeastPdfs = catIt;
            }
        }

        for (int j = 0; j < catWithLeastPdfs.getPdfIds().length; j++) {
            PdfDocument pdf = allPlaces.findDocumentById(catWithLeastPdfs.getPdfIds()[j]);

            // hasCategories confirms membership in every requested category, so scanning only the
            // smallest set is enough to find all matches.
            if (pdf != null && pdf.hasCategories(categories)) {
                result.add(pdf);
            }
        }

        return result;
    }


    public List<PdfDocument> getPdfsByCategory(int categoryId)
    {
        if (App.get().getState() == null) {
            return new ArrayList<PdfDocument>();
        }

        return getPdfsByCategory(App.get().getState().getPdfPlaces(), categoryId);
    }

    public List<PdfDocument> getPdfsByCategory(PdfPlaces allPdfs, int categoryId)
    {
        List<PdfDocument> result = new ArrayList<PdfDocument>();
        PdfCategory category = categoriesById.get(categoryId);
        // Ids not found in the places are skipped; a repeated id in the category's array adds its
        // document twice, since nothing removes duplicates here.
        for (int i = 0; i < category.getPdfIds().length; i++) {
            PdfDocument pdf = allPdfs.findDocumentById(category.getPdfIds()[i]);
            if (pdf != null) {
                result.add(pdf);
            }
        }
        return result;
    }

    public List<PdfDocument> getPdfsByCategory(int[] categories)
    {
        if (App.get().getState() == null) {
            return new ArrayList<PdfDocument>();
        }

        return getPdfsByCategory(App.get().getState().getPdfPlaces(), categories);
    }
}
