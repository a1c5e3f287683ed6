/*
 * Shows a screen in one of three modes (Freizeit, Sonderthemen or Prospekte), each held as a
 * boolean flag. In Prospekte mode it loads a web widget whose URL WeekliManager builds from the
 * temporary region. onCreateView finds the views, configures the WebView and restores the mode
 * flags from saved state. onResume reads the temporary region, registers the fragment with EV for
 * five ids and reapplies the current mode through a setup method, which sets the flags and calls
 * updateViewForMode. uiEvent handles region, mode and init changes by refreshing the region button
 * and reapplying the mode, and handles URL changes by reloading the widget.
 */
package de.brimenex.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.PdfGroup;

import de.brimenex.android.c1sdk.C1;
import de.brimenex.android.tracking.GA_CONSTS;

/**
 * Acts as the click listener for the region and back buttons and as the EvReceiver for the ids
 * registered in onResume.
 */
public class WeekliFragment extends RHPFragment implements View.OnClickListener, EvReceiver {

    protected WebView mWeekliWebView;

    /**
     * Region whose name is shown on the region button. It is set from the temporary region in
     * onResume and replaced in uiEvent, so it can be null before either has run or when there is
     * no temporary region.
     */
    protected PdfGroup mSelectedRegion;
    protected TextView mRegionBtn;
    protected TextView mBackButton;

    protected TextView mEmptySectionDescText;

    protected TextView mTitleText;

    public WeekliFragment() {
    }

    public static WeekliFragment newInstance() {
        return new WeekliFragment();
    }

    public boolean isFreizeit() {
        return mFreizeit;
    }

    /**
     * After any setup method exactly one of the three flags is true. All three stay false until a
     * setup method runs or saved state restores them, and in that case onResume applies no mode
     * and tracks nothing.
     */
    protected boolean mFreizeit;

    public boolean isSonderthemen() {
        return mSonderthemen;
    }

    public boolean isProspekte() {
        return mProspekte;
    }

    protected boolean mSonderthemen;

    protected boolean mProspekte;

    /**
     * Only Prospekte mode supplies its own name; the other modes use the parent's resource.
     */
    @Override
    protected int getFragmentNameResId() {
        if (isProspekte()) {
            return R.string.prospekte;
        }
        return super.getFragmentNameResId();
    }

    /**
     * Defers the load with post and builds the URL at call time from the current temporary region.
     * Vertical scrolling and zero height and spacing are passed, so buildUrl adds none of the
     * height, vSpace or hSpace parameters. When there is no temporary region or no APP base URL,
     * buildUrl returns an empty string, and that string is passed to loadUrl.
     */
    protected void loadWeekliView() {
        // Guards against calls made before onCreateView has found the WebView.
        if (mWeekliWebView == null) {
            return;
        }

        mWeekliWebView.post(() -> mWeekliWebView.loadUrl(WeekliManager.INSTANCE.buildUrl(WeekliManager.WidgetType.APP, WeekliManager.ScrollDirection.VERTICAL, 0, 0, 0)));

    }

    @Override
    public void onClick(View view) {
        // mSelectedRegion is only filled in onResume or by a region event and may still be null,
        // so the selected region is used then.
        if (view == mRegionBtn) {
            //region open regions dialog
            PdfGroup region = mSelectedRegion != null ? mSelectedRegion : RHPApp.get().getSelectedRegionPdfGroup();
            // Passes the region's group id and the Prospekte constant to the activity's regions
            // dialog.
            getMainActivity().showRegionsDialogFragment(region.getGroupId(), GA_CONSTS.REGION_OPEN_LOCATIONS.PROSPEKTE.toString());
        } else if (view == mBackButton) {
            //region back
            getMainActivity().onBackPressed();
            RHPApp.get().resetTmpRegion();
            //endregion
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated unattached because the fragment returns it and the container
        // attaches it.
        View contentView = inflater.inflate(R.layout.weekli_fragment, container, false);

        mRegionBtn = contentView.findViewById(R.id.suppRegionBtn);
        mRegionBtn.setOnClickListener(this);
        mBackButton = contentView.findViewById(R.id.suppBackButton);
        mBackButton.setOnClickListener(this);

        // mTitleText is looked up only on tablets. Every later setText on it is also guarded by
        // isTablet, so on phones it stays null.
        if (isTablet()) {
            mTitleText = contentView.findViewById(R.id.suppTitleText);
        }

        mWeekliWebView = contentView.findViewById(R.id.weekliWebView);
        // Configures the WebView before any load; loadWeekliView runs later, from setupProspekte.
        WeekliManager.INSTANCE.configureWebView(mWeekliWebView);

        // Restores the flags written by onSaveInstanceState; the keys must match, including the
        // differently named Sonderthemen key. Without this the fragment would return with all
        // flags false, and onResume would apply no mode.
        if (savedInstanceState != null) {
            //region restore state
            mFreizeit = savedInstanceState.getBoolean("isFreizeit");
            mSonderthemen = savedInstanceState.getBoolean("isSonderthemenBundle");
            mProspekte = savedInstanceState.getBoolean("isProspekte");
            //endregion

        }

        mEmptySectionDescText = contentView.findViewById(R.id.suppDescriptionText);

        // On tablets the activity marks this fragment's navigation button as selected.
        if (isTablet()) {
            getMainActivity().selectNavBtn(this);
        }

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The temporary region is read first so the button text and the tracking labels below use
        // it. If it is null the button keeps its previous text.
        mSelectedRegion = RHPApp.get().getTmpRegion();

        // These five ids are the ones uiEvent handles.
        EV.register("evAppInitDone", this);
        EV.register("evAppModeChanged", this);
        EV.register("evRegionChanged", this);
        EV.register("ev_temp_region_changed", this);
        EV.register("evWeekliUrlChanged", this);

        if (mSelectedRegion != null) {
            mRegionBtn.setText(RHPApp.get().formatRegionGroupName(mSelectedRegion.getName()));
        }

        // The first true flag decides the mode: its setup method reapplies it (and in Prospekte
        // mode reloads the widget), then the screen view and event are tracked.
        if (isFreizeit()) {
            setupFreizeit();

            //region GA tracking
            GA.trackScreenView("Home", "LEO-Freizeit");
            //endregion
            //region c1
            C1.get().trackEvent("NA_Freizeit", C1.C1DocType.Ressort, null);
            //endregion
        } else if (isSonderthemen()) {
            setupSonderthemen();

            //region GA tracking
            GA.trackScreenView("Sonderthemen : " + (mSelectedRegion != null ? mSelectedRegion.getName() : ""), "Beilagen");
            //endregion
            //region c1
            C1.get().trackEvent("NA_Sonderthemen", C1.C1DocType.Ressort, null);
            //endregion
        } else if (isProspekte()) {
            setupProspekte();

            //region GA tracking
            GA.trackScreenView("Prospekte : " + (mSelectedRegion != null ? mSelectedRegion.getName() : ""), "Prospekte");
            //endregion
            //region c1
            C1.get().trackEvent("NA_Prospekte", C1.C1DocType.Ressort, null);
            //endregion
        }
    }

    /**
     * Saves the three mode flags under the keys onCreateView reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("isFreizeit", mFreizeit);
        outState.putBoolean("isSonderthemenBundle", mSonderthemen);
        outState.putBoolean("isProspekte", mProspekte);
    }

    /**
     * Each setup method sets one flag and clears the other two, keeping the modes exclusive, then
     * refreshes the views.
     */
    public void setupFreizeit() {
        mFreizeit = true;
        mSonderthemen = false;
        mProspekte = false;

        updateViewForMode();
    }

    public void setupSonderthemen() {
        mFreizeit = false;
        mSonderthemen = true;
        mProspekte = false;

        updateViewForMode();
    }

    public void setupProspekte() {
        mFreizeit = false;
        mSonderthemen = false;
        mProspekte = true;

        updateViewForMode();
    }

    /**
     * Applies the current mode to the views. It returns early when the fragment is not added,
     * because it reads resources and views. The final else branch serves Prospekte mode.
     */
    private void updateViewForMode() {
        if (!isAdded()) {
            return;
        }
        if (isFreizeit()) {
            //region LEO-Freizeit
            mEmptySectionDescText.setVisibility(View.INVISIBLE);

            //show/hide region button
            if (RHPApp.get().isSelectedAppModeHtml()) {
                // In Freizeit mode the region button is hidden only when the app is in HTML mode.
                mRegionBtn.setVisibility(View.GONE);
            } else {
                mRegionBtn.setVisibility(View.VISIBLE);
            }

            if (isTablet()) {
                mTitleText.setText(getResources().getString(R.string.supplementFragmentLEOTitle));
            }
            //endregion
        } else if (isSonderthemen()) {
            //region Sonderthemen
            mEmptySectionDescText.setText("");
            // Sonderthemen clears the description text and Prospekte sets it, but all three
            // branches keep it INVISIBLE.
            mEmptySectionDescText.setVisibility(View.INVISIBLE);
            mRegionBtn.setVisibility(View.VISIBLE);

            if (isTablet()) {
                mTitleText.setText(getResources().getString(R.string.supplementFragmentSonderthemenTitle));
            }
            //endregion
        } else {
            //region Prospekte
            mEmptySectionDescText.setText(R.string.prospekteDescription);
            mEmptySectionDescText.setVisibility(View.INVISIBLE);
            mRegionBtn.setVisibility(View.VISIBLE);

            if (isTablet()) {
                mTitleText.setText(getResources().getString(R.string.supplementFragmentProspekteTitle));
            }

            // Only Prospekte mode loads the widget, so each Prospekte setup, whether from onResume
            // or from an event, reloads it.
            loadWeekliView();
            //endregion
        }
    }

    @Override
    public boolean uiEvent(String id, Object data) {
        // While the fragment is not attached, events are ignored and reported as unhandled, since
        // the handlers use views and resources.
        if (!isAdded()) {
            return false;
        }
        // Init, region and mode changes switch to the app's selected region rather than the
        // temporary one, then reapply the current mode, which in Prospekte mode reloads the
        // widget.
        if (id.equals("evAppInitDone")
                || id.equals("evRegionChanged")
                || id.equals("evAppModeChanged")) {
            //region update region btn
            mSelectedRegion = RHPApp.get().getSelectedRegionPdfGroup();
            mRegionBtn.setText(RHPApp.get().formatRegionGroupName(mSelectedRegion.getName()));

            if (isFreizeit()) {
                setupFreizeit();
            } else if (isSonderthemen()) {
                setupSonderthemen();
            } else if (isProspekte()) {
                setupProspekte();
            }
            //endregion
        } else if (id.equals("ev_temp_region_changed")) {
            //region temp region changed
            mSelectedRegion = RHPApp.get().getState().getPdfPlaces().findGroupById((Integer) data);
            if (mSelectedRegion == null) {
                //temp region not found, fall back to the selected region
                mSelectedRegion = RHPApp.get().getSelectedRegionPdfGroup();
            }
            mRegionBtn.setText(RHPApp.get().formatRegionGroupName(mSelectedRegion.getName()));

            if (isFreizeit()) {
                setupFreizeit();
            } else if (isSonderthemen()) {
                setupSonderthemen();
            } else if (isProspekte()) {
                setupProspekte();
            }
            //endregion
        } else if ("evWeekliUrlChanged".equalsIgnoreCase(id)) {
            loadWeekliView();
        }
        // Reports an event as handled only when the fragment is both resumed and visible. Events
        // arriving while it is added but paused still update the views yet return false.
        return isResumed() && isVisible();
    }
}
