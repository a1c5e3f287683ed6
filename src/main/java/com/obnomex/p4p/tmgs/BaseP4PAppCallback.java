/*
 * Supplies the search component's app-specific settings, reading search parameters from the main
 * JSON of the app state and falling back to the superclass defaults when a parameter is missing or
 * unparsable. The phrase-length limits and the minimum selectable date are parsed once and cached.
 * The constructor registers the instance for two events, and evAppInitDone clears those caches so
 * the next getter call re-reads the parameters. An SSO state change merges and reloads the topic
 * monitor. Image loading, app id, SSO id and access checks are handed to the shared singletons.
 */
package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.sso.SSO;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;
import com.obnomex.util.thumbs.ThumbsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseP4PAppCallback extends TMGSAppCallback implements EvReceiver {

    /**
     * -1 means not yet parsed; the getters re-read the parameter while the value is negative.
     */
    private int cachedMinSearchPhraseLength = -1;
    private int cachedMaxSearchPhraseLength = -1;
    /**
     * Null until first parsed; cleared together with the length caches on evAppInitDone.
     */
    private Date cachedMinSelectableDate;

    public BaseP4PAppCallback() {
        EV.register("evSsoStateChanged", this);
        EV.register("evAppInitDone", this);
    }

    /**
     * Collects documents whose zip download is complete and that the current PDF places can still
     * find; any error stops the scan and returns what was collected so far, never null.
     */
    @Override
    protected List<PdfDocument> genDownloadedIssues() {
        List<PdfDocument> toRet = new ArrayList<>();
        try {
            PdfPlaces places = App.get().getState().getPdfPlaces();
            for (ZipDir dir : ZipDlManager.get().getAllZipDirs()) {
                // only zip dirs in the downloaded state
                if (dir.getStatus() == ZipDir.STATUS_READY) {
                    PdfDocument docById = places.findDocumentById(dir.getPdfId());
                    if (docById != null) {
                        toRet.add(docById);
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return toRet;
    }

    /**
     * Builds one single-key object per searchable group, mapping its group id to the GSSearchRange
     * value; "30" with groups 11 and 12 gives [{"11":30},{"12":30}]. A missing or non-numeric
     * parameter counts as 0, and a negative value gives an empty array.
     */
    @Override
    protected JSONArray genPdfPlaceRanges(TMGSQuery.TYPE searchType) {

        String rangesParam = App.get().getState().getMainJSON().getParameter("GSSearchRange");
        int ranges = 0;
        try {
            ranges = Integer.parseInt(rangesParam);
        } catch (Throwable th) {}

        JSONArray toRet = new JSONArray();
        if (ranges < 0) return toRet;

        List<PdfGroup> groups = getSearchablePdfGroups(searchType);
        for (int i=0; i< groups.size(); i++) {
            try {
                JSONObject obj = new JSONObject();
                obj.put(Integer.toString(groups.get(i).getGroupId()),ranges);
                toRet.put(obj);
            }catch(Throwable th){

            }
        }
        return toRet;
    }

    @Override
    public String getAppId() {
        return Settings.get().getAppId();
    }

    @Override
    public String getFilterDateSetParam() {
        String paramGsFilterDateSet = App.get().getState().getMainJSON().getParameter("GSDateSet");
        // A missing or empty GSDateSet falls back to the superclass value.
        return paramGsFilterDateSet != null && paramGsFilterDateSet.length() > 0 ? paramGsFilterDateSet : super.getFilterDateSetParam();
    }

    /**
     * GSPhraseLimit holds "min,max", so "3,120" gives 120 here; a missing parameter, missing
     * second field or non-number falls back to the superclass value, which is cached as well.
     */
    @Override
    public int getMaxSearchPhraseLength() {
        if (cachedMaxSearchPhraseLength < 0) {
            try {
                cachedMaxSearchPhraseLength = Integer.parseInt(App.get().getState().getMainJSON().getParameter("GSPhraseLimit").split(",")[1]);
            } catch (Throwable th) {
                cachedMaxSearchPhraseLength = super.getMaxSearchPhraseLength();
            }
        }
        return cachedMaxSearchPhraseLength;
    }

    /**
     * Takes the first field of the same parameter, so "3,120" gives 3.
     */
    @Override
    public int getMinSearchPhraseLength() {
        if (cachedMinSearchPhraseLength < 0) {
            try {
                cachedMinSearchPhraseLength = Integer.parseInt(App.get().getState().getMainJSON().getParameter("GSPhraseLimit").split(",")[0]);
            } catch (Throwable th) {
                cachedMinSearchPhraseLength = super.getMinSearchPhraseLength();
            }
        }
        return cachedMinSearchPhraseLength;
    }

    @Override
    public Date getMinSelectableDate() {
        try {
            String gsMiniDateString = App.get().getState().getMainJSON().getParameter("GSMinDate");
            // Without GSMinDate the search minimum is returned uncached, so a parameter that
            // appears later is still picked up.
            if (gsMiniDateString == null) return getMinSearchDate();
            // Once parsed, the date is reused even if GSMinDate changes, until evAppInitDone
            // clears it; a parse error falls back through the catch.
            if (cachedMinSelectableDate == null) {
                cachedMinSelectableDate = new SimpleDateFormat("yyyy-MM-dd").parse(gsMiniDateString);
            }
            return cachedMinSelectableDate;
        } catch (Throwable th) {
            return getMinSearchDate();
        }
    }

    /**
     * Parsed on every call, not cached.
     */
    @Override
    public int getResultsPagingItemsCount() {
        try {
            return Integer.parseInt(App.get().getState().getMainJSON().getParameter("GSItemsPerPage"));
        } catch (Throwable th) {
            return super.getResultsPagingItemsCount();
        }
    }

    @Override
    public String getSelectableDateRangeLimitParam() {
        try {
            // A missing parameter returns null here; the superclass value is used only if reading
            // throws.
            return App.get().getState().getMainJSON().getParameter("GSRangeLimit");
        } catch (Throwable th) {
            return super.getSelectableDateRangeLimitParam();
        }
    }

    @Override
    public String getSsoid() {
        return Settings.get().getP4PSsoId();
    }

    @Override
    public boolean isIssueAccessible(PdfDocument doc) {
        return App.get().abo().hasDocAccess(doc);
    }

    @Override
    public void loadImage(final Activity hostActivity, final String imageUrl, final String urlKey, final ImageView into) {
        ThumbsManager.get().loadImage(hostActivity, imageUrl, urlKey, into);
    }

    @Override
    public void loadImage(final Fragment hostFragment, final String imageUrl, final String urlKey, final ImageView into) {
        ThumbsManager.get().loadImage(hostFragment, imageUrl, urlKey, into);
    }

    @Override
    public String tmgsGetAPIBaseUrl() {
        return App.get().getState().getMainJSON().getParameter("GSBaseURL");
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        // The merge runs only when logged in, but the topic monitor is reloaded on every SSO state
        // change.
        if (event.equals("evSsoStateChanged")) {
            SSO sso = (SSO) data;
            if (sso.isLoggedIn()) {
                TMGSManager.get().executeTopicMonitorMerge();
            }
            TMGSManager.get().loadTopicMonitorOnStart(true);
            return true;
        }
        if (event.equals("evAppInitDone")) {
            // Resetting to the unparsed state makes the next getter calls read the parameters
            // again.
            cachedMinSearchPhraseLength = cachedMaxSearchPhraseLength = -1;
            cachedMinSelectableDate = null;
            return true;
        }
        return false;
    }
}
