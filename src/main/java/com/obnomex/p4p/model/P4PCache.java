/*
 * Keeps the app's downloaded catalogue models (places, categories, adverts, bundles, main JSON) in
 * one encrypted store and holds their last-update dates. Each model has a numeric data key and,
 * for most, a separate update key. The same numbers key the in-memory SparseArray and the stored
 * entries. The put methods only fill memory; save writes JSON-backed models as strings and the
 * rest as P4PCacheable binaries, then persists the store. The getters read memory first where they
 * check it, otherwise they parse the stored entry. A failed parse deletes that entry. load must
 * run first so the update dates are filled in; a missing or unparsable date becomes the epoch.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.DataMigration20160914;
import com.obnomex.p4p.Settings;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class P4PCache extends CryptedStorage {
    /**
     * Implemented by models stored in binary form: save calls p4pCacheSerialize, and the binary
     * getters call p4pCacheDeserialize on a fresh instance, so both methods must write and read
     * fields in the same order.
     */
    public static interface P4PCacheable {
        void p4pCacheSerialize(DataOutput os) throws Throwable;

        void p4pCacheDeserialize(DataInput is) throws Throwable;
    }

    public static final String TAG = P4PCache.class.getSimpleName();
    public static final boolean DBG = false;

    /**
     * Second half of the storage name; isLoaded compares it to decide whether a different store is
     * needed.
     */
    private String suffix;

    /**
     * Stays null until init runs, so get returns null before that.
     */
    private static P4PCache instance = null;

    private Date pdfPlacesUpdate;
    /**
     * Keyed by the *_JSON_DATA constants; save uses keyAt(i) as the storage key for binary models,
     * so a model put here must sit under the key its getter reads.
     */
    private SparseArray<P4PCacheable> cacheables = new SparseArray<P4PCacheable>();
    private Date categoriesUpdate;
    private Date pdfCategoriesUpdate;
    private Date avCategoriesUpdate;
    private Date advertisementsUpdate;
    private Date bundleProductsUpdate;
    private Date pdfBundlesUpdate;

    /**
     * Set only by load, and set even when nothing could be read.
     */
    private boolean loaded = false;

    private String prefix;

    /**
     * Kept so isLoaded can build a replacement instance with the same data argument.
     */
    private byte[] data;

    protected P4PCache(String prefix, String suffix, byte[] data) {
        // The store name is the MD5 of prefix, a dot and suffix; for example prefix "a" and suffix
        // "b" hash "a.b", so each suffix gets its own store.
        super(App.get().getApplicationContext(), Settings.calculateMD5(prefix + "." + suffix), data);
        this.prefix = prefix;
        this.data = data;
        this.suffix = suffix;
    }

    public static P4PCache get() {
        return instance;
    }

    /**
     * Replaces any existing instance outright; nothing here saves the old one first.
     */
    public static void init(String prefix, String suffix, byte[] data) {
        instance = new P4PCache(prefix, suffix, data);
    }

    /**
     * Drops parsed models and resets the tracked update dates to the epoch before wiping storage;
     * this includes the AV categories and bundles dates.
     */
    @Override
    public void clear() {
        cacheables.clear();
        putPdfPlacesUpdate(null);
        putCategoriesUpdate(null);
        putPdfCategoriesUpdate(null);
        putAvCategoriesUpdate(null);
        putAdvertisementsUpdate(null);
        putBundleProductsUpdate(null);
        putPdfBundlesUpdate(null);

        super.clear();
    }

    /**
     * Storage keys. Each model has a data key and, for most, an update key holding its date
     * string. The numbers name entries already written to the store, so changing one orphans
     * existing data.
     */
    public static final int PDF_PLACES_JSON_DATA = 2;
    public static final int ADVERTS_JSON_DATA = 3;

    public static final int ADVERTS_JSON_UPDATE = 7;
    public static final int AV_CATEGORIES_JSON_DATA = 10;
    public static final int AV_CATEGORIES_JSON_UPDATE = 11;
    public static final int MAIN_JSON_DATA = 14;
    public static final int BUNDLES_JSON_DATA = 15;
    public static final int BUNDLES_JSON_UPDATE = 16;
    public static final int CATEGORIES_JSON_DATA = 4;
    public static final int CATEGORIES_JSON_UPDATE = 8;
    public static final int BUNDLE_PRODUCTS_JSON_DATA = 5;
    public static final int BUNDLE_PRODUCTS_JSON_UPDATE = 9;

    public static final int PDF_PLACES_JSON_UPDATE = 6;
    public static final int PDF_CATEGORIES_JSON_DATA = 12;
    public static final int PDF_CATEGORIES_JSON_UPDATE = 13;

    public final static Throwable CACHED_OLD_STRUCTURE_EX = new IllegalArgumentException("cached data in older version");

    /**
     * The pattern for every update date, both when it is parsed on load and when it is stored by
     * the put*Update methods.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public Date getAdvertisementsUpdate() {
        return advertisementsUpdate;
    }

    /**
     * This getter never checks the in-memory map first. Each call reparses the stored string and
     * replaces the map entry. A parse failure deletes the string but leaves the adverts update
     * date untouched.
     */
    public Advertisements getAdvertisments() {

        Advertisements adCache;
        System.currentTimeMillis();
        try {
            String data = getString(ADVERTS_JSON_DATA);
            if (data == null) return null;

            adCache = Advertisements.fromJSON(data);
            if (adCache != null) {
                cacheables.put(ADVERTS_JSON_DATA, adCache);
            }
            return adCache;
        } catch (Throwable th) {
            unsetString(ADVERTS_JSON_DATA);
            return null;
        }
    }

    public AvCategories getAvCategories() {
        // Returns the already parsed model when one is in memory, so storage is read at most once
        // per instance unless parsing fails.
        AvCategories avCategoriesCache = (AvCategories)cacheables.get(AV_CATEGORIES_JSON_DATA);
        if (avCategoriesCache != null) return avCategoriesCache;

        System.currentTimeMillis();
        try {
            DataInputStream bais = getBinAsStream(AV_CATEGORIES_JSON_DATA);
            if (bais == null) return null;
            avCategoriesCache = new AvCategories();

            // Reads the binary blob from storage. Any exception from the read or from deserialize
            // falls through to the catch.
            avCategoriesCache.p4pCacheDeserialize(bais);
            cacheables.put(AV_CATEGORIES_JSON_DATA, avCategoriesCache);
        } catch (Throwable th) {
            // Drops the unreadable blob and resets the date to the epoch, so the stored date no
            // longer vouches for data that is gone.
            unsetBin(AV_CATEGORIES_JSON_DATA);
            putAvCategoriesUpdate(null);
            return null;
        }
        return avCategoriesCache;
    }

    public Date getAvCategoriesUpdateDate() {
        return avCategoriesUpdate;
    }

    /**
     * Reparses on every call; pdfPlaces is passed through to the parser. On failure only the
     * string is removed, and the update date stays.
     */
    public BundleProductsModel getBundleProducts(PdfPlaces pdfPlaces) {
        System.currentTimeMillis();
        try {
            String bareStr = getString(BUNDLE_PRODUCTS_JSON_DATA);
            if (bareStr == null) return null;
            BundleProductsModel bundleProductsModel = BundleProductsModel.fromJSON(bareStr, pdfPlaces);

            if (bundleProductsModel != null) {
                cacheables.put(BUNDLE_PRODUCTS_JSON_DATA, bundleProductsModel);
            }
            return bundleProductsModel;
        } catch (Throwable th) {
            unsetString(BUNDLE_PRODUCTS_JSON_DATA);
        }
        return null;
    }

    public Date getBundleProductsUpdate() {
        return bundleProductsUpdate;
    }

    /**
     * Like getAdvertisments, this reparses on each call, but a failure also resets the bundles
     * update date to the epoch.
     */
    public PdfBundles getBundles() {

        PdfBundles bundles;
        System.currentTimeMillis();
        try {
            String s = getString(BUNDLES_JSON_DATA);
            if (s == null) return null;
            // pdf bundles always stored as json data
            bundles = PdfBundles.fromJSON(s);
            if (bundles != null) {
                cacheables.put(BUNDLES_JSON_DATA, bundles);
            }
        } catch (Throwable th) {
            unsetString(BUNDLES_JSON_DATA);
            putPdfBundlesUpdate(null);
            return null;
        }

        return bundles;
    }

    public Categories getCategories() {
        Categories categories = (Categories)cacheables.get(CATEGORIES_JSON_DATA);
        if (categories != null) return categories;

        System.currentTimeMillis();
        try {
            DataInputStream bais = getBinAsStream(CATEGORIES_JSON_DATA);
            if (bais == null) return null;
            categories = new Categories();

            categories.p4pCacheDeserialize(bais);
            cacheables.put(CATEGORIES_JSON_DATA, categories);
        } catch (Throwable th) {
            unsetBin(CATEGORIES_JSON_DATA);
            putCategoriesUpdate(null);
            return null;
        }
        return categories;
    }

    public Date getCategoriesUpdateDate() {
        return categoriesUpdate;
    }

    public MainJSON getMainJson() {
        // The main JSON is cached after the first parse. A failed parse removes the string without
        // touching any update date, since it has none.
        MainJSON mainJson = (MainJSON)cacheables.get(MAIN_JSON_DATA);

        if (mainJson != null) return mainJson;

        System.currentTimeMillis();
        try {
            String data = getString(MAIN_JSON_DATA);
            if (data == null) return null;

            mainJson = MainJSON.parse(data);
            if (mainJson != null) {
                cacheables.put(MAIN_JSON_DATA, mainJson);
            }
            return mainJson;
        } catch (Throwable th) {
            unsetString(MAIN_JSON_DATA);
            return null;
        }
    }

    public Date getPdfBundlesUpdate() {
        return pdfBundlesUpdate;
    }

    public PdfCategories getPdfCategories() {
        PdfCategories pdfCategoriesCache = (PdfCategories)cacheables.get(PDF_CATEGORIES_JSON_DATA);
        if (pdfCategoriesCache != null) return pdfCategoriesCache;

        System.currentTimeMillis();
        try {
            DataInputStream bais = getBinAsStream(PDF_CATEGORIES_JSON_DATA);
            if (bais == null) return null;
            pdfCategoriesCache = new PdfCategories();

            pdfCategoriesCache.p4pCacheDeserialize(bais);
            cacheables.put(PDF_CATEGORIES_JSON_DATA, pdfCategoriesCache);
        } catch (Throwable th) {
            unsetBin(PDF_CATEGORIES_JSON_DATA);
            putPdfCategoriesUpdate(null);
            return null;
        }
        return pdfCategoriesCache;
    }

    public Date getPdfCategoriesUpdateDate() {
        return pdfCategoriesUpdate;
    }

    public PdfPlaces getPdfPlaces() {
        PdfPlaces pdfPlacesCache = (PdfPlaces)cacheables.get(PDF_PLACES_JSON_DATA);
        if (pdfPlacesCache != null) return pdfPlacesCache;

        System.currentTimeMillis();
        try {
            DataInputStream bais = getBinAsStream(PDF_PLACES_JSON_DATA);
            if (bais == null) return null;
            pdfPlacesCache = new PdfPlaces();

            pdfPlacesCache.p4pCacheDeserialize(bais);
            cacheables.put(PDF_PLACES_JSON_DATA, pdfPlacesCache);
        } catch (Throwable th) {
            unsetBin(PDF_PLACES_JSON_DATA);
            putPdfPlacesUpdate(null);
            return null;
        }
        return pdfPlacesCache;
    }

    public Date getPdfPlacesUpdateDate() {
        return pdfPlacesUpdate;
    }

    public boolean isLoaded(String suffix) {
        // A different non-null suffix swaps the global instance for a fresh, unloaded store and
        // returns false. This object is left as it was, so callers must call get() again and then
        // load. A null suffix just reports the current state.
        if (suffix != null && !suffix.equals(this.suffix)) {
            instance = new P4PCache(prefix, suffix, data);
            return false;
        }
        return loaded;
    }

    @Override
    public synchronized boolean load() {

        System.currentTimeMillis();
        // When the current store cannot be loaded, it falls back to the migrated copy for this
        // suffix, and the result of that attempt becomes the return value.
        boolean ret = super.load();
        if (!ret) {
            ret = loadFrom(DataMigration20160914.get().loadOldP4PCacheCryptedStorage(this.suffix));
        }
        try {
            // A missing entry yields null, and parse(null) throws, so absent dates end up as the
            // epoch, as malformed ones do.
            pdfPlacesUpdate = dateFormat.parse(getString(PDF_PLACES_JSON_UPDATE));
        } catch (Throwable t) {
            this.pdfPlacesUpdate = new Date(0);
        }

        try {
            categoriesUpdate = dateFormat.parse(getString(CATEGORIES_JSON_UPDATE));
        } catch (Throwable t) {
            this.categoriesUpdate = new Date(0);
        }

        try {
            pdfCategoriesUpdate = dateFormat.parse(getString(PDF_CATEGORIES_JSON_UPDATE));
        } catch (Throwable t) {
            this.pdfCategoriesUpdate = new Date(0);
        }

        try {
            avCategoriesUpdate = dateFormat.parse(getString(AV_CATEGORIES_JSON_UPDATE));
        } catch (Throwable t) {
            this.avCategoriesUpdate = new Date(0);
        }

        try {
            advertisementsUpdate = dateFormat.parse(getString(ADVERTS_JSON_UPDATE));
        } catch (Throwable t) {
            this.advertisementsUpdate = new Date(0);
        }

        try {
            bundleProductsUpdate = dateFormat.parse(getString(BUNDLE_PRODUCTS_JSON_UPDATE));
        } catch (Throwable t) {
            this.bundleProductsUpdate = new Date(0);
        }

        try {
            pdfBundlesUpdate = dateFormat.parse(getString(BUNDLES_JSON_UPDATE));
        } catch (Throwable t) {
            this.pdfBundlesUpdate = new Date(0);
        }

        // Marked loaded whatever ret is, so isLoaded reports true even after a failed read.
        loaded = true;
        return ret;
    }

    /**
     * The put methods only update memory; nothing reaches storage until save runs.
     */
    public void put(PdfPlaces pdfPlaces) {
        this.cacheables.put(PDF_PLACES_JSON_DATA, pdfPlaces);
    }

    /**
     * A null or unparsable string sets the epoch and deletes the stored date. Otherwise the parsed
     * date and the raw string are both kept. For example, "2000-01-01 00:00:00" is stored
     * verbatim, and "01/01/2000" falls to the epoch.
     */
    public void putAdvertisementsUpdate(String advertisementsUpdate) {
        try {
            this.advertisementsUpdate = dateFormat.parse(advertisementsUpdate);
            setString(ADVERTS_JSON_UPDATE, advertisementsUpdate);

        } catch (Exception e) {
            this.advertisementsUpdate = new Date(0);
            unsetString(ADVERTS_JSON_UPDATE);
        }
    }

    public void putAvCategoriesUpdate(String avCategoriesUpdate) {
        try {
            this.avCategoriesUpdate = dateFormat.parse(avCategoriesUpdate);
            setString(AV_CATEGORIES_JSON_UPDATE, avCategoriesUpdate);
        } catch (Exception e) {
            this.avCategoriesUpdate = new Date(0);
            unsetString(AV_CATEGORIES_JSON_UPDATE);
        }
    }

    public void putBundleProductsUpdate(String bundleProductsUpdate) {
        try {
            this.bundleProductsUpdate = dateFormat.parse(bundleProductsUpdate);
            setString(BUNDLE_PRODUCTS_JSON_UPDATE, bundleProductsUpdate);
        } catch (Exception e) {
            this.bundleProductsUpdate = new Date(0);
            unsetString(BUNDLE_PRODUCTS_JSON_UPDATE);
        }
    }

    public void putCategoriesUpdate(String categoriesUpdate) {
        try {
            this.categoriesUpdate = dateFormat.parse(categoriesUpdate);
            setString(CATEGORIES_JSON_UPDATE, categoriesUpdate);

        } catch (Exception e) {
            this.categoriesUpdate = new Date(0);
            unsetString(CATEGORIES_JSON_UPDATE);
        }
    }

    public void putPdfBundlesUpdate(String pdfBundlesUpdate) {
        try {
            this.pdfBundlesUpdate = dateFormat.parse(pdfBundlesUpdate);
            setString(BUNDLES_JSON_UPDATE, pdfBundlesUpdate);

        } catch (Exception e) {
            this.pdfBundlesUpdate = new Date(0);
            unsetString(BUNDLES_JSON_UPDATE);
        }

    }

    public void putPdfCategoriesUpdate(String pdfCategoriesUpdate) {
        try {
            this.pdfCategoriesUpdate = dateFormat.parse(pdfCategoriesUpdate);
            setString(PDF_CATEGORIES_JSON_UPDATE, pdfCategoriesUpdate);

        } catch (Exception e) {
            this.pdfCategoriesUpdate = new Date(0);
            unsetString(PDF_CATEGORIES_JSON_UPDATE);
        }
    }

    public void putPdfPlacesUpdate(String pdfPlacesUpdate) {
        try {
            this.pdfPlacesUpdate = dateFormat.parse(pdfPlacesUpdate);
            setString(PDF_PLACES_JSON_UPDATE, pdfPlacesUpdate);

        } catch (Exception e) {
            this.pdfPlacesUpdate = new Date(0);
            unsetString(PDF_PLACES_JSON_UPDATE);
        }

    }

    @Override
    public synchronized boolean save() {
        try {
            System.currentTimeMillis();
            // Writes every in-memory model into the store's entries first, because super.save
            // persists only what has been set.
            for (int i = 0; i < cacheables.size(); i++) {

                P4PCacheable c = cacheables.valueAt(i);
                // These four types go back as their original JSON text under fixed keys, which
                // matches their getters reading with getString.
                if (c instanceof Advertisements) {
                    setString(ADVERTS_JSON_DATA, ((Advertisements)c).getJson());
                } else if (c instanceof BundleProductsModel) {
                    setString(BUNDLE_PRODUCTS_JSON_DATA, ((BundleProductsModel)c).getJson());
                } else if (c instanceof MainJSON) {
                    setString(MAIN_JSON_DATA, ((MainJSON)c).getUnparsedData());
                } else if (c instanceof PdfBundles) {
                    setString(BUNDLES_JSON_DATA, ((PdfBundles)c).getUnparsedJsonData());
                } else {
                    // Any other model is serialized to bytes under its map key, which
                    // getBinAsStream reads back later.
                    int key = cacheables.keyAt(i);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    c.p4pCacheSerialize(new DataOutputStream(baos));
                    setBin(key, baos.toByteArray());
                }
            }
            return super.save();
        } catch (Throwable th) {
        }
        return false;
    }

    public void put(Advertisements adCache) {
        this.cacheables.put(ADVERTS_JSON_DATA, adCache);
    }

    public void put(MainJSON mainJson) {
        // A MainJSON that reports it cannot be cached is ignored, and any earlier entry stays in
        // memory.
        if (mainJson.canBeSavedToCache() == false) return;
        this.cacheables.put(MAIN_JSON_DATA, mainJson);
    }

    public void put(Categories categories) {
        this.cacheables.put(CATEGORIES_JSON_DATA, categories);
    }

    public void put(PdfCategories pdfCategories) {
        this.cacheables.put(PDF_CATEGORIES_JSON_DATA, pdfCategories);
    }

    public void put(AvCategories newValue) {
        this.cacheables.put(AV_CATEGORIES_JSON_DATA, newValue);
    }

    public void put(BundleProductsModel bundleProductsModel) {
        this.cacheables.put(BUNDLE_PRODUCTS_JSON_DATA, bundleProductsModel);

    }

    public void put(PdfBundles pdfBundles) {
        this.cacheables.put(BUNDLES_JSON_DATA, pdfBundles);
    }
}
