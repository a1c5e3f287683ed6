/*
 * Supplies fixed values to the search component: hard-coded app and SSO ids, a base URL, five
 * searchable groups, a ten-day date window ending today and two accessible documents. Only the
 * place ranges still read GSSearchRange from the main JSON, and the network check shows a toast
 * when offline.
 */
package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.DateUtils;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.thumbs.ThumbsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DummyMerkuAppCallback extends TMGSAppCallback {
    @Override
    protected List<PdfDocument> genDownloadedIssues() {
        return new ArrayList<>();
    }

    /**
     * Today at the start of the day, matching the day-start normalization of the minimum.
     */
    @Override
    public Date genMaxSearchDate() {
        return DateUtils.normalizeToDayStart(new Date());
    }

    /**
     * The long literal keeps the 864,000,000 ms product in long arithmetic before it is subtracted
     * from now, and the result is moved to the start of that day.
     */
    @Override
    public Date genMinSearchDate() {
        // ten days back
        return DateUtils.normalizeToDayStart(new Date(System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000));
    }

    /**
     * Same mapping as the base callback, group id to the GSSearchRange value with 0 when
     * unparsable, but a negative value is still written into every entry instead of giving an
     * empty array.
     */
    @Override
    protected JSONArray genPdfPlaceRanges(TMGSQuery.TYPE searchType) {
        List<PdfGroup> groups = getSearchablePdfGroups(searchType);
        String rangesParam = App.get().getState().getMainJSON().getParameter("GSSearchRange");
        int ranges = 0;
        try {
            ranges = Integer.parseInt(rangesParam);
        } catch (Throwable th) {}
        JSONArray toRet = new JSONArray();

        for (int i=0; i<groups.size(); i++) {
            try {
                JSONObject obj = new JSONObject();
                obj.put(Integer.toString(groups.get(i).getGroupId()),ranges);
                toRet.put(obj);
            }catch(Throwable th){

            }
        }
        return toRet;
    }

    /**
     * Builds the five groups in array order, each named "PdfPlace-" plus its id, so the first
     * becomes "PdfPlace-2519".
     */
    @Override
    public List<PdfGroup> genSearchablePdfGroups() {
        List<PdfGroup> toRet = new ArrayList<>();
        int[] groupIds = {
                2519,
                2517, 2513, 2503, 2527
        };
        for (int i = 0; i < groupIds.length; i++) {
            toRet.add(PdfGroup.createWithData(groupIds[i], new StringBuilder("PdfPlace-").append(groupIds[i]).toString()));
        }


        return toRet;

    }

    /**
     * Only these two document ids count as accessible; every other document is reported as
     * inaccessible.
     */
    @Override
    public boolean isIssueAccessible(PdfDocument doc) {
        return doc.getId() == 628152
                || doc.getId() == 628178;
    }

    /**
     * Exactly one group is reported as user-selected.
     */
    @Override
    public boolean isUserSelectedGroup(PdfGroup group) {
        return group.getGroupId() == 2517;
    }

    @Override
    public void loadImage(Activity hostActivity, final String imageUrl, final String urlKey, final ImageView into) {
        ThumbsManager.get().loadImage(hostActivity, imageUrl, urlKey, into);
    }

    @Override
    public void loadImage(Fragment hostFragment, final String imageUrl, final String urlKey, final ImageView into) {
        ThumbsManager.get().loadImage(hostFragment, imageUrl, urlKey, into);
    }

    /**
     * Returns false while the network is active; otherwise tries to show a short toast and returns
     * true whether or not the toast could be shown.
     */
    @Override
    public boolean noNetworkForTMGSAction() {
        if (NetworkMonitor.get().isNetworkActive()) return false;
        try {
            App.get().getCurrActivity().toastShort("No Network!");
        } catch (Throwable th) {

        }
        return true;
    }

    @Override
    public boolean articleClicked(P4PFragment host, TMGSArticle art) {
        return false;
    }

    @Override
    public String getAppId() {
        return "DEVTEST";
    }

    @Override
    public String getSsoid() {
        return "DEVSSOTEST";
    }

    @Override
    public boolean onBookmarkClicked(P4PFragment host, TMGSBookmark bookmark) {
        return false;
    }

    @Override
    public String tmgsGetAPIBaseUrl() {
        return "https://gs-staging.example";
    }
}
