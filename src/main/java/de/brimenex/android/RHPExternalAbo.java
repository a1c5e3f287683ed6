/*
 * Checks an external subscription by sending a customer id and key to a web service and reading
 * the cookie it returns. The cookie text is split into product entries, each with a string of
 * weekday digits. A document is accessible when its group is linked to an entry's product and its
 * release weekday appears in that entry's days. A valid check stores the ids of the linked groups,
 * which serialize and deserialize persist. Those ids are reported to the platform as subscribed
 * after a valid check and as unsubscribed on remove().
 */
package de.brimenex.android;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.HttpHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.json.JSONException;

public class RHPExternalAbo extends ExternalAbo
{
    /**
     * Cookie keys and separators matched by parseAboCookies: components are split by
     * COOKIE_COMPONENT_KEY, and keys from values by COOKIE_VALUE_SEPARATOR_KEY.
     */
    public static final String COOKIE_DAYS_KEY = "32";
    public static final String COOKIE_PRODUCT_KEY = "31";
    public static final String COOKIE_HAS_ABO_KEY = "30";
    public static final String COOKIE_VALUE_SEPARATOR_KEY = "%3d";
    public static final String COOKIE_COMPONENT_KEY = "%3f";

    /**
     * Raw value of the RHP2 cookie; set by performCheck or deserialize and parsed by
     * parseAboCookies.
     */
    private String rhpCookie;
    /**
     * Ids of the groups with access; reported by ReportTask and written by serialize.
     */
    private int[] groupIds;
    private boolean hasAbo = false;
    private List<AboEntry> aboEntries;
    private String customerId;
    private String customerKey;

    public RHPExternalAbo(int statusCode, boolean errorState)
    {
        super(statusCode, errorState);
    }

    /**
     * Starts in the error state with only credentials; performCheck fills in the rest.
     */
    public RHPExternalAbo(String customerId, String customerKey)
    {
        super(0, true);
        this.customerId = customerId;
        this.customerKey = customerKey;
    }

    public RHPExternalAbo()
    {
        super(0, false);

        try
        {
            // Only an exception that escapes parsing triggers remove(); parseAboCookies returning
            // false does not.
            parseAboCookies();
        }
        catch (Throwable e)
        {
            //error in cookie parsing, remove abo
            remove();
        }
    }

    /**
     * Replaces aboEntries and goes through the components in order. The has-abo key sets hasAbo to
     * whether its value is "1". A product key starts a new entry, and a days key fills in the
     * entry in progress, which is added once it has both. Example: has-abo "1", product P, days
     * "135" gives hasAbo true and one entry (P, "135"). hasAbo keeps its earlier value if its key
     * is missing. Returns false only when the whole cookie cannot be split, such as a null
     * rhpCookie.
     */
    private boolean parseAboCookies() throws JSONException
    {
        List<String> cookieList;
        Iterator<String> cookieItr;

        try
        {
            cookieList = Arrays.asList(rhpCookie.split(COOKIE_COMPONENT_KEY));
            aboEntries = new ArrayList<>();

            AboEntry aboEntryZ = null;

            cookieItr = cookieList.iterator();

            while (cookieItr.hasNext())
            {
                String cookieZ = cookieItr.next();

                try
                {

                    // A component without the separator gives indexOf -1, so substring throws and
                    // the catch below skips it.
                    String key = cookieZ.substring(0, cookieZ.indexOf(COOKIE_VALUE_SEPARATOR_KEY));
                    // Adding 3 skips the three characters of the separator.
                    String value = cookieZ.substring(cookieZ.indexOf(COOKIE_VALUE_SEPARATOR_KEY) + 3, cookieZ.length());

                    if (key.equals(COOKIE_HAS_ABO_KEY))
                    {
                        if (value.equals("1"))
                            hasAbo = true;
                        else
                            hasAbo = false;
                    }
                    else if (key.equals(COOKIE_PRODUCT_KEY))
                    {
                        // A new product replaces an unfinished entry, which is then dropped.
                        aboEntryZ = new AboEntry();
                        aboEntryZ.productId = value;

                    }
                    else if (key.equals(COOKIE_DAYS_KEY))
                    {
                        //only set days value if last entry was processed correctly
                        if (aboEntryZ != null)
                            aboEntryZ.days = value;
                    }

                    //if an entry was processed, add it to the list
                    if (aboEntryZ != null && aboEntryZ.productId != null && aboEntryZ.days != null)
                    {
                        aboEntries.add(aboEntryZ);
                        aboEntryZ = null;
                    }
                }
                catch (Exception e)
                {
                    //skip malformed component
                }

            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }

    }


    @Override
    protected boolean deserialize(final DataInput in) throws IOException
    {
        // The field order must match serialize. The cookie is not parsed here, so aboEntries is
        // not rebuilt from it.
        rhpCookie = in.readUTF();
        customerId = in.readUTF();
        customerKey = in.readUTF();
        String[] cookiesZ = in.readUTF().split(",");
        int[] groupIds = new int[cookiesZ.length];

        for (int i = 0; i < cookiesZ.length; i++)
        {
            groupIds[i] = Integer.valueOf(cookiesZ[i]);
        }

        this.groupIds = groupIds;
        return true;
    }

    @Override
    protected Date getExpireDate()
    {
        return null; //no expire date
    }

    @Override
    protected String getExternalAboUid()
    {
        return null;
    }

    @Override
    public String[] getDocAccessProducts(final PdfDocument doc)
    {
        // Returns one product name when the document is accessible, otherwise an empty array.
        return hasDocAccess(doc) ? new String[]{getExProduct(doc)} : new String[0];
    }

    @NonNull
    public String getExProduct(final @NonNull PdfDocument doc)
    {
        // For a group with short name X this gives "RHPF_Abo_X".
        return String.format("RHPF_Abo_%s", doc.getGroup().getShortName());
    }

    /**
     * Requires aboEntries to have been parsed; groups matching several entries appear once because
     * a set is used.
     */
    public Set<PdfGroup> getGroupsWithAccess()
    {
        Set<PdfGroup> pdfGroups = new HashSet<>();

        for (int i = 0; i < aboEntries.size(); i++)
        {
            pdfGroups.addAll(aboEntries.get(i).findGroups());
        }

        return pdfGroups;
    }

    /**
     * Looks for PdfDocument in aboEntries. PdfGroups are matched by GroupId. If day of documents releaseDate
     * is
     * matched an entry in aboEntry.days, user has access to this document.
     *
     * @param doc The PdfDocument that should be matched to abo entries. Matching is done with group and
     *            releaseDate of PdfDocument
     * @return true if PdfDocument matches any aboEntry, e.g. user has access to given document.
     */
    @Override
    public boolean hasDocAccess(PdfDocument doc)
    {

        // Example: an entry whose days are "15" and a document from that entry's group released on
        // a Friday. '1' maps to Monday and does not match; '5' maps to Friday and matches, so
        // access is granted. Without hasAbo every document is denied.
        if (hasAbo)
        {
            PdfGroup documentGroup;
            boolean docGroupIsCorrect = false;

            for (int i = 0; i < aboEntries.size(); i++)
            {

                AboEntry aboEntryZ = aboEntries.get(i);
                Iterator itr = aboEntryZ.findGroups().iterator();

                while (itr.hasNext())
                {
                    documentGroup = (PdfGroup) itr.next();

                    if (documentGroup.getGroupId() == doc.getGroupId())
                    {

                        Calendar weekDayCal = Calendar.getInstance();
                        // The weekday comes from the default Calendar, so it depends on the device
                        // time zone.
                        weekDayCal.setTime(doc.getReleaseDateFull());

                        for (int weekday = 0; weekday < aboEntryZ.days.length(); weekday++)
                        {


                            //convert String digit to weekday value based on Date implementation.
                            int weekdayInt;

                            // Digits 1 to 6 map to Monday through Saturday; 0 and any other
                            // character map to Sunday.
                            switch (Character.getNumericValue(aboEntryZ.days.charAt(weekday)))
                            {
                                case 1:
                                    weekdayInt = Calendar.MONDAY;
                                    break;
                                case 2:
                                    weekdayInt = Calendar.TUESDAY;
                                    break;
                                case 3:
                                    weekdayInt = Calendar.WEDNESDAY;
                                    break;
                                case 4:
                                    weekdayInt = Calendar.THURSDAY;
                                    break;
                                case 5:
                                    weekdayInt = Calendar.FRIDAY;
                                    break;
                                case 6:
                                    weekdayInt = Calendar.SATURDAY;
                                    break;
                                case 0:
                                default:
                                    weekdayInt = Calendar.SUNDAY;
                                    break;
                            }


                            // if document has correct weekday for given abo, user has access.
                            if (weekDayCal.get(Calendar.DAY_OF_WEEK) == weekdayInt)
                            {

                                docGroupIsCorrect = true;
                                break;

                            }
                        }
                    }

                    // Checked after each group, so the first match ends the search.
                    if (docGroupIsCorrect)
                        return true;
                }
            }
            return false;
        }
        else
            return false;
    }

    class AboEntry
    {
        String productId; //product id
        String days; //week days for which user has access. 1 = Monday ... 6 = Saturday, anything else = Sunday
        List<PdfGroup> groups; //PdfGroups for the productId.

        public List<PdfGroup> findGroups()
        {
            // Rebuilt on every call by scanning all groups in the app state, so the result follows
            // the current group list. A group's comma-separated external ids are trimmed and
            // compared with productId without regard to case.
            groups = new ArrayList<>();
            PdfGroup groupZ;
            String[] idsZ;
            for (int i = 0; i < App.get().getState().getPdfPlaces().getGroups().size(); i++)
            {
                groupZ = (PdfGroup) App.get().getState().getPdfPlaces().getGroups().get(i);
                //every group returns ExternalAboIds separated by , Split them and check
                //each id with productId.
                String extIds = groupZ.getProperties().getExternalAboId();

                if (extIds != null)
                {
                    idsZ = extIds.split(",");
                    for (String extAboId : idsZ)
                        if (extAboId.trim().equalsIgnoreCase(productId.trim()))
                        {
                            groups.add((PdfGroup) App.get().getState().getPdfPlaces().getGroups().get(i));
                        }
                }
            }
            return groups;
        }
    }

    public boolean hasValidAboAccess()
    {
        // Valid only when the cookie said there is a subscription and at least one product entry
        // was parsed.
        if (hasAbo && aboEntries.size() > 0)
            return true;
        else
            return false;
    }

    @Override
    protected ExternalAbo.EXT_ABO_STATUS performCheck()
    {

        // Up to two attempts, but only a caught Throwable leads to another try; every other path
        // returns.
        int loginAttempts = 2;

        while (loginAttempts-- > 0)
        {
            try
            {
                //default error message
                mLastCheckErrorMessage = RHPApp.get().getString(R.string.loginError);

                // Without both credentials the check ends as INVALID.
                if (customerId != null && customerKey != null)
                {
                    String encodedId = URLEncoder.encode(customerId, "utf-8");
                    String encodedKey = URLEncoder.encode(customerKey, "utf-8");

                    //build request url from the encoded parameters.
                    String prodUrl = String.format(Consts.get.EXTABO_PROD_BASE_URL, encodedId, encodedKey);

                    //send request
                    final OkHttpClient httpClient = HttpHelper.addBasicCookieJarToHttpClient(HttpHelper.getHttpClient
                            ());
                    HttpHelper.Response<String> resp = HttpHelper.RequestGet(httpClient, prodUrl);


                    if (!resp.commStatusOk())
                    {
                        return EXT_ABO_STATUS.FAILED_TO_CHECK;
                    }
                    else if (resp.getHttpCode() == 200 || resp.getHttpCode() == 400 || resp.getHttpCode() == 403)
                    {

                        if (!resp.httpOK())
                        {
                            return EXT_ABO_STATUS.INVALID;
                        }

                        List<Cookie> cookieList = httpClient.cookieJar().loadForRequest(HttpUrl.parse(prodUrl));
                        Cookie rhpCookie = null;

                        for (Cookie cookieZ : cookieList)
                        {
                            if (cookieZ.name().equals("RHP2"))
                            {
                                rhpCookie = cookieZ;
                                break;
                            }
                        }

                        if (rhpCookie != null && !rhpCookie.value().isEmpty())
                        {
                            // The cookie is stored before parsing, so a cookie that parses to
                            // nothing still replaces the previous value.
                            this.rhpCookie = rhpCookie.value();
                        }
                        else
                            return EXT_ABO_STATUS.INVALID; //missing or empty cookie

                        // If parsing fails, control falls through to the INVALID return below.
                        if (resp.httpOK() && parseAboCookies())
                        {
                            Set<PdfGroup> pdfGroups = new HashSet<>();
                            for (AboEntry aboEntryZ : aboEntries)
                                pdfGroups.addAll(aboEntryZ.findGroups());

                            // The order of groupIds follows HashSet iteration and has no meaning.
                            int[] groupIdsZ = new int[pdfGroups.size()];

                            Iterator<PdfGroup> itr = pdfGroups.iterator();

                            int j = 0;
                            while (itr.hasNext())
                            {
                                groupIdsZ[j] = itr.next().getGroupId();
                                j++;
                            }
                            groupIds = groupIdsZ;
                            // Reports the new group ids as subscribed; the result is ignored.
                            new ReportTask().execute(Boolean.TRUE);  //report new status to server
                            return EXT_ABO_STATUS.VALID;
                        }
                    }
                    else
                    {
                        return EXT_ABO_STATUS.FAILED_TO_CHECK;
                    }
                }
                return EXT_ABO_STATUS.INVALID;
            }
            catch (Throwable e)
            {
            }
        }
        return EXT_ABO_STATUS.FAILED_TO_CHECK;
    }

    @Override
    public void remove()
    {
        super.remove();
        // The report task is started from the main looper; it reports the current groupIds as
        // unsubscribed.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable rr = new Runnable()
        {
            @Override
            public void run()
            {
                new ReportTask().execute(Boolean.FALSE);
            }
        };
        mainHandler.post(rr);
    }

    @Override
    protected boolean serialize(final DataOutput out) throws IOException
    {
        // Null strings are written as empty ones, so after deserialize they come back as empty
        // strings, not null.
        out.writeUTF(rhpCookie == null ? "" : rhpCookie);
        out.writeUTF(customerId == null ? "" : customerId);
        out.writeUTF(customerKey == null ? "" : customerKey);
        String groupIdStr = "";
        // Requires groupIds to be set. Example: ids 3 and 7 become "3,7", which deserialize splits
        // again.
        for (int i = 0; i < groupIds.length; i++)
        {
            if (i == 0)
                groupIdStr = new StringBuilder(groupIdStr).append(groupIds[i]).toString();
            else
                groupIdStr = new StringBuilder(groupIdStr).append(",").append(groupIds[i]).toString();

        }
        out.writeUTF(groupIdStr);
        return true;
    }

    /**
     * Sends the stored group ids with the product prefix "RHPF_Abo" and the subscribe flag. Any
     * exception yields false, and onPostExecute ignores the result.
     */
    class ReportTask extends AsyncTask<Boolean, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Boolean... booleans)
        {
            try
            {
                boolean subscribe = booleans[0];
                if (groupIds != null)
                    ExternalAbo.reportAboStatusToP4P(groupIds, "RHPF_Abo", subscribe);
            }
            catch (Throwable e)
            {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            return;
        }
    }
}
