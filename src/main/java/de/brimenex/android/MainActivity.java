/*
 * Hosts the app's main screen, which has two fragment containers sharing one FragmentManager: a
 * main container whose screens are switched through a named back stack, and a full-screen
 * container for overlays such as login, boarding steps, settings and in-app web pages. The goto
 * methods reset the temporary region, switch the main fragment through switchMainFragment and, on
 * tablets, highlight the matching navigation button. Fragments are cached lazily in fields and
 * dropped again in onSaveInstanceState. onCreate builds the smartphone drawer or the tablet nav
 * bars and starts consent handling, onResume registers events and starts app init, and
 * onApplicationInitDone finishes setup once the app state arrives. Readers are opened for a result
 * so a successful return can send the user back to the kiosk.
 */
package de.brimenex.android;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.html.HtmlReader;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.p4p.P4PWebChromeClient;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.model.HelloMessage;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.pushlib.PushService;
import com.obnomex.util.FileOp;
import com.obnomex.util.TextUtils;
import com.obnomex.util.WebTextCache;
import com.lorrefen.gdpr_cmplibrary.GDPRConsentLib;

import de.brimenex.android.audio.RHPMediaBrowserService;
import de.brimenex.android.c1sdk.C1;
import de.brimenex.android.c1sdk.C1LoginFragment;
import de.brimenex.android.c1sdk.RHPExternalAboC1;
import de.brimenex.android.cmp.CMP;
import de.brimenex.android.events.EventRequestInAppWebView;
import de.brimenex.android.mvvm.kiosk.KioskFragment;
import de.brimenex.android.news.NewsManager;
import de.brimenex.android.tracking.GA_CONSTS;
import de.brimenex.android.xmlfeatures.MerkzettelManager;
import de.brimenex.android.xmlfeatures.ThemenMonitorManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Besides being the main activity, it receives UI clicks, event-bus events, drawer callbacks,
 * WebView full-screen callbacks, back stack changes and consent view callbacks, so most entry
 * points into the screen come through the overrides below.
 */
public class MainActivity extends P4PActivity implements View.OnClickListener, EvReceiver, DrawerLayout.DrawerListener, P4PWebChromeClient.ActivityCallback, FragmentManager.OnBackStackChangedListener , CMP.ConsentManagerViewListener {
    /**
     * Passed to openForResult for every reader launch in this class; onActivityResult matches on
     * it and consumes that result without calling super.
     */
    public static final int READER_REQUEST_CODE = 4321;

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Runs from onCreate with the launch intent and from onNewIntent with each new one. An
     * "acction" JSON extra can open the news ticker at a given entry, and a push-originated intent
     * is tracked. Each half has its own try block so a missing or malformed action still lets the
     * push tracking run.
     */
    private void handleIntentExtras(Intent intent)
    {
        try
        {
            if (intent == null || intent.getExtras() == null)
            {
                return;
            }

            // When no "acction" extra exists the string is null and the JSON parse below fails;
            // the catch absorbs that and the method moves on to push tracking.
            String actionJsonStr = intent.getExtras().getString("acction");
            // The extra is removed from getIntent(), the intent the activity currently holds, so
            // later handling of that intent does not replay the action.
            getIntent().removeExtra("acction");
            JSONObject actionJson = new JSONObject(actionJsonStr);

            // A main fragment must exist before the ticker is pushed, so the kiosk becomes the
            // bottom entry it returns to when back is pressed.
            if (mKioskFragment == null)
            {
                gotoKioskFragment();
            }

            String externalId;
            // optString with a null fallback yields null when the key is absent, so only an action
            // carrying an externalId opens the ticker; the id goes on as the guid to jump to.
            if ((externalId = actionJson.optString("externalId", null)) != null)
            {
                gotoNewsTickerFragment(externalId);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Independent of the action handling above: an intent without extras returns early from
        // the first block, but the push check still runs here.
        try
        {
            if(PushService.isPushOriginatedIntent(intent))
            {
                // The displayed notification text is read before the push data is cleared from the
                // same intent.
                GA.legacyTrackEvent("Push","Push", intent.getStringExtra("extraNotificationDisplayedMessage"));
                PushService.clearPushOriginatedDateFromIntent(intent);
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Login state is defined solely by the presence of an active external subscription; the login
     * button text and its tap handler both depend on this.
     */
    public static boolean isUserLoggedIn()
    {
        return RHPApp.get().getActiveExtAbo() != null;
    }

    /**
     * Holds a WebView's full-screen custom view; onShowCustomView fills these three fields and
     * onHideCustomView empties them.
     */
    protected FrameLayout mFullScreenLayer;
    protected View mCurrCustomView;
    protected WebChromeClient.CustomViewCallback mCurrCustomViewCallback;

    /**
     * Full-screen overlays are put into their own container and pushed onto the back stack without
     * a name, so the default back handling pops them and reveals the main screen unchanged.
     */
    private void showFullScreenFragment(Fragment fragment)
    {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_full_screen_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Switches the main container and keeps its back stack from growing when the user alternates
     * between two screens. Example: stack [Kiosk, Downloads], switching to Kiosk: count 2 > 1, the
     * entry at index 0 is named after Kiosk, so the stack is popped and the same Kiosk instance
     * returns instead of a third entry.
     */
    private void switchMainFragment(RHPFragment fragment, String tag, boolean allowStateLoss)
    {
        String backstackName = tag;
        // Without an explicit tag the back stack entry is named by the fragment's own tag; only
        // the kiosk passes a tag, its class name.
        if (backstackName == null)
        {
            backstackName = fragment.getFragmentTag();
        }

        FragmentManager fm = getSupportFragmentManager();
        // With one entry or none there is no previous entry to return to, so only a stack of at
        // least two can take the pop shortcut.
        if (fm.getBackStackEntryCount() > 1)
        {
            String backStackTitle1 = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 2).getName();
            if (backstackName.equals(backStackTitle1))
            {
                // target is the previous entry: go back instead of stacking it again
                if (isSmartphone())
                {
                    closeDrawerMenu();
                }

                // The pop is asynchronous; the fragment being switched to is not used in this
                // path, since the back stack restores the instance that was there.
                getSupportFragmentManager().popBackStack();
                return;
            }
        }


        // Every regular switch pushes a named entry, which is what the name comparison above and
        // clearBackStack rely on.
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.main_container, fragment, tag);
        trans.addToBackStack(backstackName);
        // The news ticker path passes true so a commit after the state was saved does not throw
        // IllegalStateException; all other callers use a normal commit.
        if (allowStateLoss)
        {
            trans.commitAllowingStateLoss();
        } else
        {
            trans.commit();
        }
    }

    /**
     * Returns whether the message was shown; callers confirm a message with the service only when
     * this is true. Any type other than HTML and PLAIN, for example COUPON, shows nothing and
     * returns false.
     */
    private boolean showInappMessage(InappMessage msg)
    {
        if (msg.getType().equals("HTML"))
        {
            showInappWebView(msg.getDownloadedHtmlMsgFileUrl());
            return true;
        }

        // Plain messages are wrapped into generated HTML and handed to the same web view path that
        // HTML messages use as a file URL.
        if (msg.getType().equals("PLAIN"))
        {
            showInappWebView(TextUtils.generateSimpleHtmlWithCenteredText(msg.getMessgeText()));
            return true;
        }

        return false;
    }

    /**
     * Shows the normal hello message on explicit request, even if it was shown before, and marks
     * it shown; unlike the "new" variant it does not wait for boarding to finish.
     */
    @Override
    public void layoutShowAllHelloMessages(View aV) {
        AppState state = App.get().getState();
        if (state == null || !state.isValid())
        {
            return;
        }

        HelloMessage helloMessage = App.get().getState().getMainJSON().getHelloMessageObject();
        if (helloMessage != null)
        {
            this.showInappWebView(helloMessage.getNormalMessage());
            helloMessage.setNormalMessageShowed();
        }
    }

    /**
     * Automatic variant: only after boarding, and at most one message per call, with the normal
     * message taking priority over the update message; each is marked shown so it is not repeated.
     */
    @Override
    public void layoutShowNewHelloMessages(View aV) {
        AppState state = App.get().getState();
        if (state == null || !state.isValid() || !RHPApp.get().isBoardingDone())
        {
            return;
        }

        HelloMessage helloMessage = state.getMainJSON().getHelloMessageObject();
        if (helloMessage != null)
        {
            if (helloMessage.shouldShowNormalMessage())
            {
                this.showInappWebView(helloMessage.getNormalMessage());
                helloMessage.setNormalMessageShowed();
            } else if (helloMessage.shouldShowUpdateMessage())
            {
                this.showInappWebView(helloMessage.getUpdateMessage());
                helloMessage.setUpdateMessageShowed();
            }
        }
    }

    /**
     * Shows the first pending non-coupon message and confirms it. Example: pending [COUPON, PLAIN,
     * HTML] becomes [PLAIN, HTML]; the PLAIN one is shown and confirmed, and the HTML one waits
     * for a later call.
     */
    @Override
    public void layoutShowNewInappMessages(View aV) {
        AppState state = App.get().getState();
        if (state == null || !state.isValid() || !RHPApp.get().isBoardingDone())
        {
            return;
        }

        // The raw cast requires the service to hand back an ArrayList; any other List type would
        // throw ClassCastException here.
        ArrayList<InappMessage> msgsArr = (ArrayList) InappMsgService.get().getPendingMessages();
        for(Iterator<InappMessage> it = msgsArr.iterator();it.hasNext();)
        {
            InappMessage msg = it.next();
            // Removal goes through the iterator so the list can be changed while walking it
            // without ConcurrentModificationException.
            if(msg.getType().equals("COUPON"))
                it.remove();
        }

        if (msgsArr.size() > 0)
        {
            InappMessage msgToShow = msgsArr.get(0);
            // A null confirm argument is passed as shown; confirmation only follows a successful
            // display.
            if(showInappMessage(msgToShow))
                InappMsgService.get().confirmMessage(null, msgToShow);
        }
    }

    /**
     * Shows the first of all messages without confirming it and without filtering coupons; if that
     * first message is a COUPON, showInappMessage returns false and nothing appears.
     */
    @Override
    public void layoutShowAllInappMessages(View aV) {
        AppState state = App.get().getState();
        if (state == null || !state.isValid())
        {
            return;
        }

        // Same raw ArrayList cast as for pending messages; a null result is tolerated by the check
        // below.
        ArrayList<InappMessage> messages = (ArrayList) InappMsgService.get().getAllMessages();
        if (messages != null && messages.size() > 0)
        {
            showInappMessage(messages.get(0));
        }
    }
    /**
     * The drawer, burger button and current-screen label are found only on smartphones; the top
     * and bottom nav buttons below only in the other layout, so the unused set stays null.
     */
    protected DrawerLayout mDrawer;
    protected View mBurgerMenuBtn;

    protected TextView mTopNavTitlepage;
    protected TextView mTopNavKiosk;
    protected TextView mTopNavDownloads;
    protected TextView mTopNavFav;
    protected TextView mTopNavThemen;
    protected TextView mTopNavLogin;
    protected View mTopNavSearch;
    protected View mTopNavSettings;

    /**
     * Bottom navigation buttons, wired in onCreate; selectNavBtn treats them together with the top
     * buttons as one exclusive group.
     */
    protected View mBottomNavTicker;
    protected View mBottomNavFreizeit;
    protected View mBottomNavSonderthemen;
    protected View mBottomNavProspekte;
    protected View mBottomNavCard;

    /**
     * Smartphone-only label that onBackStackChanged fills with the current main fragment's name.
     */
    protected TextView mCurrentScreenText;

    /**
     * The activated state is what marks a nav button as selected; a null view is ignored because
     * the buttons of the other layout are never found.
     */
    public void activateHeaderBtn(View arg)
    {
        if(arg == null)
            return;

        arg.setActivated(true);
    }

    /**
     * Lets other screens mark the tablet settings button while their popup is open; on smartphones
     * the field is null and the call does nothing.
     */
    public void activateSettingsButton(boolean activate)
    {
        if(activate)
            activateHeaderBtn(mTopNavSettings);
        else
            deactivateHeaderBtn(mTopNavSettings);
    }

    /**
     * Leaves exactly one entry, the first main screen, so the main container never ends up empty.
     */
    public void clearBackStack()
    {

        FragmentManager fm = getSupportFragmentManager();
        while (fm.getBackStackEntryCount() > 1)
        {
            // The immediate variant is required: popBackStack is asynchronous, the count would not
            // drop inside the loop, and it would never end.
            fm.popBackStackImmediate();
        }
    }

    /**
     * Requires the drawer, which exists only in the smartphone layout; callers guard with
     * isSmartphone or skip it on tablets.
     */
    public void closeDrawerMenu()
    {
        mDrawer.closeDrawer(Gravity.LEFT);
    }

    public void deactivateHeaderBtn(View arg)
    {
        if(arg == null)
            return;

        arg.setActivated(false);
    }

    /**
     * Each fragment getter below creates its instance on first use and caches it in a field;
     * onSaveInstanceState clears most of these fields so later calls build fresh instances.
     */
    protected AppModeSetupFragment mAppModeSetupFragment;

    /**
     * The same instance is reused, so the boarding mode set by showAppModeSetupFragment stays
     * until it is set again.
     */
    public AppModeSetupFragment getAppModeSetupFragment()
    {
        if(mAppModeSetupFragment == null)
            mAppModeSetupFragment = new AppModeSetupFragment();

        return mAppModeSetupFragment;
    }

    protected AutoDownloadSettingsFragment mAutoDownloadSettingsFragment;

    public AutoDownloadSettingsFragment getAutoDownloadSettingsFragment()
    {
        if(mAutoDownloadSettingsFragment == null)
            mAutoDownloadSettingsFragment = new AutoDownloadSettingsFragment();

        return mAutoDownloadSettingsFragment;
    }

    /**
     * The cast assumes every fragment put into the main container is an RHPFragment, which holds
     * for the goto methods here.
     */
    public RHPFragment getCurrentFragment()
    {
        return (RHPFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * Returns whatever overlay sits in the full-screen container, or null; back handling and
     * boarding checks look at it.
     */
    public Fragment getCurrentFullscreenFragment()
    {
        return getSupportFragmentManager().findFragmentById(R.id.main_full_screen_container);
    }

    /**
     * Picks the feedback address: the main JSON entry for the current country, then the default
     * country entry, then the app default. Example: no entry for the country, "" for the default
     * country, so the app default is used. Returns "" when no state or main JSON exists yet.
     */
    protected String getFeedbackMail()
    {
        if (App.get().getState() == null)
            return "";

        MainJSON json = App.get().getState().getMainJSON();
        if (json == null)
            return "";

        // An empty string here is not null, so it skips the default-country lookup and falls
        // through to the app default below.
        String feedbackEmail = (String) json.getFeedbackEmails().get(Settings.get().getCountryCode());
        if (feedbackEmail == null)
            feedbackEmail = (String) json.getFeedbackEmails().get(Settings.DEFAULT_COUNTRY_CODE);

        return feedbackEmail == null || feedbackEmail.length() == 0 ? App.get().getDefaultFeedbackEmail() : feedbackEmail;
    }

    protected TitlePageFragment mTitlePageFragment;

    public TitlePageFragment getTitlePageFragment()
    {
        if (mTitlePageFragment == null)
            mTitlePageFragment = new TitlePageFragment();

        return mTitlePageFragment;
    }

    protected LoginFragment mLoginFragment;

    public LoginFragment getLoginFragment()
    {
        if (mLoginFragment == null)
            mLoginFragment = new LoginFragment();

        return mLoginFragment;
    }

    protected KioskFragment mKioskFragment;

    /**
     * Looks up a kiosk the FragmentManager already holds under its class name tag before creating
     * one, so after the field was cleared or the activity recreated the restored instance is
     * reused instead of a duplicate.
     */
    public KioskFragment getKioskFragment()
    {
        if (mKioskFragment == null)
        {
            // The tag matches the one gotoKioskFragment passes to switchMainFragment.
            KioskFragment kiosk = (KioskFragment) getSupportFragmentManager().findFragmentByTag(KioskFragment.class.getName());
            if (kiosk == null)
            {
                mKioskFragment = new KioskFragment();
            } else
            {
                mKioskFragment = (KioskFragment) kiosk;
            }

        }

        return mKioskFragment;
    }

    protected DownloadsFragment mDownloadsFragment;

    public DownloadsFragment getDownloadsFragment()
    {
        if (mDownloadsFragment == null)
            mDownloadsFragment = new DownloadsFragment();

        return mDownloadsFragment;
    }

    protected FavFragment mFavFragment;

    public FavFragment getFavFragment()
    {
        if (mFavFragment == null)
            mFavFragment = new FavFragment();

        return mFavFragment;
    }


    protected TutorialFragment mTutorialFragment;

    public TutorialFragment getTutorialFragment()
    {
        if (mTutorialFragment == null)
            mTutorialFragment = new TutorialFragment();

        return mTutorialFragment;
    }

    protected BuyReadFragment mBuyReadFragment;

    public BuyReadFragment getBuyReadFragment()
    {
        if (mBuyReadFragment == null)
            mBuyReadFragment = new BuyReadFragment();

        return mBuyReadFragment;
    }

    protected PushSettingsFragment mPushSettingsFragment;

    public PushSettingsFragment getPushSettingsFragment()
    {
        if (mPushSettingsFragment == null)
            mPushSettingsFragment = new PushSettingsFragment();

        return mPushSettingsFragment;
    }

    protected SupplementFragment mFreizeitFragment;

    public SupplementFragment getFreizeitFragment()
    {
        if (mFreizeitFragment == null)
            mFreizeitFragment = new SupplementFragment();

        return mFreizeitFragment;
    }

    protected SupplementFragment mSonderthemenFragment;

    public SupplementFragment getSonderthemenFragment()
    {
        if (mSonderthemenFragment == null)
            mSonderthemenFragment = new SupplementFragment();

        return mSonderthemenFragment;
    }

    protected C1CardFragment mCardFragment;

    public C1CardFragment getCardFragment()
    {
        if (mCardFragment == null)
            mCardFragment = C1CardFragment.newInstance();

        return mCardFragment;
    }

    protected GlobalSearchFragment mGlobalSearchFragment;

    public GlobalSearchFragment getGlobalSearchFragment()
    {
        if (mGlobalSearchFragment == null)
            mGlobalSearchFragment = new GlobalSearchFragment();

        return mGlobalSearchFragment;
    }

    protected SettingsFragment mSettingsFragment;
    protected RegionsFragment mRegionsFragment;

    /**
     * Reuses a settings fragment found under its class name tag, the tag onCreate uses when
     * putting it in the drawer. On smartphones it lives inside the drawer, so dialog mode and
     * cancelling are turned off; on tablets it stays a dialog shown as "bigPopup".
     */
    public SettingsFragment getSettingsFragment()
    {
        if (mSettingsFragment == null)
        {
            // Lookup by tag keeps the drawer's restored fragment and this field pointing at the
            // same object after recreation.
            Fragment sett = getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
            if (sett == null)
                mSettingsFragment = new SettingsFragment();
            else
                mSettingsFragment = ((SettingsFragment) sett);

            // Applied only when the instance is first cached in the field, whether it was found or
            // newly created.
            if (isSmartphone())
            {
                mSettingsFragment.setShowsDialog(false);
                mSettingsFragment.setCancelable(false);
            }
        }

        return mSettingsFragment;
    }

    /**
     * Cached like the others; showRegionsFragment sets the boarding mode on this instance before
     * showing it.
     */
    public RegionsFragment getRegionsFragment()
    {
        if (mRegionsFragment == null)
            mRegionsFragment = new RegionsFragment();

        return mRegionsFragment;
    }

    protected RegionsDialogFragment mRegionsDialogFragment;

    public RegionsDialogFragment getRegionsDialogFragment()
    {
        if (mRegionsDialogFragment == null)
            mRegionsDialogFragment = new RegionsDialogFragment();

        return mRegionsDialogFragment;
    }

    protected ThemenFragment mThemenFragment;

    public ThemenFragment getThemenFragment()
    {
        if (mThemenFragment == null)
            mThemenFragment = new ThemenFragment();

        return mThemenFragment;
    }

    protected ThemenMonitorNewThemeDialogFragment mThemenMonitorNewThemeDialogFragment;

    public ThemenMonitorNewThemeDialogFragment getThemenMonitorNewThemeDialogFragment()
    {
        if (mThemenMonitorNewThemeDialogFragment == null)
            mThemenMonitorNewThemeDialogFragment = new ThemenMonitorNewThemeDialogFragment();

        return mThemenMonitorNewThemeDialogFragment;
    }

    protected ThemenArticlesFragment mThemenArticlesFragment;

    /**
     * Unlike the other getters, a new instance is built on every call with the position under
     * "articles_bundle", replacing whatever the field held.
     */
    public ThemenArticlesFragment getThemenArticlesFragment(int position)
    {

        mThemenArticlesFragment = new ThemenArticlesFragment();

        Bundle args = new Bundle();
        args.putInt("articles_bundle", position);
        mThemenArticlesFragment.setArguments(args);

        return mThemenArticlesFragment;
    }

    protected NewsTickerFragment mNewsTickerFragment;

    public NewsTickerFragment getNewsTickerFragment()
    {
        if (mNewsTickerFragment == null)
            mNewsTickerFragment = new NewsTickerFragment();

        return mNewsTickerFragment;
    }

    protected SupplementFragment mSupplementFragment;

    public SupplementFragment getSupplementFragment()
    {
        if (mSupplementFragment == null)
            mSupplementFragment = new SupplementFragment();

        return mSupplementFragment;
    }

    protected WeekliFragment mWeekliFragment;

    public WeekliFragment getWeekliFragment()
    {
        if (mWeekliFragment == null)
            mWeekliFragment = WeekliFragment.newInstance();

        return mWeekliFragment;
    }

    /**
     * Opens the card screen only when an active subscription exists and its entitlements map to a
     * non-zero card image; otherwise the "NoCardUrlAndroid" page opens full-screen with web
     * history enabled.
     */
    public void gotoCardFragment()
    {
        // The subscription is checked for null first, so getEntitlements is only reached when a
        // subscription exists.
        boolean hasCard = (RHPApp.get().getActiveExtAbo() != null && C1CardFragment.getCardImage(RHPApp.get().getActiveExtAbo().getEntitlements()) != 0);
        if(hasCard)
        {
            C1CardFragment frag = getCardFragment();

            if (getCurrentFragment() != frag)
            {
                switchMainFragment(frag, null, false);
            }

            if(isTablet())
                selectNavBtn(mBottomNavCard);
        }
        else {
            // Any failure here, such as a missing state or main JSON, is swallowed and nothing is
            // shown.
            try {
                String jsonParam = RHPApp.get().getState().getMainJSON().getParameter("NoCardUrlAndroid");
                // A missing parameter gives a null URL, which showInappWebViewFullScreen ignores,
                // but the screen view below is still tracked.
                showInappWebViewFullScreen(jsonParam, true);
                GA.trackScreenView("BRIMENEX-CARD", "BRIMENEX-CARD");
            } catch (Exception e)
            {

            }

        }
    }

    public void gotoDownloadsFragment()
    {
        RHPApp.get().resetTmpRegion();
        // Switching is skipped when the current main fragment already has this type, so repeated
        // taps do not push duplicate entries.
        if (!(getCurrentFragment() instanceof DownloadsFragment))
            switchMainFragment(getDownloadsFragment(), null, false);

        if(isTablet())
            selectNavBtn(mTopNavDownloads);
    }

    public void gotoFavFragment()
    {
        RHPApp.get().resetTmpRegion();
        if (!(getCurrentFragment() instanceof FavFragment))
            switchMainFragment(getFavFragment(), null, false);

        if(isTablet())
            selectNavBtn(mTopNavFav);

    }

    /**
     * Freizeit and Sonderthemen use separate SupplementFragment instances, which is why
     * current-screen checks compare by identity rather than by type.
     */
    public void gotoFreizeitSupplementFragment()
    {
        RHPApp.get().resetTmpRegion();
        SupplementFragment suppFrag = getFreizeitFragment();
        // Setup runs before the identity check, so tapping the button while the screen is shown
        // configures it again.
        suppFrag.setupFreizeit();
        if (getCurrentFragment() != suppFrag)
            switchMainFragment(suppFrag, null, false);
        if(isTablet())
            selectNavBtn(mBottomNavFreizeit);
    }

    /**
     * Opens global search, optionally starting a search first. With an edit text its content is
     * searched; if startSearch returns false the method stops with no navigation and the text
     * kept. A null edit text, as from the nav search button, only opens the screen.
     */
    public void gotoGlobalSearchFragment(EditText searchEditText)
    {
        RHPApp.get().resetTmpRegion();

        GlobalSearchFragment gFrag = getGlobalSearchFragment();
        if (searchEditText != null)
        {
            // Only an accepted search hides the keyboard and clears the field, so a rejected entry
            // stays editable.
            if(!gFrag.startSearch(searchEditText.getText().toString()))
                return;

            hideKeyboard(searchEditText);
            searchEditText.setText("");
        }

        // Must run before switching so it records the screen the user came from, not the search
        // screen itself.
        saveLastUsedFragment();

        if (!(getCurrentFragment() instanceof GlobalSearchFragment))
            switchMainFragment(getGlobalSearchFragment(), null, false);

        // On devices that are not tablets the drawer is closed after searching instead of
        // highlighting a button.
        if(isTablet())
            selectNavBtn(mTopNavSearch);
        else
            closeDrawerMenu();
    }

    /**
     * The kiosk is the fallback screen: onResume opens it when the main container is empty, and
     * showLastFragment uses it for a null or unknown value.
     */
    public void gotoKioskFragment()
    {
        RHPApp.get().resetTmpRegion();
        if (!(getCurrentFragment() instanceof KioskFragment))
        {
            // Passing the class name as tag lets getKioskFragment find this instance again by tag.
            switchMainFragment(getKioskFragment(), KioskFragment.class.getName(), false);
        }

        if(isTablet())
            selectNavBtn(mTopNavKiosk);
    }

    public void gotoNewsTickerFragment()
    {
        gotoNewsTickerFragment(null);
    }

    /**
     * Opens the ticker at the entry with the given guid, or with null at no particular entry. When
     * the ticker is not yet current the guid goes in as an argument before switching; when it is
     * current, gotoNews jumps there directly.
     */
    public void gotoNewsTickerFragment(String guid)
    {
        RHPApp.get().resetTmpRegion();
        // Compares with the cached instance, so after the cache was cleared a restored ticker
        // counts as not current and the new instance is switched in.
        if (getCurrentFragment() != getNewsTickerFragment())
        {
            Bundle args = new Bundle();
            // Stored under "guid_bundle_name", where the ticker can read it once it is shown.
            args.putString("guid_bundle_name", guid);
            getNewsTickerFragment().setArguments(args);
            switchMainFragment(getNewsTickerFragment(), null, true);
        } else
        {
            // The fragment is already visible, so arguments would not be re-read; the jump is
            // requested directly.
            getNewsTickerFragment().gotoNews(guid);
        }

        if(isTablet())
            selectNavBtn(mBottomNavTicker);
    }

    public void gotoProspekteSupplementFragment()
    {
        RHPApp.get().resetTmpRegion();
        WeekliFragment suppFrag = getWeekliFragment();
        suppFrag.setupProspekte();

        if (getCurrentFragment() != suppFrag)
            switchMainFragment(suppFrag, null, false);
        if(isTablet())
            selectNavBtn(mBottomNavProspekte);
    }

    public void gotoSonderthemenSupplementFragment()
    {
        RHPApp.get().resetTmpRegion();
        SupplementFragment suppFrag = getSonderthemenFragment();
        suppFrag.setupSonderthemen();

        if (getCurrentFragment() != suppFrag)
            switchMainFragment(suppFrag, null, false);

        if(isTablet())
            selectNavBtn(mBottomNavSonderthemen);
    }

    /**
     * Unlike the other goto methods it neither resets the temporary region nor highlights a nav
     * button, and if any articles fragment is already current the new position is ignored.
     */
    public void gotoThemenArticles(int pos) {
        if (!(getCurrentFragment() instanceof ThemenArticlesFragment))
        {
            switchMainFragment(getThemenArticlesFragment(pos), null, false);
        }
    }

    public void gotoThemenFragment()
    {
        RHPApp.get().resetTmpRegion();
        if (!(getCurrentFragment() instanceof ThemenFragment))
        {
            switchMainFragment(getThemenFragment(), null, false);
        }

        if(isTablet())
            selectNavBtn(mTopNavThemen);
    }

    /**
     * Same pattern as the other goto methods: reset the temporary region, switch only if the type
     * differs, then highlight the button on tablets.
     */
    public void gotoTitlePageFragment()
    {
        RHPApp.get().resetTmpRegion();
        if (!(getCurrentFragment() instanceof TitlePageFragment))
            switchMainFragment(getTitlePageFragment(), null, false);

        if(isTablet())
            selectNavBtn(mTopNavTitlepage);
    }

    /**
     * Removes the overlay with a plain transaction rather than popping the entry that
     * showFullScreenFragment pushed.
     */
    public void hideFullscreenFragment()
    {
        Fragment frag = getCurrentFullscreenFragment();
        if (frag != null)
            getSupportFragmentManager().beginTransaction().remove(frag).commit();
    }

    /**
     * runOnUiThread lets init and consent callbacks call this from any thread; on the UI thread it
     * runs at once. INVISIBLE hides the splash but keeps its layout space.
     */
    public void hideplash()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mSplash != null)
                    mSplash.setVisibility(View.INVISIBLE);
            }
        });
    }

    protected View mSplash;

    /**
     * The loading screen is tracked only when a splash view exists to show.
     */
    public void showSplash() {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(mSplash != null)
                {
                    mSplash.setVisibility(View.VISIBLE);
                    GA.trackScreenView("", "Loading");
                }
            }
        });
    }

    /**
     * Returns false on tablets, where no drawer exists, so back handling there never takes the
     * drawer branch.
     */
    public boolean isDrawerOpened()
    {
        if(mDrawer == null)
            return false;

        return mDrawer.isDrawerOpen(Gravity.LEFT);
    }

    public boolean isSmartphone()
    {
        return RHPApp.get().isSmartphone();
    }

    public boolean isTablet()
    {
        return RHPApp.get().isTablet();
    }

    /**
     * Opens an e-mail draft for a C1 error with the given code in the body. Returns false without
     * a state or when no app handles the mail intent, and true when the draft opens or when there
     * is no main JSON to take an address from. The address is chosen as in getFeedbackMail.
     */
    protected boolean launchC1FeedbackEmailActivity(String errorCode)
    {
        AppState state = App.get().getState();
        if (state == null)
            return false;

        final AppState fState = state;

        MainJSON json = fState.getMainJSON();
        // Without main JSON it returns true even though no draft was opened.
        if (json == null)
            return true;

        String feedbackEmail = (String) json.getFeedbackEmails().get(Settings.get().getCountryCode());
        if (feedbackEmail == null)
            feedbackEmail = (String) json.getFeedbackEmails().get(Settings.DEFAULT_COUNTRY_CODE);

        if (feedbackEmail == null || feedbackEmail.length() == 0)
        {
            feedbackEmail = App.get().getDefaultFeedbackEmail();
        }

        String deviceId = Settings.get().getUDIDForFeedback();
        // The app id line is only filled when C.USE_APPID is set; otherwise an empty string takes
        // its slot in the template.
        String feedbackAppIdStr = C.USE_APPID ? getString(R.string.feedbackMailAppIdTemplate, Settings.get().getAppId()) : "";
        String bodyStr = String.format(getResources().getString(R.string.c1_mail_body_template), RHPApp.get().getAppVersionFull(), C.get.getAndroidOsVersion(), C.get.getAndroidHardwareName(), deviceId,
                getString(R.string.app_name),
                feedbackAppIdStr,
                C1.get().getTrackingIdForFeedback(), errorCode);

        // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to apps that handle e-mail.
        Intent email = new Intent(Intent.ACTION_SENDTO);
        email.setData(Uri.parse("mailto:"));

        email.putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackEmail});
        email.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.feedbackMailSubject));
        // The template is HTML; fromHtml followed by toString turns it into plain text for the
        // mail body.
        email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyStr).toString());

        try
        {
            startActivity(email);
            return true;
        } catch (ActivityNotFoundException e)
        {
            // No mail app installed: the caller gets false and nothing else is shown.
            return false;
        }
    }

    /**
     * Starts the general feedback mail: on tablets the settings popup is dismissed first, then the
     * storage report is gathered in the background and the mail opens once it is done.
     */
    public void launchFeedbackEmail()
    {
        // getSettingsFragment never returns null, so on tablets this always dismisses the cached
        // settings fragment.
        if(isTablet() && getSettingsFragment() != null)
            getSettingsFragment().dismiss();


        try {
            // Any exception from starting the task is swallowed, in which case no mail opens,
            // though the screen is still tracked below.
            new StorageInfoTask().execute();
        } catch (Exception exc) {

        }

        // Tracked as soon as the task starts, not when the mail app opens.
        GA.trackScreen("NA_Einstellungen_Kontakt", this);
    }

    /**
     * Builds an HTML storage report off the UI thread and then opens the feedback mail with it on
     * the UI thread via onPostExecute.
     */
    class StorageInfoTask extends AsyncTask {
        /**
         * Filled only at the end of doInBackground; stays "" if storages is null or any step
         * throws, and the mail then opens with an empty report.
         */
        String storageReport;

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                StringBuilder storageReportBuilder = new StringBuilder();
                // Initialised before any step that can throw, so onPostExecute never receives null
                // from a failed run.
                this.storageReport = "";

                String freeInternalSpaceTemplate = getResources().getString(R.string.feedbackMailBodyFreeInternalSpaceTemplate);
                String freeExternalSpaceTemplate = getResources().getString(R.string.feedbackMailBodyFreeExternalSpaceTemplate);
                String usedSpaceTemplate = getResources().getString(R.string.feedbackMailBodyUsedSpaceTemplate);

                String internalSdName = getResources().getString(R.string.p4pstorageInternalSdcardName);

                P4PStorageManager.Storage[] storages = P4PStorageManager.get().getAvailableFileStorages(false);
                if (storages != null) {
                    for (int i = 0; i < storages.length; i++) {
                        // Each storage yields two lines: free space, then used space. Example: two
                        // storages give four lines, each ending in "<br/>".
                        String storageName = storages[i].getDisplayedName();

                        //FREE INTERNAL:
                        String storageSpace = TextUtils.formatSizeToMB(storages[i].getAvailSize());
                        // A storage counts as internal when its displayed name equals the internal
                        // sdcard name ignoring case; every other one uses the external template.
                        if (internalSdName.equalsIgnoreCase(storageName)) {
                            storageReportBuilder.append(String.format(freeInternalSpaceTemplate, storageSpace));
                        } else {
                            storageReportBuilder.append(String.format(freeExternalSpaceTemplate, storageSpace));
                        }
                        storageReportBuilder.append("<br/>");

                        //USED:
                        FileOp fOp = FileOp.createStat(new File(storages[i].getRootDir(), ".zips"));
                        // Used space is the total size under the storage's ".zips" directory; when
                        // no stat can be created it reports "0.0 MB".
                        if (fOp != null) {
                            fOp.runStat();
                            storageSpace = TextUtils.formatSizeToMB(fOp.getTotalSrcSize());
                            storageReportBuilder.append(String.format(usedSpaceTemplate, storageSpace));
                        } else {
                            storageReportBuilder.append(String.format(usedSpaceTemplate, "0.0 MB"));
                        }
                        storageReportBuilder.append("<br/>");
                    }
                    // Assigned only after the whole loop finished, so a failure midway leaves the
                    // report empty instead of partial.
                    storageReport = storageReportBuilder.toString();
                }
            } catch (Exception e) {
            }

            return null;
        }

        /**
         * Runs on the UI thread, so launching the mail activity here is allowed.
         */
        @Override
        protected void onPostExecute(Object o) {
            launchFeedbackEmailActivity2(R.string.app_name, R.string.feedbackMailSubject, R.string.feedbackMailBodyTemplate, storageReport);
        }
    }

    /**
     * General feedback mail builder. A bodySource of 0 leaves the body empty and a subjectSource
     * of 0 leaves out the subject. Return values match launchC1FeedbackEmailActivity: false
     * without state or mail app, true without main JSON or once the draft opens.
     */
    protected boolean launchFeedbackEmailActivity2(int appNameSource, int subjectSource, int bodySource, String storageReport)
    {
        AppState state = App.get().getState();
        if (state == null)
            return false;

        final AppState fState = state;

        MainJSON json = fState.getMainJSON();
        if (json == null)
            return true;

        String feedbackEmail = (String) json.getFeedbackEmails().get(Settings.get().getCountryCode());
        if (feedbackEmail == null)
            feedbackEmail = (String) json.getFeedbackEmails().get(Settings.DEFAULT_COUNTRY_CODE);

        if (feedbackEmail == null || feedbackEmail.length() == 0)
        {
            feedbackEmail = App.get().getDefaultFeedbackEmail();
        }

        String bodyStr = "";
        // The template takes ten arguments in fixed order: version, OS, hardware, device id, app
        // name, app id line, C1 tracking id, storage report, reader mode and region name; a
        // template resource with other placeholders must follow this order.
        if(bodySource != 0)
        {
            String deviceId = Settings.get().getUDIDForFeedback();
            String feedbackAppIdStr = C.USE_APPID ? getString(R.string.feedbackMailAppIdTemplate, Settings.get().getAppId()) : "";

            bodyStr = getResources().getText(bodySource).toString();
            // With no selected region the region name stays "".
            PdfGroup group = RHPApp.get().getSelectedRegionPdfGroup();
            String regEd = "";
            if(group != null)
                regEd = group.getName();

            bodyStr = String.format(bodyStr,
                    RHPApp.get().getAppVersionFull(),
                    C.get.getAndroidOsVersion(),
                    C.get.getAndroidHardwareName(),
                    deviceId,
                    getString(appNameSource),
                    feedbackAppIdStr,
                    C1.get().getTrackingIdForFeedback(),
                    storageReport,
                    RHPApp.get().isSelectedAppModeHtml() ? "HTML" : "PDF",
                    regEd);
        }



        Intent email = new Intent(Intent.ACTION_SENDTO);
        email.setData(Uri.parse("mailto:"));

        email.putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackEmail});
        // The body is always added, even when empty, while the subject is added only for a
        // non-zero resource.
        if(subjectSource != 0)
            email.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(subjectSource));
        email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyStr).toString());

        try
        {
            startActivity(email);
            return true;
        } catch (ActivityNotFoundException e)
        {
            return false;
        }
    }

    public boolean noNetwork()
    {
        return !Settings.hasNetwork();
    }

    /**
     * Reader results are consumed here and not passed to super. Results arrive before onResume, so
     * RESULT_OK sets a flag that onResume acts on in the same return by closing any overlay and
     * going to the kiosk.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == READER_REQUEST_CODE)
        {
            // Cancelled or other results leave the current screen as it was.
            if(resultCode == RESULT_OK)
                mGotoKioskOnResume = true;
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when app initialisation delivers a state. It starts push and news, shows boarding
     * login if needed, reloads documents, updates the XML features, hides the splash, prefetches
     * info pages and configures the rating popup and Weekli settings, each failure-prone part
     * guarded on its own.
     */
    @Override
    public void onApplicationInitDone(AppState arg)
    {
        // Nothing is done when isResumedAux is false; later init results are expected while
        // resumed.
        if(!isResumedAux())
            return;

        DirectPushManager.init(arg);
        NewsManager.get();

        // The lock serialises the boarding check so two calls cannot both decide to show login.
        synchronized (mInitLock) {
            if (!RHPApp.get().isBoardingDone()) {
                Fragment currFSFrag = getCurrentFullscreenFragment();
                // Login is shown only when no overlay is present or the overlay is not one of the
                // four boarding steps. Example: a RegionsFragment overlay means boarding is under
                // way, so no login is pushed on top; a null overlay gets login.
                if (currFSFrag == null || (!(currFSFrag instanceof LoginFragment) && !(currFSFrag instanceof RegionsFragment) && !(currFSFrag instanceof AppModeSetupFragment) && !(currFSFrag instanceof PushSettingsFragment))) {
                    showLoginFragment(true);
                }
            }
        }

        // Checked again although the method returned early above.
        if (isResumedAux())
        {
            RHPApp.get().reloadMainDocs();
        }

        // Only status code 1 runs the XML feature work; a restored state skips the two remote
        // updates but still loads the local Merkzettel data.
        if (RHPApp.get().hasXmlFeatures() && arg.getStatusCode() == 1)
        {
            if(!arg.isRestoredState())
            {
                ThemenMonitorManager.get().update(null);
            }

            // Loading happens even for restored states, before any update.
            MerkzettelManager.get().loadData();
            if(!arg.isRestoredState())
            {
                MerkzettelManager.get().update();
            }
        }

        // For status codes 1, 2 and 3 the splash goes only if CMP allows it; otherwise
        // onConsentDisplayed hides it later.
        if (arg.getStatusCode() == 1 || arg.getStatusCode() == 2 || arg.getStatusCode() == 3)
        {
            if (CMP.get().canHideSplashScreen()) {
                hideplash();
            }
        }

        // The three info page URLs are fetched on the P4P executor, off the UI thread.
        if(arg.getStatusCode() == 1)
        {
            // prefetch the static info pages
            new P4PAsyncTask()
            {
                @Override
                protected Object doInBackground(Object[] params)
                {
                    // Each URL is fetched only when the cache does not already hold it, so
                    // repeated init calls do not reload them.
                    WebTextCache cache = WebTextCache.get();
                    String url = arg.getMainJSON().getParameter("ImpressumUrl");
                    if(!cache.hasCachedUrl(url))
                        cache.get(url);

                    url = arg.getMainJSON().getParameter("PrivacyUrl");
                    if(!cache.hasCachedUrl(url))
                        cache.get(url);

                    url = arg.getMainJSON().getParameter("TutorialUrl");
                    if(!cache.hasCachedUrl(url))
                        cache.get(url);

                    return null;
                }
            }.executeOnP4PExecutor();
        }

        // Hands device and app details to the rating popup so its feedback mail matches the other
        // feedback paths; a failure anywhere skips the rest of this block but not the Weekli
        // settings.
        try
        {

            PopupRatingManager.INSTANCE.setFeedbackAndroidHardwareName(C.get.getAndroidHardwareName());
            PopupRatingManager.INSTANCE.setFeedbackAndroidOSVersion(C.get.getAndroidOsVersion());
            String feedbackAppIdStr = C.USE_APPID ? getString(R.string.feedbackMailAppIdTemplate, Settings.get().getAppId()) : "";
            PopupRatingManager.INSTANCE.setFeedbackAppID(feedbackAppIdStr);
            PopupRatingManager.INSTANCE.setFeedbackDeviceID(Settings.get().getUDIDForFeedback());
            PopupRatingManager.INSTANCE.setFeedbackC1Id(C1.get().getTrackingIdForFeedback());
            PopupRatingManager.INSTANCE.setFeedbackAppVersion(C.get.getAppVersion(getApplicationContext()));
            PopupRatingManager.INSTANCE.setFeedbackAppName(getResources().getString(R.string.app_name));
            PopupRatingManager.INSTANCE.setFeedbackMailAddress(getFeedbackMail());
            // The three rating thresholds are passed as raw parameter strings; a missing key gives
            // null.
            Map<String, String> mainJsonParams = arg.getMainJSON().getParameters();
            PopupRatingManager.INSTANCE.setShowThresholdTime(mainJsonParams.get("RHPRatingP1"));
            PopupRatingManager.INSTANCE.setRemindThresholdTime(mainJsonParams.get("RHPRatingP2"));
            PopupRatingManager.INSTANCE.setSkipThresholdTime(mainJsonParams.get("RHPRatingP3"));
        } catch (Exception e)
        {

        }

        // Guarded separately so a rating setup failure above does not prevent this step.
        try
        {
            WeekliManager.INSTANCE.loadSettings(arg.getMainJSON());
        } catch (Exception e)
        {

        }
    }//onAppInitDone

    /**
     * Back goes first to the overlay, then to the main fragment, and only then to default
     * handling: popping an overlay, closing the drawer, confirming exit on the kiosk, or popping
     * the main back stack.
     */
    @Override
    public void onBackPressed()
    {
        // A fragment in the full-screen container gets the first chance to consume back, for
        // example to go back inside a web view.
        Fragment fullscreenFragment = getCurrentFullscreenFragment();
        if(fullscreenFragment instanceof RHPFragment)
        {
            if (((RHPFragment)fullscreenFragment).handleBackPressed())
                return;
        }
        else if(fullscreenFragment instanceof RHPDialogFragment)
        {
            if (((RHPDialogFragment)fullscreenFragment).handleBackPressed())
                return;

        }
        // Relies on a main fragment being present, as onResume ensures.
        RHPFragment currFrag = getCurrentFragment();
        if(currFrag.handleBackPressed())
            return;

        // With an overlay present the default handling pops the overlay's back stack entry,
        // leaving the main screen as it was.
        if (fullscreenFragment != null)
        {
            runOnUiThread(() -> {
                MainActivity.super.onBackPressed();
            });
            return;
        }
        else if (isSmartphone() && isDrawerOpened())
        {
            // The settings fragment inside the drawer may consume back itself, for example to
            // leave a sub-page, before the drawer closes.
            if(getSettingsFragment().handleBackPressed())
                return;

            closeDrawerMenu();
            return;
        } else if (currFrag instanceof KioskFragment)
        {
            // The kiosk is the root screen, so back there asks before finishing the activity; "no"
            // just closes the dialog.
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.exitConfirmationDialog))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), null).show();

            return;
        }

        // Pops the main back stack; a single remaining entry pops to an empty container.
        super.onBackPressed();
    }

    /**
     * Fires for changes of either container, since both share one FragmentManager. Smartphones
     * show the current main fragment's name in the bottom bar, skipping fragments whose name id is
     * -1; tablets highlight the matching nav button.
     */
    @Override
    public void onBackStackChanged()
    {
        if (isSmartphone())
        {
            RHPFragment currFrag = getCurrentFragment();
            if(currFrag != null && currFrag.getFragmentNameResId() != -1)
            {
                if (mCurrentScreenText != null)
                    mCurrentScreenText.setText(getString(currFrag.getFragmentNameResId()));
            }
        }
        else if(isTablet())
        {
            selectNavBtn(getCurrentFragment());
        }
    }

    /**
     * Dispatches by view identity; views of the other layout are null and never match.
     */
    @Override
    public void onClick(View v)
    {
        if (v == mBurgerMenuBtn)
        {
            if (isDrawerOpened())
                closeDrawerMenu();
            else
                openDrawerMenu();

            GA.trackEvent("menu",null);
        } else if (v == mBottomNavTicker)
        {
            gotoNewsTickerFragment();
        }
        else if (v == mBottomNavFreizeit)
        {
            gotoFreizeitSupplementFragment();
        } else if (v == mBottomNavSonderthemen)
        {
            gotoSonderthemenSupplementFragment();
        } else if (v == mBottomNavProspekte)
        {
            gotoProspekteSupplementFragment();
        } else if (v == mBottomNavCard)
        {
            gotoCardFragment();
        }
        else if(v == mTopNavSearch)
            gotoGlobalSearchFragment(null);
        else if(v == mTopNavSettings)
        {
            showSettingsPopup();
        }
        else if(v == mTopNavLogin)
        {
            // Logged out: login opens outside boarding mode. Logged in: a confirmation dialog runs
            // a full logout on the active subscription.
            if(!isUserLoggedIn())
                showLoginFragment(false);
            else
            {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.logoutConfirmationDialogTitle)
                        .setMessage(getString(R.string.logoutConfirmationDialog))
                        .setNegativeButton(getString(R.string.logoutConfirmationDialogCancel), null)
                        .setPositiveButton(getString(R.string.logoutConfirmationDialogConfirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                RHPApp.get().getActiveExtAbo().fullLogout(MainActivity.this);
                            }
                        }).show();
            }
        }
        else if (v == mTopNavTitlepage)
        {
            gotoTitlePageFragment();
        } else if (v == mTopNavKiosk)
        {
            gotoKioskFragment();
        } else if (v == mTopNavDownloads)
        {
            gotoDownloadsFragment();
        } else if (v == mTopNavFav)
        {
            gotoFavFragment();
        } else if (v == mTopNavThemen)
        {
            gotoThemenFragment();
        }


    }

    /**
     * Hides the splash once the consent UI is displayed, for the same status codes as
     * onApplicationInitDone, which hides it only when CMP allows; no state yet means nothing
     * happens.
     */
    @Override
    public void onConsentDisplayed() {
        AppState state = App.get().getState();
        if (state == null)
            return;

        if (state.getStatusCode() == 1 || state.getStatusCode() == 2 || state.getStatusCode() == 3)
        {
            hideplash();
        }
    }

    /**
     * Order matters: super and the app notification first, orientation before the layout is set,
     * views and listeners next, and audio and consent setup last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The app is told about this activity before anything else reads app state.
        App.get().mainActivityOnCreate(this);

        // Smartphones are locked to portrait before the content view is set.
        if (isSmartphone())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.main_activity);
        // Removed again in onDestroy.
        getSupportFragmentManager().addOnBackStackChangedListener(this);


        // Any failure while wiring views or handling the intent is swallowed, so audio and consent
        // setup below still run.
        try
        {
            GA.init();
            mSplash = this.findViewById(R.id.mainSplash);

            if (isSmartphone())
            {
                mDrawer = (DrawerLayout) findViewById(R.id.main_drawer);
                // A fully transparent scrim leaves the content visible behind the open drawer
                // instead of dimming it.
                mDrawer.setScrimColor(0x00000000);
                mDrawer.setDrawerListener(this);

                mCurrentScreenText = (TextView) this.findViewById(R.id.bottom_nav_currscreen_text);
                mBurgerMenuBtn = this.findViewById(R.id.bottom_nav_burger_menu);
                mBurgerMenuBtn.setOnClickListener(this);

                // The settings fragment sits inside the drawer under its class name tag, the tag
                // getSettingsFragment later looks up.
                SettingsFragment settingsFragment = getSettingsFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.drawer_menu_container, settingsFragment, SettingsFragment.class.getName())
                        .commit();
             }
             else
                {
                    mBottomNavTicker = this.findViewById(R.id.bottom_nav_pfalzticker);
                    mBottomNavTicker.setOnClickListener(this);
                    mBottomNavFreizeit = this.findViewById(R.id.bottom_nav_freizeit);
                    mBottomNavFreizeit.setOnClickListener(this);
                    mBottomNavSonderthemen = this.findViewById(R.id.bottom_nav_sonderthemen);
                    mBottomNavSonderthemen.setOnClickListener(this);
                    mBottomNavProspekte = this.findViewById(R.id.bottom_nav_prospekte);
                    mBottomNavProspekte.setOnClickListener(this);
                    mBottomNavCard = this.findViewById(R.id.bottom_nav_card);
                    mBottomNavCard.setOnClickListener(this);

                    mTopNavSearch = this.findViewById(R.id.top_nav_btn_search);
                    mTopNavSearch.setOnClickListener(this);

                    mTopNavSettings = this.findViewById(R.id.top_nav_btn_settings);
                    mTopNavSettings.setOnClickListener(this);
                    mTopNavTitlepage = this.findViewById(R.id.top_nav_btn_titelpage);
                    mTopNavTitlepage.setOnClickListener(this);
                    mTopNavKiosk = this.findViewById(R.id.top_nav_btn_kiosk);
                    mTopNavKiosk.setOnClickListener(this);
                    mTopNavDownloads = this.findViewById(R.id.top_nav_btn_downloads);
                    mTopNavDownloads.setOnClickListener(this);
                    mTopNavFav = this.findViewById(R.id.top_nav_btn_favoriten);
                    mTopNavFav.setOnClickListener(this);
                    mTopNavThemen = this.findViewById(R.id.top_nav_btn_themenagent);
                    mTopNavThemen.setOnClickListener(this);
                    mTopNavLogin = this.findViewById(R.id.top_nav_btn_login);
                    mTopNavLogin.setOnClickListener(this);
                }//not smartphone

            // Container for WebView full-screen custom views, filled by onShowCustomView.
            mFullScreenLayer = (FrameLayout) findViewById(R.id.fullScreenLayer);

            // Restores which main screen was last used, saved by onSaveInstanceState under the
            // same key.
            if (savedInstanceState != null)
            {
                mLastUsedFragment = (LAST_FRAGMENT) savedInstanceState.get("bundle_last_fragment_key");
            }

            // Runs after views are wired so an action in the launch intent can navigate.
            handleIntentExtras(getIntent());

            C1.get().c1ConnectorInit(this);

        } catch(Exception e2)
        {

        }

        // The media browser service class is handed to the audio helper here; onStart, onResume
        // and onStop forward to it too.
        AudioActivityCompat.onCreateAudioActivity(this, savedInstanceState, RHPMediaBrowserService.class);


        // The two callbacks below add and remove the consent view; loading starts right after
        // init.
        CMP.get().init(this, consentUiReadyCallback, consentUiFinishedCallback);
        CMP.get().loadConsentView();

    }

    /**
     * Attaches the consent view when the library reports it ready, but only if it is not already
     * displayed and not attached, since adding a view that has a parent throws
     * IllegalStateException.
     */
    private GDPRConsentLib.OnConsentUIReadyCallback consentUiReadyCallback = view -> {
        
        // The displayed flag is set before attaching, so a second ready callback during this one
        // is ignored.
        if(!CMP.get().isConsentDisplayed() && view.getParent() == null) {
            CMP.get().setConsentDisplayed(true);

            // Zero-size params are created only to have an object, then both dimensions are set to
            // MATCH_PARENT so the view fills its container.
            view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            view.bringToFront();
            view.requestLayout();

            // On tablets an open "bigPopup" dialog may host the view; otherwise it covers the
            // activity's content root.
            ViewGroup specParent = findConsentContainer();
            if(specParent == null)
                specParent = findViewById(android.R.id.content);
            specParent.addView(view);
        }
    };

    /**
     * Returns the cmp_container of the tablet "bigPopup" fragment when that fragment, its view and
     * the container all exist; on smartphones, or when any of these is missing, returns null so
     * callers fall back to the content root.
     */
    private ViewGroup findConsentContainer()
    {
            if(isTablet())
            {
                Fragment f = getSupportFragmentManager().findFragmentByTag("bigPopup");
                if(f != null && f.getView() != null)
                {
                    ViewGroup c = f.getView().findViewById(R.id.cmp_container);
                    if(c != null)
                        return c;
                }
            }


        return null;
    }

    /**
     * Detaches the consent view from the container it was added to and clears the displayed flag,
     * so a later ready callback can show it again; a view with no parent is left alone.
     */
    private GDPRConsentLib.OnConsentUIFinishedCallback consentUiFinishedCallback = view -> {

        // Skips views that were never attached, keeping the displayed flag unchanged.
        if(view.getParent() != null) {
            ViewGroup specParent = findConsentContainer();
            if(specParent == null)
                specParent = findViewById(android.R.id.content);

            specParent.removeView(view);
            CMP.get().setConsentDisplayed(false);
        }
    };

    /**
     * Removes the back stack listener added in onCreate; C1 is shut down before super.
     */
    @Override
    protected void onDestroy()
    {
        C1.get().c1ConnectorOnDestroy();
        getSupportFragmentManager().removeOnBackStackChangedListener(this);

        super.onDestroy();
    }

    /**
     * Resets the settings content and clears the setup flag, so the next drawer state change runs
     * setup again.
     */
    @Override
    public void onDrawerClosed(View arg)
    {
        mBurgerMenuBtn.setActivated(false);

        getSettingsFragment().reset();
        settingsFragmentSetupDone = false;
    }

    /**
     * Makes setup run once per open/close cycle: the first state change, such as the start of a
     * drag, runs it, and closing resets it.
     */
    private boolean settingsFragmentSetupDone = false;
    @Override
    public void onDrawerOpened(View arg)
    {
        mBurgerMenuBtn.setActivated(true);

    }

    @Override
    public void onDrawerSlide(View arg, float arg2)
    {
        // The burger button counts as active once the drawer is more than 10% open. Example:
        // offset 0.05 deactivates it, 0.5 activates it.
        mBurgerMenuBtn.setActivated(arg2 > 0.1f);
    }

    /**
     * Called on every state change; the flag limits setup to the first one after the drawer
     * closed.
     */
    @Override
    public void onDrawerStateChanged(int arg) {
        if(!settingsFragmentSetupDone)
        {
            getSettingsFragment().setup();
            settingsFragmentSetupDone = true;
        }
    }

    /**
     * Removes the custom view, tells the WebView it was hidden through its callback, and clears
     * both fields so a new custom view can start cleanly.
     */
    @Override
    public void onHideCustomView() {
        if (mCurrCustomView != null)
            mFullScreenLayer.removeView(mCurrCustomView);

        if (mCurrCustomViewCallback != null)
            mCurrCustomViewCallback.onCustomViewHidden();

        mCurrCustomView = null;
        mCurrCustomViewCallback = null;
    }

    /**
     * A launch into the running activity goes through the same extra handling as onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        handleIntentExtras(intent);
    }

    /**
     * C1 and the rating manager pause before super; the push service is told the app is inactive
     * afterwards.
     */
    @Override
    protected void onPause() {
        C1.get().c1ConnectorOnPause();
        PopupRatingManager.INSTANCE.onApplicationPause(this);
        super.onPause();

        // While inactive the push service knows the app is not in the foreground; onResume sets it
        // back.
        GCMIntentService.setAppIsActive(false);
    }

    /**
     * Registers for events, ensures a main screen, starts app init, applies the return-to-kiosk
     * flag or the trial check, then updates the login button and resumes C1, rating and audio.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Five events are registered; uiEvent handles each of them and ignores them while not
        // resumed.
        EV.register("evDocAccessUpdated", this);
        EV.register("evAppIdChanged", this);
        EV.register("evTrialAboActivated", this);
        EV.register(EventRequestInAppWebView.EV_NAME, this);
        EV.register("evPushchannelsUpdate", this);

        // This guarantees a main fragment exists, which onBackPressed relies on; it comes before
        // the init, which may show a message above it at once.
        if(getCurrentFragment() == null)
        {
            gotoKioskFragment();
        }

        // When initApp returns true the splash appears; onApplicationInitDone or
        // onConsentDisplayed hide it again.
        if (App.get().initApp(false))
        {
            showSplash();
        }

        GCMIntentService.setAppIsActive(true);
        // Set by onActivityResult after a successful reader return. The flag is cleared first so
        // it applies only once, then any overlay is removed before the kiosk is shown.
        if (mGotoKioskOnResume)
        {
            mGotoKioskOnResume = false;
            hideFullscreenFragment();
            gotoKioskFragment();
        }
        else
            RHPApp.get().trialAboCheck();

        // Refreshes the tablet login button text, since login state may have changed while paused.
        updateTopNavLoginBtnState();


        C1.get().c1ConnectorOnResume();

        PopupRatingManager.INSTANCE.onApplicationResume(this);

        AudioActivityCompat.onResumeAudioActivity(this);
    }//onResume()

    /**
     * Persists the last used screen and drops cached fragment references, so getters after a save
     * build new instances or, for kiosk and settings, find the restored ones by tag.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The enum is Serializable, which lets it go into the bundle and be read back with a cast
        // in onCreate.
        outState.putSerializable("bundle_last_fragment_key", mLastUsedFragment);

        // Clearing the fields does not remove the fragments from the FragmentManager; it only
        // stops the getters from returning these instances.
        mTitlePageFragment = null;
        mKioskFragment = null;
        mDownloadsFragment = null;
        mFavFragment = null;
        mThemenFragment = null;
        mThemenArticlesFragment = null;
        mThemenMonitorNewThemeDialogFragment = null;
        mGlobalSearchFragment = null;
        mNewsTickerFragment = null;
        mSupplementFragment = null;
        mCardFragment = null;
        mLoginFragment = null;
        mSettingsFragment = null;
        mRegionsFragment = null;
        mRegionsDialogFragment = null;
        mAppModeSetupFragment = null;
        mPushSettingsFragment = null;
        mAutoDownloadSettingsFragment = null;
        mTutorialFragment = null;
        mBuyReadFragment = null;
    }

    /**
     * Shows a WebView's full-screen custom view, such as full-screen video, filling the
     * full-screen layer, and keeps the view and callback for onHideCustomView.
     */
    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mFullScreenLayer.addView(view, lp);

        mCurrCustomView = view;
        mCurrCustomViewCallback = callback;

        mFullScreenLayer.setVisibility(View.VISIBLE);
        mFullScreenLayer.postInvalidate();
        mCurrCustomView.setVisibility(View.VISIBLE);
        // A redraw 100 ms later follows the immediate invalidate of the layer.
        mCurrCustomView.postInvalidateDelayed(100);
    }

    @Override
    public boolean webViewShouldOverrideUrlLoadingForNewWindow(
            WebView wView,
            String url) {
        return false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        AudioActivityCompat.onStartAudioActivity(this);
    }

    @Override
    protected void onStop()
    {
        AudioActivityCompat.onStopAudioActivity(this);

        super.onStop();
    }

    public void openDrawerMenu()
    {
        mDrawer.openDrawer(Gravity.LEFT);
    }


    /**
     * Every reader launch goes through openForResult with READER_REQUEST_CODE, so onActivityResult
     * can react when the reader closes; evOpenedReader is posted first.
     */
    @Override
    public boolean openHtml(PdfDocument document, int rawPageIdx, boolean forcePdfRendering) {
        HtmlReader.Opener htmlReader = prepareHtmlOpener(document, rawPageIdx, forcePdfRendering);

        EV.post("evOpenedReader", null);
        return htmlReader.openForResult(this, READER_REQUEST_CODE);
    }

    /**
     * Opens the bookmarked issue at the bookmark's page without forced PDF rendering.
     */
    @Override
    public boolean openHtml(CloudBookmark cloudBookmark) {
        HtmlReader.Opener htmlReader = prepareHtmlOpener(cloudBookmark.getPdfDocument(), cloudBookmark.getRawPageIdx(), false);

        // The bookmark travels to the reader as a JSON string extra.
        htmlReader.getIntent().putExtra("HTML_CLOUD_BOOKMARK_JSON", cloudBookmark.toJSONObject().toString());

        EV.post("evOpenedReader", null);
        return htmlReader.openForResult(this, READER_REQUEST_CODE);
    }

    /**
     * Opens the issue at page 0 and passes the article path so the reader can go straight to that
     * article.
     */
    public boolean openHtmlArticleFromTitlePage(PdfDocument document, String articlePath) {
        HtmlReader.Opener htmlReader = prepareHtmlOpener(document, 0, false);

        htmlReader.getIntent().putExtra("extraArticlePathToOpen", articlePath);

        return htmlReader.openForResult(this, READER_REQUEST_CODE);
    }

    /**
     * Shows an error dialog instead of crashing when no app can open the URL.
     */
    @Override
    public void openUrlInBrowser(String url)
    {
        try {
            super.openUrlInBrowser(url);
        } catch (ActivityNotFoundException e) {
            showMsgOkDialog(0, R.string.application_not_found, R.string.ok, null);
        }
    }

    /**
     * Set in onActivityResult and consumed once in onResume.
     */
    protected boolean mGotoKioskOnResume = false;

    /**
     * Opens the bookmarked page with closeOnNextPage true and showMarks false, and points the
     * media service at the document before the reader starts.
     */
    @Override
    public boolean openPdf(CloudBookmark cloudBookmark) {

        PdfDocument doc = cloudBookmark.getPdfDocument();
        // The result is used without a null check, unlike the other openPdf overload.
        PdfReader.Opener pdfReader = preparePdfOpener(doc, cloudBookmark.getRawPageIdx(), true, false);

        notifyMediaServiceDocument(doc);

        EV.post("evOpenedReader", null);
        return pdfReader.openForResult(this, READER_REQUEST_CODE);
    }

    /**
     * Returns false when no opener could be prepared; in that case no media update or event is
     * sent.
     */
    @Override
    public boolean openPdf(PdfDocument document, int targetPage, boolean closeOnNextPage)
    {
        PdfReader.Opener pdfReader = preparePdfOpener(document, targetPage, closeOnNextPage);
        if (pdfReader == null)
            return false;

        notifyMediaServiceDocument(document);


        EV.post("evOpenedReader", null);
        return pdfReader.openForResult(this, READER_REQUEST_CODE);
    }

    /**
     * Sends an update-document action to the media browser service with the document id and
     * unloadPlayer true; a null document is ignored.
     */
    private void notifyMediaServiceDocument(PdfDocument doc)
    {
        if(doc == null)
            return;

        Intent updateActionIntent = new Intent(this, RHPMediaBrowserService.class);
        updateActionIntent.setAction("de.brimenex.android.p4pmediabrowser.action.UPDATE_DOCUMENT");
        updateActionIntent.putExtra("unloadPlayer", true);
        updateActionIntent.putExtra("documentId", doc.getId());
        startService(updateActionIntent);
    }

    /**
     * Both openReader overloads track the issue open and then delegate to super.
     */
    @Override
    public boolean openReader(CloudBookmark cloudBookmark) {
        PdfDocument doc = cloudBookmark.getPdfDocument();
        trackIssueOpen(doc);
        return super.openReader(cloudBookmark);
    }

    @Override
    public boolean openReader(PdfDocument document, int targetPage, boolean closeOnNextPage) {
        trackIssueOpen(document);
        return super.openReader(document, targetPage, closeOnNextPage);
    }

    /**
     * Adds this app's extras to the reader intent prepared by super: document and group names, the
     * free-issue flag, external browse URL prefixes, page CMS ids and feedback details. Documents
     * for which isBrimenex is true also get the overview enabled with a vertical PDF Weekli URL.
     * The document and its group must be non-null.
     */
    @Override
    public PdfReader.Opener preparePdfOpener(PdfDocument document, int targetPageOrXoffset, boolean closeOnNextPage, boolean showMarks)
    {

        PdfReader.Opener pdfReader = super.preparePdfOpener(document, targetPageOrXoffset, closeOnNextPage, showMarks);
        pdfReader.getIntent().putExtra("extra_pdf_document_name", document.getName());
        pdfReader.getIntent().putExtra("extra_pdf_group_name", document.getGroup().getName());
        pdfReader.getIntent().putExtra("extra_tracking_pdf_group_code", document.getGroup().getFullName());

        boolean isFreeIssue = RHPApp.get().isFreeIssue(document);
        pdfReader.getIntent().putExtra("extra_is_free_issue", isFreeIssue);

        // The prefixes are copied into an ArrayList, which the intent can carry as an extra.
        ArrayList<String> urlPreffixesArr = new ArrayList<>(RHPApp.get().getHtmlExternalBrowseeUrlPreffixes());
        pdfReader.getIntent().putExtra("extraHtmlExternalBrowseeUrlPreffixes", urlPreffixesArr);

        String pagesIdSet =document.getProperty("pages_cms_id");
        pdfReader.getIntent().putExtra("pdfPAgeCmsIdSet",pagesIdSet);

        // Feedback details are optional: a failure leaves the remaining ones out but still returns
        // the opener.
        try
        {
            pdfReader.getIntent().putExtra("extra_feedback_app_name", getResources().getString(R.string.app_name));
            pdfReader.getIntent().putExtra("extra_feedback_hardware_name", C.get.getAndroidHardwareName());
            pdfReader.getIntent().putExtra("extra_feedback_os_version", C.get.getAndroidOsVersion());
            pdfReader.getIntent().putExtra("extra_feedback_app_version", C.get.getAppVersion(getApplicationContext()));
            String feedbackAppIdStr = C.USE_APPID ? getString(R.string.feedbackMailAppIdTemplate, Settings.get().getAppId()) : "";
            pdfReader.getIntent().putExtra("extra_feedback_app_id", feedbackAppIdStr);
            pdfReader.getIntent().putExtra("extra_feedback_device_id", Settings.get().getUDIDForFeedback());
            pdfReader.getIntent().putExtra("extra_feedback_c1_id", C1.get().getTrackingIdForFeedback());
        } catch (Exception e)
        {

        }


        // Only these documents get the overview flag and its source URL; other documents get
        // neither extra.
        if(RHPApp.get().isBrimenex(document))
        {
            pdfReader.getIntent().putExtra("extra_overview_enabled_id", true);
            String pdfOverviewFilteredUrl = WeekliManager.INSTANCE.buildUrl(WeekliManager.WidgetType.PDF, WeekliManager.ScrollDirection.VERTICAL,0,0,0);
            pdfReader.getIntent().putExtra("extra_overview_source_overview_id", pdfOverviewFilteredUrl);
        }


        return pdfReader;
    }

    /**
     * Records the current main screen type so showLastFragment can return to it; with no main
     * fragment the old value stays. Articles count as the Themen screen.
     */
    public void saveLastUsedFragment()
    {
        if(getCurrentFragment() == null)
            return;

        if(getCurrentFragment() instanceof KioskFragment)
            mLastUsedFragment = LAST_FRAGMENT.KIOSK_FRAGMENT;
        else if(getCurrentFragment() instanceof DownloadsFragment)
            mLastUsedFragment = LAST_FRAGMENT.DOWNLOADS_FRAGMENT;
        else if(getCurrentFragment() instanceof FavFragment)
            mLastUsedFragment = LAST_FRAGMENT.FAV_FRAGMENT;
        else if(getCurrentFragment() instanceof ThemenFragment || getCurrentFragment() instanceof ThemenArticlesFragment)
            mLastUsedFragment = LAST_FRAGMENT.THEMEN_FRAGMENT;
        else if(getCurrentFragment() instanceof NewsTickerFragment)
            mLastUsedFragment = LAST_FRAGMENT.NEWS_TICKER_FRAGMENT;
        else if (getCurrentFragment() instanceof SupplementFragment) {

            // The getters create an instance when none is cached, so they never return null: a
            // SupplementFragment that is neither the cached Freizeit nor Sonderthemen instance
            // maps to PROSPEKTE, and the title page fallback in this branch is not reached.
            if(getFreizeitFragment() != null && getFreizeitFragment() == getCurrentFragment())
                mLastUsedFragment = LAST_FRAGMENT.SUPPLEMENT_FRAGMENT_FREIZEIT;
            else if(getSonderthemenFragment() != null && getSonderthemenFragment() == getCurrentFragment())
                mLastUsedFragment = LAST_FRAGMENT.SUPPLEMENT_FRAGMENT_SONDERTHEMEN;
            else if (getSupplementFragment() != null)
                mLastUsedFragment = LAST_FRAGMENT.SUPPLEMENT_FRAGMENT_PROSPEKTE;
            else
                mLastUsedFragment = LAST_FRAGMENT.TITLE_PAGE_FRAGMENT;
        }
        else if(getCurrentFragment() instanceof WeekliFragment)
        {
            if (getWeekliFragment() != null)
                mLastUsedFragment = LAST_FRAGMENT.SUPPLEMENT_FRAGMENT_PROSPEKTE;
            else
                mLastUsedFragment = LAST_FRAGMENT.TITLE_PAGE_FRAGMENT;
        }
        else if (getCurrentFragment() instanceof C1CardFragment)
            mLastUsedFragment = LAST_FRAGMENT.CARD_FRAGMENT;
        else
            mLastUsedFragment = LAST_FRAGMENT.TITLE_PAGE_FRAGMENT;
    }

    /**
     * Defaults to the title page, is restored in onCreate, saved in onSaveInstanceState and read
     * by showLastFragment.
     */
    protected LAST_FRAGMENT mLastUsedFragment = LAST_FRAGMENT.TITLE_PAGE_FRAGMENT;

    /**
     * Makes the nav buttons behave as one exclusive group: every other button is deactivated, then
     * the target is activated. Example: selecting the kiosk button deactivates the other 12. A
     * null target leaves all 13 inactive.
     */
    public void selectNavBtn(View btnView)
    {
        if(mTopNavTitlepage != btnView)
        {
            deactivateHeaderBtn(mTopNavTitlepage);
        }

        if(mTopNavKiosk != btnView)
            deactivateHeaderBtn(mTopNavKiosk);

        if(mTopNavDownloads != btnView)
            deactivateHeaderBtn(mTopNavDownloads);

        if(mTopNavFav != btnView)
            deactivateHeaderBtn(mTopNavFav);

        if(mTopNavThemen != btnView)
            deactivateHeaderBtn(mTopNavThemen);

        if(mTopNavLogin != btnView)
            deactivateHeaderBtn(mTopNavLogin);

        if(mTopNavSearch != btnView)
            deactivateHeaderBtn(mTopNavSearch);

        if(mTopNavSettings != btnView)
            deactivateHeaderBtn(mTopNavSettings);

        if(mBottomNavTicker != btnView)
            deactivateHeaderBtn(mBottomNavTicker);

        if(mBottomNavFreizeit != btnView)
            deactivateHeaderBtn(mBottomNavFreizeit);

        if(mBottomNavSonderthemen != btnView)
            deactivateHeaderBtn(mBottomNavSonderthemen);

        if(mBottomNavProspekte != btnView)
            deactivateHeaderBtn(mBottomNavProspekte);

        if(mBottomNavCard != btnView)
            deactivateHeaderBtn(mBottomNavCard);


        // activateHeaderBtn ignores null, which is what makes a null target deactivate everything.
        activateHeaderBtn(btnView);
    }

    /**
     * Maps a main fragment type to its nav button; fragment types without a branch, such as global
     * search, leave the current highlight unchanged, and any exception is swallowed.
     */
    public void selectNavBtn(RHPFragment fragment)
    {
        try
        {
            if (fragment instanceof KioskFragment)
                selectNavBtn(mTopNavKiosk);
            else if (fragment instanceof TitlePageFragment)
                selectNavBtn(mTopNavTitlepage);
            else if (fragment instanceof DownloadsFragment)
                selectNavBtn(mTopNavDownloads);
            else if (fragment instanceof FavFragment)
                selectNavBtn(mTopNavFav);
            else if (fragment instanceof ThemenFragment)
                selectNavBtn(mTopNavThemen);
            else if (fragment instanceof NewsTickerFragment)
                selectNavBtn(mBottomNavTicker);
            else if (fragment instanceof C1CardFragment)
                selectNavBtn(mBottomNavCard);
            else if (fragment instanceof WeekliFragment)
                selectNavBtn(mBottomNavProspekte);
            else if (fragment instanceof SupplementFragment)
            {
                // Supplement fragments are told apart by their mode: Freizeit, Sonderthemen,
                // otherwise Prospekte.
                if (((SupplementFragment) fragment).isFreizeit())
                    selectNavBtn(mBottomNavFreizeit);
                else if (((SupplementFragment) fragment).isSonderthemen())
                    selectNavBtn(mBottomNavSonderthemen);
                else
                    selectNavBtn(mBottomNavProspekte);
            }
        } catch (Exception e)
        {

        }
    }



    /**
     * The cached instance is configured before being shown, so the boarding mode must be set on
     * every call.
     */
    public void showAppModeSetupFragment(boolean boardingMode)
    {
        AppModeSetupFragment frag = getAppModeSetupFragment();
        frag.setBoardingMode(boardingMode);
        showFullScreenFragment(frag);
    }

    public void showAutoDownloadSettings(boolean boardingMode)
    {
        AutoDownloadSettingsFragment frag = getAutoDownloadSettingsFragment();
        frag.setBoardingMode(boardingMode);
        showFullScreenFragment(frag);
    }

    /**
     * Clearing the cache forces a new fragment each call, so the issue id argument is set on a
     * fragment that is not yet added.
     */
    public void showBuyReadFragment(PdfDocument orgDoc)
    {
        mBuyReadFragment = null;
        BuyReadFragment frag = getBuyReadFragment();
        Bundle args = new Bundle();
        args.putInt("buyArgMainIssueId", orgDoc.getId());
        frag.setArguments(args);
        showFullScreenFragment(frag);
    }

    /**
     * Shows the C1 error with a button that opens a feedback mail carrying the error code; a null
     * exception shows nothing.
     */
    public void showC1ErrorMessage(RHPExternalAboC1.C1ExternalAboException exc)
    {
        if (exc == null)
        {
            return;
        }

        final RHPExternalAboC1.C1ExternalAboException fExc = exc;

        // Uses the platform AlertDialog builder, not the AppCompat one used for the other dialogs
        // in this class.
        android.app.AlertDialog.Builder infoDialogBuilder = new android.app.AlertDialog.Builder(this);
        infoDialogBuilder.setTitle(exc.getErrorTitle());
        infoDialogBuilder.setMessage(exc.getErrorMessage());
        infoDialogBuilder.setPositiveButton(R.string.c1_error_window_send_feedback, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                launchC1FeedbackEmailActivity(fExc.getErrorCode());
            }
        });
        infoDialogBuilder.setNegativeButton(R.string.c1_error_window_close, null);
        android.app.AlertDialog infoDialog = infoDialogBuilder.create();
        infoDialog.show();
    }

    /**
     * Shows a URL, or generated HTML from showInappMessage, in an in-app web view; a null value
     * shows nothing.
     */
    public void showInappWebView(String url)
    {
        if(url == null)
            return;

        InappWebViewDialogFragment iwebDFrag = new InappWebViewDialogFragment();
        Bundle args = new Bundle();
        args.putString("argUrl", url);
        iwebDFrag.setArguments(args);

        // On tablets it is a dialog tagged "bigPopup", the tag findConsentContainer looks for;
        // elsewhere it goes into the full-screen container.
        if(isTablet())
            iwebDFrag.show(getSupportFragmentManager(), "bigPopup");
        else
            showFullScreenFragment(iwebDFrag);
    }

    /**
     * Always uses the full-screen container regardless of device, with the full-screen flag set
     * and web history as requested.
     */
    public void showInappWebViewFullScreen(String url,boolean webHistoryEnabled)
    {
        if(url == null)
            return;

        InappWebViewDialogFragment iwebDFrag = new InappWebViewDialogFragment();
        Bundle args = new Bundle();
        args.putString("argUrl", url);
        args.putBoolean("fullScreen",true);
        args.putBoolean("webHistoryEnabled",webHistoryEnabled);
        iwebDFrag.setArguments(args);

        showFullScreenFragment(iwebDFrag);
    }

    /**
     * Returns to the screen recorded by saveLastUsedFragment or restored from saved state; null or
     * an unlisted value opens the kiosk.
     */
    public void showLastFragment()
    {
        if (mLastUsedFragment == null) {
            gotoKioskFragment();
            return;
        }

        switch (mLastUsedFragment) {
            case TITLE_PAGE_FRAGMENT:
                gotoTitlePageFragment();
                break;
            case KIOSK_FRAGMENT:
                gotoKioskFragment();
                break;
            case DOWNLOADS_FRAGMENT:
                gotoDownloadsFragment();
                break;
            case FAV_FRAGMENT:
                gotoFavFragment();
                break;
            case THEMEN_FRAGMENT:
                gotoThemenFragment();
                break;
            case NEWS_TICKER_FRAGMENT:
                gotoNewsTickerFragment();
                break;
            case SUPPLEMENT_FRAGMENT_FREIZEIT:
                gotoFreizeitSupplementFragment();
                break;
            case SUPPLEMENT_FRAGMENT_SONDERTHEMEN:
                gotoSonderthemenSupplementFragment();
                break;
            case SUPPLEMENT_FRAGMENT_PROSPEKTE:
                gotoProspekteSupplementFragment();
                break;
            case CARD_FRAGMENT:
                gotoCardFragment();
                break;
            default:
                gotoKioskFragment();
                break;
        }
    }

    /**
     * Each call builds a new login fragment. Boarding mode always uses the full-screen container;
     * outside boarding, smartphones use the full-screen container and tablets a "bigPopup" dialog.
     */
    public void showLoginFragment(boolean boardingMode)
    {
        if (boardingMode)
        {
            // Stops a second boarding login from being stacked when one is already in the
            // full-screen container, for example when init completes twice.
            if (getSupportFragmentManager().findFragmentById(R.id.main_full_screen_container) instanceof C1LoginFragment)
                return;

            C1LoginFragment frag = new C1LoginFragment();
            Bundle args = new Bundle();
            args.putBoolean("isBoardingMode", true);
            frag.setArguments(args);

            showFullScreenFragment(frag);
        }
        else if(isSmartphone())
        {
            C1LoginFragment frag = new C1LoginFragment();
            Bundle args = new Bundle();
            args.putBoolean("isBoardingMode", false);
            frag.setArguments(args);
            showFullScreenFragment(frag);
        }
        else
        {
            C1LoginFragment frag = new C1LoginFragment();
            Bundle args = new Bundle();
            args.putBoolean("isBoardingMode", false);
            frag.setArguments(args);
            frag.show(getSupportFragmentManager(), "bigPopup");
        }
    }

    public void showPushSettings(boolean boardingMode)
    {
        PushSettingsFragment pushSettFrag = getPushSettingsFragment();
        pushSettFrag.setBoardingMode(boardingMode);
        showFullScreenFragment(pushSettFrag);
    }

    /**
     * Does nothing if the dialog is already added, since showing an added fragment again throws
     * IllegalStateException; the group and open location are set on the cached instance before it
     * shows.
     */
    public void showRegionsDialogFragment(int regionGroup, String pdfTileClickLocation)
    {
        // The check uses the cached instance, which is rebuilt after onSaveInstanceState clears
        // the field.
        if(getRegionsDialogFragment().isAdded())
            return;


        getRegionsDialogFragment().setCurrentRegionGroup(regionGroup);
        getRegionsDialogFragment().setOpenLocation(pdfTileClickLocation);
        if(isSmartphone())
            showFullScreenFragment(getRegionsDialogFragment());
        else
            getRegionsDialogFragment().show(getSupportFragmentManager(), "bigPopup");

    }

    public void showRegionsFragment(boolean boardingMode)
    {
        RegionsFragment regsFrag = getRegionsFragment();
        regsFrag.setBoardingMode(boardingMode);
        showFullScreenFragment(regsFrag);
    }

    /**
     * Shows the tablet settings dialog unless it is already added; on smartphones the same
     * fragment lives in the drawer.
     */
    public void showSettingsPopup()
    {
        if (!getSettingsFragment().isAdded()) {
            getSettingsFragment().show(getSupportFragmentManager(), "bigPopup");
        }
    }

    public void showThemenMonitorNewThemeDialogFragment()
    {
        if (RHPApp.get().isSmartphone())
        {
            showFullScreenFragment(getThemenMonitorNewThemeDialogFragment());
        } else {
            getThemenMonitorNewThemeDialogFragment().show(getSupportFragmentManager(), "bigPopup");
        }
    }

    public void showTutorialFragment(boolean boardingMode)
    {
        TutorialFragment tFrag = getTutorialFragment();
        tFrag.setBoardingMode(boardingMode);
        showFullScreenFragment(tFrag);
    }

    /**
     * Opens the "ReklamationUrl" page full-screen, setting up login cookies from the active
     * subscription first when one exists; on tablets the settings popup is dismissed. Without a
     * state nothing happens.
     */
    public void showUserAccountSettings()
    {
        AppState state = App.get().getState();
        if (state == null)
        {
            return;
        }

        // Cookies are set only for a logged-in user; otherwise the page opens without them.
        RHPExternalAboC1 abo = RHPApp.get().getActiveExtAbo();
        if (abo != null)
            abo.setupLoginCookies(this);

        // A missing parameter gives null, which showInappWebViewFullScreen ignores.
        String url = state.getMainJSON().getParameter("ReklamationUrl");
        if(isTablet() && getSettingsFragment() != null)
            getSettingsFragment().dismiss();

        showInappWebViewFullScreen(url, true);
    }

    /**
     * Same arguments as showInappWebViewFullScreen but uses the Weekli web view fragment; uiEvent
     * calls it for EventRequestInAppWebView.
     */
    public void showWeekliWidgetWebView(String url,boolean webHistoryEnabled)
    {
        if(url == null)
            return;

        WeekliWebViewFragment iwebDFrag = new WeekliWebViewFragment();
        Bundle args = new Bundle();
        args.putString("argUrl", url);
        args.putBoolean("fullScreen",true);
        args.putBoolean("webHistoryEnabled",webHistoryEnabled);
        iwebDFrag.setArguments(args);

        showFullScreenFragment(iwebDFrag);
    }

    /**
     * Tracks an issue open with release date, group name, issue name and format. Example: a PDF
     * document sends paper_version "pdf", anything else "html". A null document is not tracked.
     */
    public void trackIssueOpen(PdfDocument doc) {
        if(doc == null)
            return;


        String format= doc.isTypePdf() ? "pdf" : "html";
        String docType = doc.getGroup().getName();
        String docName = doc.getName();
        // The full release date is formatted with the shared tracking date format; getGroup must
        // not return null here.
        String releaseDate= GA_CONSTS.SDF.format(doc.getReleaseDateFull());
        HashMap<String, String> data = new HashMap<>();
        data.put("publishDate", releaseDate);
        data.put("paper_edition", docType);
        data.put("paper_name", docName);
        data.put("paper_version", format);

        GA.trackEvent("ausgabe_lesen", data);
    }

    /**
     * Ignores events while not resumed by returning false; otherwise handles the five registered
     * events and returns true for any name, matched or not.
     */
    @Override
    public boolean uiEvent(String evName, Object data)
    {
        // Events that arrive while paused are not replayed later; onResume refreshes the login
        // button itself.
        if(!isResumedAux())
            return false;

        if (evName.equals("evDocAccessUpdated"))
        {
            updateTopNavLoginBtnState();
        }
        else if(evName.equals("evAppIdChanged"))
        {
            CMP.get().loadConsentView();
        }
        else if(evName.equals("evTrialAboActivated"))
        {
            showMsgOkDialog(R.string.trialActivatedPopupTitle,R.string.trialActivatedPopupMsg,0,null);
        }
        else if(EventRequestInAppWebView.EV_NAME.equalsIgnoreCase(evName))
        {
            EventRequestInAppWebView actionEvent = (EventRequestInAppWebView) data;

            showWeekliWidgetWebView(actionEvent.getUrl(), actionEvent.isEnableWebHistory());
        }
        else if("evPushchannelsUpdate".equalsIgnoreCase(evName))
        {
            // The region PDF place option in push settings follows the subscription state of
            // channel "101": subscribed enables it, unsubscribed disables it.
            if(!DirectPushManager.get().getChannel("101").isSubscribed())
            {
                PushSettingsFragment.enableChannelRegionPdfPlace(false);
            }
            else
            {
                PushSettingsFragment.enableChannelRegionPdfPlace(true);
            }

        }

        // Returned for every event name once resumed, including names no branch handles.
        return true;
    }

    /**
     * Tablet-only: the login button reads logout when a subscription is active and login
     * otherwise; any failure is swallowed.
     */
    public void updateTopNavLoginBtnState()
    {

        try
        {
            if(isTablet())
                mTopNavLogin.setText(isUserLoggedIn() ? getString(R.string.extAboLogout) : getString(R.string.extAboLogin));
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Guards only the boarding check in onApplicationInitDone.
     */
    protected final Object mInitLock = new Object();

    /**
     * Each constant has one matching goto call in showLastFragment; the enum is saved as a
     * Serializable in onSaveInstanceState.
     */
    protected enum LAST_FRAGMENT {TITLE_PAGE_FRAGMENT, KIOSK_FRAGMENT, DOWNLOADS_FRAGMENT, FAV_FRAGMENT, THEMEN_FRAGMENT, NEWS_TICKER_FRAGMENT, SUPPLEMENT_FRAGMENT_FREIZEIT, SUPPLEMENT_FRAGMENT_SONDERTHEMEN, SUPPLEMENT_FRAGMENT_PROSPEKTE,CARD_FRAGMENT}
}
