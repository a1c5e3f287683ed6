/*
 * Parses a JSON array of bundle objects into a list and an index grouped by each bundle's language
 * code, then answers lookups against them. fromJSON is the only path that fills both collections.
 * It keeps the raw string, adds every parseable element to mBundles in array order, and appends
 * the same instance to its group in mBundlesByCountry. The query methods read either all bundles
 * or one group, and keep the bundles that have at least one item for a given PdfPlaces.
 */
package com.obnomex.p4p.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PdfBundles implements P4PCache.P4PCacheable
{
    /**
     * Returned by lookups that find nothing, so callers get an empty list instead of null; the
     * same instance is handed out on every such call.
     */
    protected final List<PdfBundle> mEmptyBundleList = new ArrayList<PdfBundle>(1);

    protected List<PdfBundle> mBundles = new ArrayList<PdfBundle>();
    /**
     * Keyed by getLanguageCode() of each bundle, despite the country wording; each list keeps the
     * array order of its bundles.
     */
    protected Map<String, List<PdfBundle>> mBundlesByCountry = new HashMap<String, List<PdfBundle>>();

    /**
     * Raw input of fromJSON, kept exactly as given and handed back by getUnparsedJsonData.
     */
    protected String mUnparsedJsonData;

    protected PdfBundles(String unparsedJsonData)
    {
        mUnparsedJsonData = unparsedJsonData;
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) throws Throwable
    {

    }

    @Override
    public void p4pCacheSerialize(DataOutput out) throws Throwable
    {

    }

    /**
     * Creates a new instance of {@link PdfBundles} by parsing a JSON string.
     *
     * @param jsonString  The JSON string to parse
     * @return  Either the parsed {@link PdfBundles} instance, or {@code null} on failure
     */
    public static PdfBundles fromJSON(String jsonString)
    {
        JSONArray json;
        try {
            // Input that is not a JSON array makes the whole call return null, unlike bad elements
            // below.
            json = new JSONArray(jsonString);
        } catch (Throwable thr) {
            return null;
        }

        PdfBundles result = new PdfBundles(jsonString);

        for (int i = 0; i < json.length(); i++) {
            // An element that is not an object, or that PdfBundle rejects, is dropped on its own
            // while the rest still load, so an array of only bad entries yields an empty, non-null
            // result.
            try {
                PdfBundle parsed = new PdfBundle(json.getJSONObject(i));

                result.mBundles.add(parsed);

                List<PdfBundle> byCountry = result.mBundlesByCountry.get(parsed.getLanguageCode());
                if (byCountry == null) {
                    byCountry = new ArrayList<PdfBundle>();
                    result.mBundlesByCountry.put(parsed.getLanguageCode(), byCountry);
                }
                byCountry.add(parsed);
            } catch (Throwable thr) {
                /** Skip */
            }
        }

        return result;
    }

    public List<PdfBundle> forCountry(String languageCode)
    {
        List<PdfBundle> resultList = mBundlesByCountry.get(languageCode);
        if (resultList == null) {
            resultList = mEmptyBundleList;
        }
        return resultList;
    }

    public List<PdfBundle> forPdfPlaces(PdfPlaces places)
    {
        List<PdfBundle> resultList = mBundles;

        if (resultList == null) {
            return mEmptyBundleList;
        }

        ArrayList<PdfBundle> results = new ArrayList<PdfBundle>();
        for (int i = 0; i < resultList.size(); ++i) {
            final PdfBundle bundle = resultList.get(i);

            // A bundle qualifies when getItems(places) is non-empty; the result is a new list, so
            // callers may change it without touching mBundles.
            if (bundle.getItems(places).size() > 0) {
                results.add(bundle);
            }
        }

        return results;
    }

    public List<PdfBundle> forPdfPlacesFilteredByCountry(PdfPlaces places)
    {
        // The group is looked up by the places' country code, while groups were keyed by language
        // code; a missing key returns the shared empty list.
        List<PdfBundle> resultList = mBundlesByCountry.get(places.getCountryCode());
        if (resultList == null) {
            return mEmptyBundleList;
        }

        ArrayList<PdfBundle> results = new ArrayList<PdfBundle>();
        for (int i = 0; i < resultList.size(); ++i) {
            final PdfBundle bundle = resultList.get(i);

            if (bundle.getItems(places).size() > 0) {
                results.add(bundle);
            }
        }

        return results;
    }

    public List<PdfBundle> getAll() { return mBundles; }

    public PdfBundle getBundleById(int bundleId)
    {
        for (int i = 0; i < mBundles.size(); ++i) {
            // Linear scan in array order; with duplicate ids the first parsed bundle wins, and no
            // match gives null.
            if (mBundles.get(i).getId() == bundleId) {
                return mBundles.get(i);
            }
        }

        return null;
    }

    public String getUnparsedJsonData() { return mUnparsedJsonData; }
}
