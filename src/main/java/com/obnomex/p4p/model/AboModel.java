package com.obnomex.p4p.model;

import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.DataMigration20160914;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;

/**
 * The central access check. Keeps, in encrypted storage, the purchases of the user: subscriptions
 * (AboItem), single issues (DocItem) and print subscriptions (PrintAboItem), the issues granted
 * for reading at download time, and the purchases waiting to be consumed in the store. Besides
 * these it asks the temporary access sources added with addTmpDocAccess (external subscriptions,
 * app rules); an external subscription counts only while it is valid.
 *
 * Storage slots: 1 subscriptions, 2 single issues, 3 print subscriptions, 4 issues granted at
 * download, 5 pending store purchases. ExternalAbo keeps its state under its id + 10000.
 */
public class AboModel extends CryptedStorage implements DocAccessFilter {

    public static final String TAG = "AboModel";

    /**
     * Written at the head of every slot. slot() throws for any other value, and load() then leaves
     * that slot empty. A change here makes stored purchases unreadable unless load() can also read
     * the earlier layout.
     */
    private static final int VERSION = 1;

    /**
     * Keys of the stored data. Changing one loses what is stored under it. They must not collide
     * with the ExternalAbo keys (id + 10000).
     */
    private static final int SLOT_ABOS = 1;
    private static final int SLOT_SINGLE_DOCS = 2;
    private static final int SLOT_PRINT_ABOS = 3;
    private static final int SLOT_LOCAL_DOCS = 4;
    private static final int SLOT_PENDING_TAGS = 5;

    /**
     * 86,400,000 ms. Days of 23 or 25 hours around a daylight saving change differ from it, which
     * calcDays absorbs by rounding.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final List<AboItem> abos = new ArrayList<AboItem>();
    private final List<DocItem> singleDocs = new ArrayList<DocItem>();
    /**
     * Holds PrintAboItem entries only; typed as Item for callers that put back an earlier entry.
     */
    private final List<Item> printAbos = new ArrayList<Item>();
    private final HashSet<Integer> localDocIds = new HashSet<Integer>();
    private final List<PurchaseTag> pendingPurchaseTags = new ArrayList<PurchaseTag>();
    /**
     * Kept in the order added. Filters are asked in that order and the first that grants access
     * ends the search.
     */
    private final List<DocAccessFilter> tmpAccessFilters = new ArrayList<DocAccessFilter>();

    /**
     * Set only by loadData. A direct call of load() reads the storage again.
     */
    private boolean loaded = false;

    public AboModel(String path, byte[] key) {
        super(path, key);
    }

    // ------------------------------------------------------------------ items

    /**
     * A purchase entry. It is synchronized once the P4P platform has recorded it.
     */
    public static abstract class Item {
        protected String productId;
        protected String transactionId;
        protected String googlePlayToken;
        protected String originalStoreProduct;
        protected String priceAmount;
        protected String priceCurrency;
        protected int groupId;
        protected boolean synced;

        public String getProductId() {
            return productId;
        }

        public String getTransactionId() {
            return transactionId;
        }

        public String getGooglePlayToken() {
            return googlePlayToken;
        }

        public String getOriginalStoreProduct() {
            return originalStoreProduct;
        }

        public String getPriceAmount() {
            return priceAmount;
        }

        public String getPriceCurrency() {
            return priceCurrency;
        }

        public int getGroupId() {
            return groupId;
        }

        public boolean isSynchronized() {
            return synced;
        }

        public void setUnsynced() {
            synced = false;
        }

        /**
         * The field order is the stored format. read() must mirror it exactly, and subclasses
         * append their fields after these.
         */
        protected void write(DataOutput out) throws IOException {
            writeString(out, productId);
            writeString(out, transactionId);
            writeString(out, googlePlayToken);
            writeString(out, originalStoreProduct);
            writeString(out, priceAmount);
            writeString(out, priceCurrency);
            out.writeInt(groupId);
            out.writeBoolean(synced);
        }

        protected void read(DataInput in) throws IOException {
            productId = readString(in);
            transactionId = readString(in);
            googlePlayToken = readString(in);
            originalStoreProduct = readString(in);
            priceAmount = readString(in);
            priceCurrency = readString(in);
            groupId = in.readInt();
            synced = in.readBoolean();
        }
    }

    /**
     * A subscription of a group from its start day up to (not including) its end date.
     */
    public static class AboItem extends Item {
        protected Date startDate;
        protected Date endDate;
        protected int prodPeriod;

        public Date getStartDate() {
            return startDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public int getProdPeriod() {
            return prodPeriod;
        }

        public void confirmSync(Platform.PaymentsBuyResult result) {
            synced = true;
        }

        /**
         * Valid on the day of the start date and until the end date.
         */
        boolean isValidAt(Date date) {
            // Start is taken from its day start, and the end is exclusive. With a start of 3 March
            // 14:30 and an end of 3 April 00:00, the subscription is valid from 3 March 00:00
            // until just before 3 April 00:00.
            return date != null && startDate != null && endDate != null
                    && !date.before(dayStart(startDate)) && date.before(endDate);
        }

        @Override
        protected void write(DataOutput out) throws IOException {
            super.write(out);
            // Both dates must be set here, or save() fails. addAbo and restoreAbo refuse null
            // dates.
            out.writeLong(startDate.getTime());
            out.writeLong(endDate.getTime());
            out.writeInt(prodPeriod);
        }

        @Override
        protected void read(DataInput in) throws IOException {
            super.read(in);
            startDate = new Date(in.readLong());
            endDate = new Date(in.readLong());
            prodPeriod = in.readInt();
        }
    }

    /**
     * A single issue; the start date is its release date.
     */
    public static class DocItem extends Item {
        protected int issueId;
        protected Date startDate;

        public int getIssueId() {
            return issueId;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void confirmSync(Platform.PaymentsBuyResult result) {
            synced = true;
        }

        @Override
        protected void write(DataOutput out) throws IOException {
            super.write(out);
            out.writeInt(issueId);
            // 0 stands for no date, so a date of exactly 1970-01-01 00:00 UTC reads back as null.
            out.writeLong(startDate == null ? 0 : startDate.getTime());
        }

        @Override
        protected void read(DataInput in) throws IOException {
            super.read(in);
            issueId = in.readInt();
            long start = in.readLong();
            startDate = start == 0 ? null : new Date(start);
        }
    }

    /**
     * A print subscription (subscription type and order number) that gives access to a group. It
     * counts only while the print subscription service confirmed it within
     * C.PRINT_ABO_MAX_VALID_CHECK_INTERVAL_MS; checkPrintAbos asks again after
     * C.PRINT_ABO_CHECK_INTERVAL_MS and drops it when the service rejects it.
     */
    public static class PrintAboItem extends Item {
        protected int issueId;
        protected Date startDate;
        protected String aboType;
        protected String orderNumber;
        protected Date lastCheck;

        public int getIssueId() {
            return issueId;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void confirmSync() {
            synced = true;
        }

        boolean isValidAt(Date now) {
            if (now == null || lastCheck == null || C.get == null)
                return false;
            long sinceCheck = now.getTime() - lastCheck.getTime();
            // A lastCheck in the future (clock set back) gives a negative time since the check and
            // does not count as valid.
            return sinceCheck >= 0 && sinceCheck < C.get.PRINT_ABO_MAX_VALID_CHECK_INTERVAL_MS;
        }

        boolean needsCheck(Date now) {
            if (lastCheck == null || C.get == null)
                return true;
            long sinceCheck = now.getTime() - lastCheck.getTime();
            // A lastCheck in the future forces a new check. Without any check the item is always
            // checked.
            return sinceCheck < 0 || sinceCheck > C.get.PRINT_ABO_CHECK_INTERVAL_MS;
        }

        @Override
        protected void write(DataOutput out) throws IOException {
            super.write(out);
            out.writeInt(issueId);
            out.writeLong(startDate == null ? 0 : startDate.getTime());
            writeString(out, aboType);
            writeString(out, orderNumber);
            out.writeLong(lastCheck == null ? 0 : lastCheck.getTime());
        }

        @Override
        protected void read(DataInput in) throws IOException {
            super.read(in);
            issueId = in.readInt();
            long start = in.readLong();
            startDate = start == 0 ? null : new Date(start);
            aboType = readString(in);
            orderNumber = readString(in);
            long check = in.readLong();
            lastCheck = check == 0 ? null : new Date(check);
        }
    }

    /**
     * Start and end of a subscription bought now.
     */
    public static class BuyDates {
        public final Date START_DATE;
        public final Date END_DATE;

        public BuyDates(Date start, Date end) {
            START_DATE = start;
            END_DATE = end;
        }
    }

    /**
     * A subscription starts on the day of currentDate, or on the release day of doc when doc is
     * the latest issue of its group and was released before, so that it covers the issue it was
     * bought on. It ends after the product's period: calendar months for 30, 60, 90 and 180 days,
     * a calendar year for 365 days, else the number of days.
     */
    public static BuyDates calcDateAndDays(AboProduct product, Date currentDate, PdfDocument doc) {
        // The day start is taken in the device's default time zone, as in all dayStart calls.
        Date start = dayStart(currentDate != null ? currentDate : new Date());
        try {
            // Only the latest issue moves the start back. An older issue leaves the start on the
            // day of currentDate.
            if (doc != null && doc.getReleaseDateFull() != null && doc.getReleaseDateFull().before(start)
                    && doc.isLatestDocFromGroup()) {
                start = dayStart(doc.getReleaseDateFull());
            }
        } catch (Throwable ignore) {
            // without group the day of currentDate stays the start
        }
        // Months are added with Calendar, which pins the day to the month's end. 31 January plus
        // 30 days gives 28 February (29 in a leap year).
        return new BuyDates(start, addPeriod(start, product.getSubscribtionPeriod()));
    }

    /**
     * Whole days between the two dates, rounded.
     */
    public static int calcDays(Date start, Date end) {
        // Rounding keeps a daylight saving change from dropping a day: 23 hours gives 0.958 days,
        // which rounds to 1. 1 March to 1 April gives 31.
        return (int) Math.round((end.getTime() - start.getTime()) / (double) DAY_MS);
    }

    private static Date addPeriod(Date start, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        switch (days) {
            case 30:
                cal.add(Calendar.MONTH, 1);
                break;
            case 60:
                cal.add(Calendar.MONTH, 2);
                break;
            case 90:
                cal.add(Calendar.MONTH, 3);
                break;
            case 180:
                cal.add(Calendar.MONTH, 6);
                break;
            case 365:
                cal.add(Calendar.YEAR, 1);
                break;
            default:
                // Periods of 0 or less become one day, so the end always lies after the start.
                cal.add(Calendar.DAY_OF_YEAR, Math.max(days, 1));
        }
        return cal.getTime();
    }

    private static Date dayStart(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    private static boolean isSameDay(Date d1, Date d2) {
        return d1 != null && d2 != null && dayStart(d1).equals(dayStart(d2));
    }

    /**
     * The time comes from Settings when it is there, so all access checks use the same clock. The
     * device clock is used otherwise.
     */
    private static Date now() {
        Settings settings = Settings.get();
        return settings != null ? settings.getTime() : new Date();
    }

    // ------------------------------------------------------------------ access

    /**
     * Access is granted by a single purchase of the issue, a subscription of its group (or the
     * group's parent) valid on its release date, a confirmed print subscription of the group, the
     * grant stored when the issue was downloaded with access, or a temporary access source.
     */
    @Override
    public boolean hasDocAccess(PdfDocument doc) {
        if (doc == null)
            return false;
        // Stored purchases are checked first, under the lock. The temporary sources are asked
        // afterwards, outside it.
        if (hasStoredDocAccess(doc))
            return true;
        return hasTmpDocAccess(doc);
    }

    private synchronized boolean hasStoredDocAccess(PdfDocument doc) {
        if (localDocIds.contains(doc.getId()))
            return true;
        for (DocItem item : singleDocs) {
            if (item.issueId == doc.getId())
                return true;
        }
        for (AboItem item : abos) {
            // A subscription is checked at the issue's release date, not at the current time. An
            // issue released while it ran stays readable after it has ended.
            if (isItemGroupOf(item.groupId, doc) && item.isValidAt(doc.getReleaseDateFull()))
                return true;
        }
        // Print subscriptions are checked at the current time, since they count only while
        // recently confirmed.
        return hasValidPrintAbo(groupOf(doc), now());
    }

    /**
     * Access through the temporary sources only. Filters are asked outside the lock, since they
     * may ask this model again.
     */
    public boolean hasTmpDocAccess(PdfDocument doc) {
        if (doc == null)
            return false;
        for (DocAccessFilter filter : getTmpAccessFilters()) {
            // Expired external subscriptions are skipped. All other sources are always asked.
            if (filter instanceof ExternalAbo && !((ExternalAbo) filter).isValid())
                continue;
            if (filter.hasDocAccess(doc))
                return true;
        }
        return false;
    }

    public synchronized boolean hasLocalDocAccess(PdfDocument doc) {
        return doc != null && localDocIds.contains(doc.getId());
    }

    /**
     * Stores the grant for a downloaded issue. Callers grant it only while the issue is
     * accessible through a temporary source or a print subscription.
     */
    public synchronized void addLocalDocAccess(PdfDocument doc) {
        // add() returns false when the id is already there, so nothing is saved twice.
        if (doc != null && localDocIds.add(doc.getId()))
            save();
    }

    public synchronized void revokeLocalDocAccess(PdfDocument doc) {
        if (doc != null && localDocIds.remove(doc.getId()))
            save();
    }

    public synchronized void revokeLocalDocAccess(Collection<? extends PdfDocument> docs) {
        boolean changed = false;
        for (PdfDocument doc : docs) {
            // The |= operator does not short-circuit, so every document is removed, not only the
            // ones up to the first hit.
            changed |= localDocIds.remove(doc.getId());
        }
        if (changed)
            save();
    }

    @Override
    public String[] getDocAccessProducts(PdfDocument doc) {
        // Keeps the order of first appearance and drops product ids given by more than one source.
        LinkedHashSet<String> products = new LinkedHashSet<String>();
        if (doc == null)
            return new String[0];
        synchronized (this) {
            for (DocItem item : singleDocs) {
                if (item.issueId == doc.getId())
                    products.add(item.productId);
            }
            for (AboItem item : abos) {
                if (isItemGroupOf(item.groupId, doc) && item.isValidAt(doc.getReleaseDateFull()))
                    products.add(item.productId);
            }
            PdfGroup group = groupOf(doc);
            Date now = now();
            for (Item item : printAbos) {
                if (group != null && isItemGroupOf(item.groupId, group) && ((PrintAboItem) item).isValidAt(now))
                    products.add(item.productId);
            }
        }
        // Asked outside the lock, for the reason given at hasTmpDocAccess.
        for (DocAccessFilter filter : getTmpAccessFilters()) {
            if (filter instanceof ExternalAbo && !((ExternalAbo) filter).isValid())
                continue;
            String[] granted = filter.getDocAccessProducts(doc);
            if (granted != null) {
                for (String p : granted)
                    products.add(p);
            }
        }
        // Items and filters may give null product ids. They are removed so the array holds none.
        products.remove(null);
        return products.toArray(new String[products.size()]);
    }

    public synchronized void addTmpDocAccess(DocAccessFilter filter) {
        // contains() uses equals, so an equal filter is kept only once.
        if (filter != null && !tmpAccessFilters.contains(filter))
            tmpAccessFilters.add(filter);
    }

    public synchronized void removeTmpDocAccess(DocAccessFilter filter) {
        tmpAccessFilters.remove(filter);
    }

    public synchronized void clearTmpAccessFilters() {
        tmpAccessFilters.clear();
    }

    private synchronized List<DocAccessFilter> getTmpAccessFilters() {
        // Returns a copy, so the filters can be asked without the lock and without
        // ConcurrentModificationException when the list changes meanwhile.
        return new ArrayList<DocAccessFilter>(tmpAccessFilters);
    }

    private static PdfGroup groupOf(PdfDocument doc) {
        // A group lookup that throws counts as no group.
        try {
            return doc.getGroup();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The item's group is the document's group or that group's parent.
     */
    private static boolean isItemGroupOf(int itemGroupId, PdfDocument doc) {
        // The document's own group id is compared first, which avoids looking the group up.
        if (itemGroupId == doc.getGroupId())
            return true;
        PdfGroup group = groupOf(doc);
        return group != null && isItemGroupOf(itemGroupId, group);
    }

    private static boolean isItemGroupOf(int itemGroupId, PdfGroup group) {
        // A subscription of the parent group covers all its child groups.
        return itemGroupId == group.getGroupId() || itemGroupId == group.getParentGroupIdOrSelfId();
    }

    // ------------------------------------------------------------------ subscriptions

    public synchronized boolean hasValidAbo(PdfGroup group, Date date) {
        if (group == null)
            return false;
        for (AboItem item : abos) {
            if (isItemGroupOf(item.groupId, group) && item.isValidAt(date))
                return true;
        }
        return false;
    }

    /**
     * A subscription of the product for the group that covers the whole period.
     */
    public synchronized boolean hasValidAboForPeriod(PdfGroup group, AboProduct product, Date start, Date end) {
        if (group == null || product == null || start == null || end == null)
            return false;
        for (AboItem item : abos) {
            // The period must lie within the subscription: the start from the item's day start,
            // and the end not after the item's end.
            if (isItemGroupOf(item.groupId, group) && product.getProductId().equalsIgnoreCase(item.productId)
                    && !start.before(dayStart(item.startDate)) && !end.after(item.endDate))
                return true;
        }
        return false;
    }

    /**
     * Subscriptions and print subscriptions valid at date.
     */
    public synchronized List<Item> getAllValidAbos(Date date) {
        List<Item> valid = new ArrayList<Item>();
        for (AboItem item : abos) {
            if (item.isValidAt(date))
                valid.add(item);
        }
        for (Item item : printAbos) {
            // A null date is never valid.
            if (((PrintAboItem) item).isValidAt(date))
                valid.add(item);
        }
        return valid;
    }

    /**
     * All purchase entries: subscriptions, single issues and print subscriptions.
     */
    public synchronized List<Item> getAllAbos() {
        // A new list, so callers can change it without changing the model. The items in it are
        // shared.
        List<Item> all = new ArrayList<Item>(abos);
        all.addAll(singleDocs);
        all.addAll(printAbos);
        return all;
    }

    public synchronized List<DocItem> getAllSingleDocs() {
        return new ArrayList<DocItem>(singleDocs);
    }

    /**
     * The groups of the list that have a valid subscription or print subscription now.
     */
    public List<PdfGroup> getGroupsWithAccess(Vector<PdfGroup> groups) {
        // Each check takes the lock on its own, so the result is not taken at a single instant.
        List<PdfGroup> result = new ArrayList<PdfGroup>();
        Date now = now();
        for (PdfGroup group : groups) {
            if (hasValidAbo(group, now) || hasValidPrintAbo(group, now))
                result.add(group);
        }
        return result;
    }

    /**
     * Texts of the subscriptions valid at date for a settings list. aboFormat gets the group name,
     * start date, end date and product id (%1$s to %4$s); printAboFormat the same for print
     * subscriptions, falling back to aboFormat with an empty end date; extAboFormat gets the
     * description of each valid external subscription, which are left out without it.
     */
    public List<String> getActiveAbosDesc(Date date, String aboFormat, String printAboFormat, String extAboFormat, String dateFormat) {
        // SimpleDateFormat is not thread-safe, so a new one is made for each call.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        List<String> result = new ArrayList<String>();
        PdfPlaces places = null;
        try {
            // Without app state the group names fall back to the product id.
            places = App.get().getState().getPdfPlaces();
        } catch (Throwable ignore) {
        }
        for (Item item : getAllValidAbos(date)) {
            PdfGroup group = places == null ? null : places.findGroupById(item.groupId);
            String name = group != null ? group.getName() : item.productId;
            if (item instanceof AboItem) {
                AboItem abo = (AboItem) item;
                result.add(String.format(aboFormat, name, sdf.format(abo.startDate), sdf.format(abo.endDate), abo.productId));
            } else {
                PrintAboItem printAbo = (PrintAboItem) item;
                String start = printAbo.startDate == null ? "" : sdf.format(printAbo.startDate);
                // Print subscriptions have no end date, so %3$s gets an empty string.
                result.add(String.format(printAboFormat != null ? printAboFormat : aboFormat, name, start, "", printAbo.productId));
            }
        }
        if (extAboFormat != null) {
            for (ExternalAbo ext : ExternalAbo.getValidAbos()) {
                String desc = ext.getAboDescription();
                if (desc != null)
                    result.add(String.format(extAboFormat, desc));
            }
        }
        return result;
    }

    /**
     * A subscription bought in the app, to be reported to the platform.
     */
    public synchronized AboItem addAbo(PdfGroup group, AboProduct product, Date start, Date end, String transactionId,
                                       String googlePlayToken, String originalStoreProduct, String priceAmount, String priceCurrency) {
        if (group == null || product == null || start == null || end == null)
            throw new IllegalArgumentException("group, product and dates are needed");
        AboItem item = new AboItem();
        item.groupId = group.getGroupId();
        item.productId = product.getProductId();
        item.prodPeriod = product.getSubscribtionPeriod();
        item.startDate = start;
        item.endDate = end;
        item.transactionId = transactionId;
        item.googlePlayToken = googlePlayToken;
        item.originalStoreProduct = originalStoreProduct;
        item.priceAmount = priceAmount;
        item.priceCurrency = priceCurrency;
        // A purchase made in the app stays unsynced, so getUnsyncedItems reports it until the
        // platform confirms it.
        item.synced = false;
        abos.add(item);
        save();
        return item;
    }

    /**
     * A subscription the platform or the store reported; an equal one is not added twice.
     */
    public AboItem restoreAbo(PdfGroup group, AboProduct product, Date start, Date end, String transactionId,
                              String googlePlayToken, String originalStoreProduct) {
        return restoreAbo(group, product.getProductId(), product.getSubscribtionPeriod(), start, end,
                transactionId, googlePlayToken, originalStoreProduct);
    }

    public synchronized AboItem restoreAbo(PdfGroup group, String productId, int period, Date start, Date end,
                                           String transactionId, String googlePlayToken, String originalStoreProduct) {
        if (group == null || productId == null || start == null || end == null)
            throw new IllegalArgumentException("group, product and dates are needed");
        for (AboItem item : abos) {
            // Equal means the same group, product (case ignored) and exactly the same start and
            // end. Any other date adds a new entry.
            if (item.groupId == group.getGroupId() && productId.equalsIgnoreCase(item.productId)
                    && item.startDate.equals(start) && item.endDate.equals(end)) {
                return item;
            }
        }
        AboItem item = new AboItem();
        item.groupId = group.getGroupId();
        item.productId = productId;
        item.prodPeriod = period;
        item.startDate = start;
        item.endDate = end;
        item.transactionId = transactionId;
        item.googlePlayToken = googlePlayToken;
        item.originalStoreProduct = originalStoreProduct;
        // Entries that come from the platform or the store are synced already and are not reported
        // again.
        item.synced = true;
        abos.add(item);
        save();
        return item;
    }

    // ------------------------------------------------------------------ single issues

    /**
     * A single issue bought in the app, to be reported to the platform.
     */
    public synchronized DocItem addSinglePurchase(PdfDocument doc, AboProduct product, String transactionId, String googlePlayToken,
                                                  String originalStoreProduct, String priceAmount, String priceCurrency) {
        if (doc == null || product == null)
            throw new IllegalArgumentException("document and product are needed");
        DocItem item = newDocItem(doc.getGroupId(), doc.getId(), doc.getReleaseDateFull(), product.getProductId(),
                transactionId, googlePlayToken, originalStoreProduct);
        item.priceAmount = priceAmount;
        item.priceCurrency = priceCurrency;
        item.synced = false;
        singleDocs.add(item);
        save();
        return item;
    }

    public DocItem restoreSinglePurchase(PdfDocument doc, AboProduct product, String transactionId, String googlePlayToken,
                                         String originalStoreProduct) {
        return restoreSinglePurchase(doc, product.getProductId(), transactionId, googlePlayToken, originalStoreProduct);
    }

    public synchronized DocItem restoreSinglePurchase(PdfDocument doc, String productId, String transactionId,
                                                      String googlePlayToken, String originalStoreProduct) {
        if (doc == null || productId == null)
            throw new IllegalArgumentException("document and product are needed");
        return restoreDocItem(doc.getGroupId(), doc.getId(), doc.getReleaseDateFull(), productId,
                transactionId, googlePlayToken, originalStoreProduct);
    }

    /**
     * A single issue the catalogue no longer lists, known by group, id and date.
     */
    public synchronized DocItem restoreSinglePurchase(PdfGroup group, int issueId, Date date, String productId,
                                                      String transactionId, String googlePlayToken, String originalStoreProduct) {
        if (group == null || productId == null)
            throw new IllegalArgumentException("group and product are needed");
        return restoreDocItem(group.getGroupId(), issueId, date, productId, transactionId, googlePlayToken, originalStoreProduct);
    }

    private DocItem restoreDocItem(int groupId, int issueId, Date date, String productId, String transactionId,
                                   String googlePlayToken, String originalStoreProduct) {
        for (DocItem item : singleDocs) {
            // An issue counts as already bought by issue id and product, whatever its transaction.
            if (item.issueId == issueId && productId.equalsIgnoreCase(item.productId))
                return item;
        }
        DocItem item = newDocItem(groupId, issueId, date, productId, transactionId, googlePlayToken, originalStoreProduct);
        item.synced = true;
        singleDocs.add(item);
        save();
        return item;
    }

    private static DocItem newDocItem(int groupId, int issueId, Date date, String productId, String transactionId,
                                      String googlePlayToken, String originalStoreProduct) {
        DocItem item = new DocItem();
        item.groupId = groupId;
        item.issueId = issueId;
        item.startDate = date;
        item.productId = productId;
        item.transactionId = transactionId;
        item.googlePlayToken = googlePlayToken;
        item.originalStoreProduct = originalStoreProduct;
        return item;
    }

    /**
     * A bundle bought in the store that could not be reported to the platform. It is kept as a
     * single purchase of the bundle's purchase issue until the sync goes through.
     */
    public synchronized void addUnsyncedBundlePurchase(PdfBundle bundle, String transactionId, String googlePlayToken,
                                                       String originalStoreProduct, String priceAmount, String priceCurrency) {
        PdfDocument doc = bundle.getPurchaseDocument();
        if (doc == null) {
            Log.e(TAG, "bundle " + bundle.getId() + " without purchase document, purchase " + transactionId + " not kept");
            return;
        }
        DocItem item = newDocItem(doc.getGroupId(), doc.getId(), doc.getReleaseDateFull(), bundle.getProductId(),
                transactionId, googlePlayToken, originalStoreProduct);
        item.priceAmount = priceAmount;
        item.priceCurrency = priceCurrency;
        item.synced = false;
        singleDocs.add(item);
        save();
    }

    // ------------------------------------------------------------------ print subscriptions

    public synchronized List<Item> getPrintAbos() {
        // Returns the list itself, not a copy. Callers' changes to it are stored with the next
        // save().
        return printAbos;
    }

    public synchronized void clearPrintAbos() {
        // Only in memory. The cleared list is stored with the next save().
        printAbos.clear();
    }

    public synchronized Item getPrintAboByProduct(String productId) {
        return getPrintAboByProduct(productId, printAbos);
    }

    /**
     * Print subscription products compare by their subscription type and order number, so
     * "PrintAbo.A.B" and "PrintAbo.A.B.3" are the same subscription.
     */
    public Item getPrintAboByProduct(String productId, List<Item> items) {
        if (productId == null)
            return null;
        // null when productId is not a print subscription product. The ids are then compared as
        // plain strings, case ignored.
        String[] codes = Platform.getPrintAboCodesFromProduct(productId);
        for (Item item : items) {
            if (!(item instanceof PrintAboItem))
                continue;
            if (codes != null) {
                PrintAboItem printAbo = (PrintAboItem) item;
                if (codes[0].equals(printAbo.aboType) && codes[1].equals(printAbo.orderNumber))
                    return item;
            } else if (productId.equalsIgnoreCase(item.productId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * A print subscription the platform reported. It gives access only once checkPrintAbos had it
     * confirmed by the print subscription service.
     */
    public synchronized PrintAboItem restorePrintAbo(PdfGroup group, String aboType, String orderNumber, Date start) {
        PrintAboItem item = new PrintAboItem();
        item.groupId = group.getGroupId();
        item.aboType = aboType;
        item.orderNumber = orderNumber;
        // The transaction id adds the group, so the same print subscription in two groups gets two
        // different transaction ids.
        item.productId = C.PRINTABO_PRODUCT_PREFFIX + aboType + "." + orderNumber;
        item.transactionId = item.productId + "." + group.getGroupId();
        item.startDate = start;
        // The issue released on the start day or next after it, else the latest issue. 0 when the
        // group has no issue.
        PdfDocument doc = start == null ? null : group.getDocumentByDateOrClosestAfter(start);
        if (doc == null)
            doc = group.getLatestDoc();
        item.issueId = doc == null ? 0 : doc.getId();
        item.synced = true;
        // Without a check the item grants no access and needsCheck is true, so the next
        // checkPrintAbos asks for it.
        item.lastCheck = null;
        printAbos.add(item);
        save();
        return item;
    }

    public synchronized boolean hasValidPrintAbo(PdfGroup group, Date date) {
        if (group == null)
            return false;
        for (Item item : printAbos) {
            if (isItemGroupOf(item.groupId, group) && ((PrintAboItem) item).isValidAt(date))
                return true;
        }
        return false;
    }

    /**
     * Asks the print subscription service about each print subscription not checked within
     * C.PRINT_ABO_CHECK_INTERVAL_MS: a confirmation renews it, a rejection by every service drops
     * it, no answer leaves it as it is. Runs the requests outside the lock.
     */
    public void checkPrintAbos(AppState state) {
        if (state == null || state.getPdfPlaces() == null || Settings.get() == null)
            return;
        Date now = now();
        List<PrintAboItem> toCheck = new ArrayList<PrintAboItem>();
        // Items are collected under the lock while the network requests run outside it, so access
        // checks are not blocked meanwhile.
        synchronized (this) {
            for (Item item : printAbos) {
                if (((PrintAboItem) item).needsCheck(now))
                    toCheck.add((PrintAboItem) item);
            }
        }
        boolean changed = false;
        for (PrintAboItem item : toCheck) {
            PdfGroup group = state.getPdfPlaces().findGroupById(item.groupId);
            if (group == null)
                continue;
            Boolean valid = checkPrintAbo(item, group);
            synchronized (this) {
                if (Boolean.TRUE.equals(valid)) {
                    // The time taken before the requests, so a slow answer does not push the next
                    // check later.
                    item.lastCheck = now;
                    changed = true;
                } else if (Boolean.FALSE.equals(valid)) {
                    printAbos.remove(item);
                    changed = true;
                }
            }
        }
        if (changed) {
            // One save for all changes. The event goes out only when something changed, and a
            // missing App is ignored.
            save();
            try {
                App.get().fireDocAccessUpdated();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * TRUE when a service confirms, FALSE when every service answered without confirming, null
     * when a service could not be reached or there is nothing to ask.
     */
    private static Boolean checkPrintAbo(PrintAboItem item, PdfGroup group) {
        // Settings is known to be set up, since checkPrintAbos returns early otherwise.
        String[] urls = Settings.get().getPrintAboServiceURLs(group);
        String[] printAboIds = group.getProperties().getPrintAboIds();
        if (urls == null || urls.length == 0 || printAboIds == null || printAboIds.length == 0)
            return null;
        boolean unreachable = false;
        for (String url : urls) {
            for (String printAboId : printAboIds) {
                Platform.PlatformResult<Platform.PrintAboResult> r =
                        Platform.printAbo(item.aboType, item.orderNumber, printAboId, group, url);
                // A server that cannot be reached skips its remaining ids and the next URL is
                // tried. The answer is then null unless another request confirms.
                if (!r.comStatus) {
                    unreachable = true;
                    break;
                }
                // The first confirmation decides. No further requests are sent.
                if (r.result.status)
                    return Boolean.TRUE;
            }
        }
        // FALSE only when every request reached its server and none confirmed.
        return unreachable ? null : Boolean.FALSE;
    }

    // ------------------------------------------------------------------ lookups and sync

    public synchronized boolean hasProduct(String productId) {
        if (productId == null)
            return false;
        for (Item item : getAllAbos()) {
            if (productId.equalsIgnoreCase(item.productId))
                return true;
        }
        return false;
    }

    public synchronized Item getItemByTransactionId(String transactionId) {
        if (transactionId == null)
            return null;
        for (Item item : getAllAbos()) {
            if (transactionId.equals(item.transactionId))
                return item;
        }
        return null;
    }

    /**
     * The single issue of the product released on the day of date, or the subscription of the
     * product valid on date.
     */
    public synchronized Item getItem(String productId, Date date) {
        if (productId == null)
            return null;
        for (DocItem item : singleDocs) {
            // A single issue matches by its release day, so the time of day does not matter.
            if (productId.equalsIgnoreCase(item.productId) && isSameDay(item.startDate, date))
                return item;
        }
        for (AboItem item : abos) {
            if (productId.equalsIgnoreCase(item.productId) && item.isValidAt(date))
                return item;
        }
        return null;
    }

    public synchronized Vector<Item> getUnsyncedItems() {
        Vector<Item> unsynced = new Vector<Item>();
        for (Item item : getAllAbos()) {
            if (!item.isSynchronized())
                unsynced.add(item);
        }
        return unsynced;
    }

    /**
     * Drops the subscriptions the platform has not confirmed yet.
     */
    public synchronized void clearTmpAbos() {
        // Counts backwards, so removing an entry does not skip the next one. The change is stored
        // only with the next save().
        for (int i = abos.size() - 1; i >= 0; i--) {
            if (!abos.get(i).isSynchronized())
                abos.remove(i);
        }
    }

    /**
     * Drops the single issues the platform has not confirmed yet.
     */
    public synchronized void clearTmpSingleDocs() {
        for (int i = singleDocs.size() - 1; i >= 0; i--) {
            if (!singleDocs.get(i).isSynchronized())
                singleDocs.remove(i);
        }
    }

    public synchronized void clearAbos() {
        abos.clear();
    }

    public synchronized void clearSingleDocs() {
        singleDocs.clear();
    }

    // ------------------------------------------------------------------ pending store purchases

    /**
     * A store purchase that still has to be consumed or acknowledged in the store.
     */
    public synchronized void addPending(PurchaseTag tag) {
        // A tag without payload is not kept.
        if (tag == null || tag.getPayload() == null)
            return;
        // An earlier entry for the same purchase is replaced, so a purchase is pending at most
        // once.
        removePendingTag(tag);
        pendingPurchaseTags.add(tag);
        save();
    }

    public synchronized List<PurchaseTag> getPendingPurchaseTags() {
        return new ArrayList<PurchaseTag>(pendingPurchaseTags);
    }

    public synchronized void removePending(PurchaseTag tag) {
        if (removePendingTag(tag))
            save();
    }

    private boolean removePendingTag(PurchaseTag tag) {
        if (tag == null)
            return false;
        boolean removed = false;
        for (int i = pendingPurchaseTags.size() - 1; i >= 0; i--) {
            PurchaseTag pending = pendingPurchaseTags.get(i);
            String token = tag.getGooglePlayToken();
            // A null or empty token matches nothing. The tags are then compared with equals.
            boolean sameToken = token != null && token.length() > 0 && token.equals(pending.getGooglePlayToken());
            if (sameToken || pending.equals(tag)) {
                pendingPurchaseTags.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    public synchronized void cleaPendingPurchaseTags() {
        pendingPurchaseTags.clear();
        save();
    }

    // ------------------------------------------------------------------ storage

    public synchronized void loadData() {
        // Only the first call reads the storage. Later calls keep the data in memory.
        if (!loaded) {
            load();
            loaded = true;
        }
    }

    /**
     * Falls back to the storage of the old format when the current one cannot be read. A slot
     * that cannot be read is left empty.
     */
    @Override
    public synchronized boolean load() {
        boolean success = super.load();
        if (!success) {
            try {
                // Reads the storage of the old format. success then tells whether either storage
                // could be read.
                success = loadFrom(DataMigration20160914.get().loadOldAboModelCryptedStorage());
            } catch (Throwable t) {
                Log.w(TAG, "no storage of the old format", t);
            }
        }
        // Cleared even when nothing could be read, so the model never keeps entries of an earlier
        // load.
        abos.clear();
        singleDocs.clear();
        printAbos.clear();
        localDocIds.clear();
        pendingPurchaseTags.clear();
        // Each slot is read on its own. A broken slot loses only its own entries, and the items
        // read before the error stay in.
        try {
            DataInputStream in = slot(SLOT_ABOS);
            if (in != null) {
                // The count stored by saveSlot. A count of 0 or less reads nothing.
                for (int i = in.readInt(); i > 0; i--) {
                    AboItem item = new AboItem();
                    item.read(in);
                    abos.add(item);
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "subscriptions not readable", t);
        }
        try {
            DataInputStream in = slot(SLOT_SINGLE_DOCS);
            if (in != null) {
                for (int i = in.readInt(); i > 0; i--) {
                    DocItem item = new DocItem();
                    item.read(in);
                    singleDocs.add(item);
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "single issues not readable", t);
        }
        try {
            DataInputStream in = slot(SLOT_PRINT_ABOS);
            if (in != null) {
                for (int i = in.readInt(); i > 0; i--) {
                    PrintAboItem item = new PrintAboItem();
                    item.read(in);
                    printAbos.add(item);
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "print subscriptions not readable", t);
        }
        try {
            DataInputStream in = slot(SLOT_LOCAL_DOCS);
            if (in != null) {
                for (int i = in.readInt(); i > 0; i--) {
                    localDocIds.add(in.readInt());
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "download grants not readable", t);
        }
        try {
            DataInputStream in = slot(SLOT_PENDING_TAGS);
            if (in != null) {
                for (int i = in.readInt(); i > 0; i--) {
                    pendingPurchaseTags.add(PurchaseTag.deserialize(in));
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "pending purchases not readable", t);
        }
        return success;
    }

    private interface SlotWriter<T> {
        void write(T item, DataOutputStream out) throws IOException;
    }

    /**
     * Stores the items in a slot, after the version and their count, as slot() reads them.
     */
    private <T> void saveSlot(int key, java.util.Collection<T> items, SlotWriter<T> writer) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        // Version first, then the count, in the order slot() and load() read them.
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (T item : items)
            writer.write(item, out);
        // Only sets the slot in the storage. super.save() writes the slots out.
        setBin(key, bout.toByteArray());
    }

    /**
     * The slot's stream after its version; null for an empty slot.
     */
    private DataInputStream slot(int key) throws IOException {
        byte[] bin = getBin(key);
        if (bin == null)
            return null;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bin));
        if (in.readInt() != VERSION)
            throw new IOException("slot " + key + " in another version");
        return in;
    }

    @Override
    public synchronized boolean save() {
        try {
            saveSlot(SLOT_ABOS, abos, (item, out) -> item.write(out));
            saveSlot(SLOT_SINGLE_DOCS, singleDocs, (item, out) -> item.write(out));
            saveSlot(SLOT_PRINT_ABOS, printAbos, (item, out) -> item.write(out));
            saveSlot(SLOT_LOCAL_DOCS, localDocIds, (id, out) -> out.writeInt(id));
            saveSlot(SLOT_PENDING_TAGS, pendingPurchaseTags, (tag, out) -> tag.serialize(out));
        } catch (Throwable t) {
            Log.e(TAG, "save failed", t);
            // A slot that fails skips super.save(), so nothing is written and false is returned.
            return false;
        }
        return super.save();
    }

    private static void writeString(DataOutput out, String s) throws IOException {
        // A flag goes before the string so that null survives. writeUTF throws
        // UTFDataFormatException for strings longer than 65535 bytes once encoded.
        out.writeBoolean(s != null);
        if (s != null)
            out.writeUTF(s);
    }

    private static String readString(DataInput in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
