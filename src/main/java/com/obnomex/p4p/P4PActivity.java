/*
 * Provides a base activity for the library's screens: it tracks activity lifecycle, shows dialogs
 * and message popups, and launches the PDF and HTML readers for documents stored on the device.
 * onResume pushes each instance onto a static stack, and onStop or onDestroy pops or removes it;
 * each change reports the new top to App.setCurrActivity. onCreate builds the input method
 * manager, the update popup, the loading progress dialog and the storage monitor, so methods that
 * use them must not run before it. The update popup shares state with issueUpdatePopupShow: the
 * show call stores the document and its data in the issueUpdatePending fields and
 * issueUpdateFragment, and the popup's click listener later hands them to the fragment's or the
 * activity's update and open handlers. Opening a document goes from openReader to openPdf or
 * openHtml and then to a prepare method, which picks the directory or file, start page, preview
 * limit and intent extras, and returns null when there is nothing to open.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.obnomex.html.HtmlReader;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.compat.P4PActivityBase;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.HelloMessage;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.PayLib;
import com.obnomex.pdf.PdfReader;
import com.obnomex.permissions.PermissionHandler;
import com.obnomex.uilib.InAppMessageDialogFragment;
import com.obnomex.uilib.P4PPopupRatingManager;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.gui.ProgressDialogProvider;
import com.obnomex.util.gui.UITask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

/**
 * Custom Activity base class of the P4P library. It adds some useful methods to the {@link Activity} class and it should be used instead of the default one.
 */
public class P4PActivity extends P4PActivityBase implements App.AppInitListener, ProgressDialogProvider {

    /**
     * Log tag used by postDelayedOnMainView.
     */
    public static final String TAG = P4PActivity.class.getSimpleName();

    // -------------------------------------------------------------------------------------------------------------
    // InputMethodManager Handling
    private InputMethodManager inputMethodManager;
    /**
     * Created in onCreate and null before it, which is why the show and hide methods return early
     * on null.
     */
    private ProgressDialog loadingProgressDialog;
    /**
     * Built on the first showSaveAppIdDialog call and then reused, so later calls show the same
     * dialog instance again.
     */
    private AlertDialog saveAppIdDialog;

    /**
     * Stores the current P4PActivity stack ordered LIFO
     */
    private static final Stack<P4PActivity> activityStack = new Stack<>();
    /**
     * Whether the activity is currently resumed; set within onResume and unset within onPause.
     */
    private boolean resumed = false;

    public class OnApplicationInitDoneUITask extends UITask {
        protected AppState mState = null;

        public OnApplicationInitDoneUITask(AppState orig) {
        }

        @Override
        protected void doTask() {
        }
    }

    /**
     * Static, so the cached-load notice shows at most once for all activities until something sets
     * it back to true.
     */
    protected static boolean mShouldShowLoadedFromCacheMsg = true;
    /**
     * Extra data for the pending update popup; issueUpdatePopupShow stores it and the popup's
     * click listener passes it on.
     */
    private Object issueUpdatePendingObject;
    /**
     * When non-null, the popup's choice goes to this fragment instead of the activity; it is
     * cleared after the fragment has handled a choice.
     */
    private P4PFragment issueUpdateFragment;
    /**
     * The document the open update popup refers to; the click listener reads it when the user
     * picks an option.
     */
    private PdfDocument issueUpdatePendingDocument;
    /**
     * Created once in onCreate by issueUpdatePopupInit and shown again for each update request.
     */
    private AlertDialog issueUpdatePopupDialog;

    /**
     * Filled on the first size request and reused afterwards, so both getters read the values
     * captured then.
     */
    DisplayMetrics displayMetrics;
    /**
     * Created in onCreate and driven by onStart and onStop.
     */
    protected P4PStorageManager.ActivityStorageMonitor mStorageMonitor;
    /**
     * Set only when the in-app message dialog is shown as a floating dialog;
     * layoutShowNewInappMessages dismisses it before it shows a new one.
     */
    protected InAppMessageDialogFragment mCurrentlyShownInappMessagesDialogFragment = null;

    private void ensureDisplayMetrics() {
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
            // Reads the default display of this activity's window manager, so this needs an
            // attached window.
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }
    }

    public int getScreenWidthPx() {
        ensureDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    public int getScreenHeightPx() {
        ensureDisplayMetrics();
        return displayMetrics.heightPixels;
    }

    /**
     * Hide the soft keyboard
     *
     * @param currentTempoEditText a view of the window the keyboard is shown for
     */
    public void hideKeyboard(View currentTempoEditText) {
        // inputMethodManager is set in onCreate, so this must not be called earlier; the flag
        // value 0 passes no hide options.
        inputMethodManager.hideSoftInputFromWindow(currentTempoEditText.getApplicationWindowToken(), 0);
    }

    /**
     * Picks the recipient in three steps: the entry for the current country code, then the entry
     * for the default country code, then the app default when the address is missing or empty. For
     * example, with no entry for the current country and an empty default entry, the app default
     * is used. Returns false when there is no app state or no app can handle the intent.
     */
    public boolean launchFeedbackEmailActivity(int emailMessageResId, int emailSubjectResId, int emailBodyTemplateResId) {
        if (App.get().getState() == null) return false;
        MainJSON mainJSON = App.get().getState().getMainJSON();
        if (null == mainJSON) return true;

        String feedbackEmail = mainJSON.getFeedbackEmails().get(Settings.get().getCountryCode());
        if (null == feedbackEmail) feedbackEmail = mainJSON.getFeedbackEmails().get(Settings.DEFAULT_COUNTRY_CODE);
        if (null == feedbackEmail || 0 == feedbackEmail.length()) feedbackEmail = App.get().getDefaultFeedbackEmail();

        String message = "";
        // A template id of 0 sends an empty body. Otherwise the template gets six arguments: app
        // version, OS version, hardware name, device id string, the message text and an empty
        // string.
        if (0 != emailBodyTemplateResId) {

            // With C.USE_APPID the fourth argument becomes the device id followed by " / " and the
            // app id; otherwise it is the device id alone.
            String udidAppIdStr = Settings.get().getUDIDForFeedback() + (C.USE_APPID ? new StringBuilder(" / ").append(Settings.get().getAppId()).toString() : "");
            message = String.format(getResources().getText(emailBodyTemplateResId).toString(),
                    App.get().getAppVersionFull(), C.get.getAndroidOsVersion(), C.get.getAndroidHardwareName(), udidAppIdStr, getString(emailMessageResId), "");
        }

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI lets only email apps answer; the recipient travels
        // in EXTRA_EMAIL instead of the URI.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackEmail});
        if (0 != emailSubjectResId) {
            // A subject id of 0 leaves the subject out.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(emailSubjectResId));
        }
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            startActivity(emailIntent);
            return true;
        } catch (ActivityNotFoundException ex) {
            return false;
        }
    }

    /**
     * Same recipient lookup and intent as launchFeedbackEmailActivity. The difference: the fourth
     * template argument is only the device id, and the app id goes in as the sixth argument,
     * formatted with feedbackMailAppIdTemplate.
     */
    protected boolean launchFeedbackEmailActivity2(int emailMessageResId, int emailSubjectResId, int emailBodyTemplateResId) {
        if (App.get().getState() == null) return false;
        MainJSON mainJSON = App.get().getState().getMainJSON();
        if (null == mainJSON) return true;

        String feedbackEmail = mainJSON.getFeedbackEmails().get(Settings.get().getCountryCode());
        if (null == feedbackEmail) feedbackEmail = mainJSON.getFeedbackEmails().get(Settings.DEFAULT_COUNTRY_CODE);
        if (null == feedbackEmail || 0 == feedbackEmail.length()) feedbackEmail = App.get().getDefaultFeedbackEmail();

        String message = "";
        if (0 != emailBodyTemplateResId) {
            String udid = Settings.get().getUDIDForFeedback();
            // the app id line is passed as the last template argument
            if (C.USE_APPID) message = getString(R.string.feedbackMailAppIdTemplate, Settings.get().getAppId());
            // message is read as the sixth argument before it is overwritten, so the app id line
            // ends up inside the body; without C.USE_APPID that argument is still the empty
            // string.
            message = String.format(getResources().getText(emailBodyTemplateResId).toString(),
                    App.get().getAppVersionFull(), C.get.getAndroidOsVersion(), C.get.getAndroidHardwareName(), udid, getString(emailMessageResId), message);
        }

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackEmail});
        if (0 != emailSubjectResId) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(emailSubjectResId));
        }
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            startActivity(emailIntent);
            return true;
        } catch (ActivityNotFoundException ex) {
            return false;
        }
    }

    @Override
    public void onApplicationInitDone(AppState instance) {
        // default implementation does nothing
    }

    /**
     * Both the OK button and cancelling finish the activity and flag the process to exit in
     * onDestroy. Errors while building or showing the dialog are caught here.
     */
    protected void handleINIT_ERROR() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.appLoadingError);
            builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    P4PActivity.this.finishWithProcessShutdownOnDestroy();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    P4PActivity.this.finishWithProcessShutdownOnDestroy();
                }
            });
            builder.create().show();
        } catch (Throwable t) {
        }
    }

    /**
     * Unlike the other init error handlers, this one only finishes the activity and does not end
     * the process.
     */
    protected void handleINIT_ERROR_AMAZON_ENV_MISSING() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.appLoadingErrorNoAmazonEnv);
            builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    P4PActivity.this.finish();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    P4PActivity.this.finish();
                }
            });
            builder.create().show();
        } catch (Throwable t) {
        }
    }

    /**
     * Same flow as handleINIT_ERROR, with the no-network text and a literal "Ok" button label.
     */
    protected void handleINIT_ERROR_NO_NETWORK() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getText(R.string.errorLoadingAppNoNetwork).toString());
            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    P4PActivity.this.finishWithProcessShutdownOnDestroy();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    P4PActivity.this.finishWithProcessShutdownOnDestroy();
                }
            });
            builder.create().show();
        } catch (Throwable t) {
        }
    }

    protected void handleINIT_OK_CACHED() {
        try {
            if (mShouldShowLoadedFromCacheMsg) {
                // Zero arguments mean no title and a default OK button in showMsgOkDialog(int,
                // int, int, listener).
                showMsgOkDialog(0, R.string.appLoadedFromCache, R.string.OK, null);
                // Cleared only after the dialog was shown; if showMsgOkDialog throws, the flag
                // stays set and a later call tries again.
                mShouldShowLoadedFromCacheMsg = false;
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false means the search key opens no search UI in these activities.
        return false;
    }

    /**
     * Set by finishWithProcessShutdownOnDestroy and by launchForcedUpdateDialog; onDestroy then
     * calls System.exit(0), which ends the whole process, including any other activities in it.
     */
    private boolean exitProcessOnDestroy = false;

    public void finishWithProcessShutdownOnDestroy() {
        exitProcessOnDestroy = true;
        finish();
    }

    public ProgressDialog getLoadingProgressDialog() {
        return loadingProgressDialog;
    }

    // -------------------------------------------------------------------------------------------------------------------------
    protected boolean isResumedAux() {
        // True between onResume and onPause.
        return resumed;
    }

    /**
     * Returns true only when the update popup was actually shown. Without network the document
     * opens at once and the result is false. A popup that is already showing makes this call do
     * nothing, and the stored fields keep the first request.
     */
    protected boolean issueUpdatePopupShow(P4PFragment fr, PdfDocument doc, Object optData) {
        // Stored before any branch, so the popup routes its choice to this fragment; null sends it
        // to the activity's own handlers.
        issueUpdateFragment = fr;
        try {
            if (!Settings.hasNetwork()) {
                issueUpdatePopupOnOpen(doc, optData);
                return false;
            }
            ZipDir zp = App.get().getZipDirForDoc(doc);
            // STATUS_READY offers the update popup; any other status deletes the local copy, its cache
            // and bookmarks and downloads the issue again.
            if (zp.getStatus() == ZipDir.STATUS_READY) {
                // Also needs the popup built in onCreate; a null popup skips both showing and
                // storing the pending data.
                if (issueUpdatePopupDialog != null && !issueUpdatePopupDialog.isShowing()) {
                    issueUpdatePendingObject = optData;
                    issueUpdatePendingDocument = doc;
                    issueUpdatePopupDialog.show();
                    return true;
                }
            } else { // reDownload issue
                // Order: the archive entry, the whole cache and the local directory are removed
                // before the download starts, so the new download begins from an empty place.
                App.get().archive().removeDocument(doc);
                App.get().archive().destroyAllCache();
                App.get().getZipDirForDoc(doc).delete();
                if (BookmarksManager.get() != null) BookmarksManager.get().removeBookmarksForDoc(doc.getId());
                App.get().downloadDoc(doc);
            }
        } catch (Throwable t) {
            // Any failure is logged and reported as false.
            Log.e(P4PActivity.class.getSimpleName(), "Error in default showIssueUpdatePopup", t);
        }
        return false;
    }

    protected boolean issueUpdatePopupShow(PdfDocument doc, Object optData) {
        // A null fragment makes the popup's choice go to this activity's handlers.
        return issueUpdatePopupShow(null, doc, optData);
    }

    /**
     * Runs the same delete-and-download sequence as the not-ready branch of issueUpdatePopupShow,
     * and also calls markUpdateDone when the document is a PdfDocumentArchived.
     */
    protected void issueUpdatePopupOnUpdate(PdfDocument doc, Object optData) {
        try {
            App.get().archive().removeDocument(doc);
            App.get().archive().destroyAllCache();
            App.get().getZipDirForDoc(doc).delete();
            if (BookmarksManager.get() != null) BookmarksManager.get().removeBookmarksForDoc(doc.getId());
            App.get().downloadDoc(doc);
            if (doc instanceof PdfDocumentArchived) ((PdfDocumentArchived) doc).markUpdateDone();
        } catch (Throwable t) {
            Log.e(P4PActivity.class.getSimpleName(), "Error in default onIssueUpdatePopupOptUpdate", t);
        }
    }

    protected void issueUpdatePopupOnOpen(PdfDocument doc, Object optData) {
        // Opens at page 0 and not in preview mode; any document that is not a PDF goes to the HTML
        // reader here, while openReader also checks isTypeHtml.
        if (doc.isTypePdf()) openPdf(doc, 0, false);
        else openHtml(doc, 0, false);
    }

    /**
     * Item indices follow the order of the updateIssuePopupOptions array: 0 updates and 1 opens;
     * any other index does nothing.
     */
    protected AlertDialog issueUpdatePopupInit() {
        AlertDialog.Builder menuBuilder = new AlertDialog.Builder(this);
        menuBuilder.setItems(R.array.updateIssuePopupOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Network is checked again at click time because it may have dropped while
                        // the popup was open; without it only a toast appears and the pending
                        // fragment is kept.
                        if (Settings.hasNetwork()) {
                            if (issueUpdateFragment == null) {
                                issueUpdatePopupOnUpdate(issueUpdatePendingDocument, issueUpdatePendingObject);
                            } else {
                                issueUpdateFragment.issueUpdatePopupOnUpdate(issueUpdatePendingDocument, issueUpdatePendingObject);
                                // Cleared after use so a later popup started from the activity
                                // does not reach this fragment.
                                issueUpdateFragment = null;
                            }
                        } else Toast.makeText(getBaseContext(), R.string.networkErrorTryAgain, Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        if (issueUpdateFragment == null) {
                            issueUpdatePopupOnOpen(issueUpdatePendingDocument, issueUpdatePendingObject);
                        } else {
                            issueUpdateFragment.issueUpdatePopupOnOpen(issueUpdatePendingDocument, issueUpdatePendingObject);
                            issueUpdateFragment = null;
                        }
                        break;
                }
            }
        });
        menuBuilder.setTitle(R.string.updateIssuePopupMessage);
        return menuBuilder.create();
    }

    /**
     * Extend this method and return a {@link DialogFragment} based on {@link InAppMessageDialogFragment} if you want to do own stuff with inappmsg.
     *
     * @return new {@link InAppMessageDialogFragment}
     */
    protected InAppMessageDialogFragment createInAppMessageDialogFragment(int dialogLayoutResId) {
        // The default ignores the layout id; the layout reaches the fragment through the
        // "dialogLayoutResId" argument set by the callers.
        return new InAppMessageDialogFragment();
    }

    /**
     * Auxiliary method - on purpose not final
     */
    protected boolean helloMessageDialogShouldBeFullScreen() {
        // True only when the configured hello layout is the fullscreen one.
        return C.HELLO_MESSAGE_DIALOG_LAYOUT == R.layout.hello_message_dialog_fullscreen;
    }

    /**
     * The method allows you to show hello messages with a specific {@code dialogLayoutResID} defined in C.
     * Call only this method if you want to show all new and not new messages.
     *
     * @param src unused, can be null.
     */
    public void layoutShowAllHelloMessages(View src) {
        // A layout id of 0 turns hello messages off. This shows the current normal, update and
        // end-of-life messages whether or not they were seen before, and marks them as shown.
        if (C.HELLO_MESSAGE_DIALOG_LAYOUT == 0) return;

        AppState appState = App.get().getState();
        if (null == appState || !appState.isValid()) return;

        HelloMessage hello = App.get().getState().getMainJSON().getHelloMessageObject();
        if (null != hello) {
            String normMsg = hello.getNormalMessage();
            // Marked as shown as soon as it is read, even when the message is null.
            hello.setNormalMessageShowed();
            String updMsg = hello.getUpdateMessage();
            hello.setUpdateMessageShowed();
            String eolMsg = hello.getEolMessage();
            // The end-of-life text is kept only if some valid subscription item (AboItem or
            // PrintAboItem) has a group id that findEolGroupById resolves; one match is enough,
            // and an exception during the check counts as no match.
            if (null != eolMsg) { // don't display message if subscription concerned is not active anymore
                boolean eolValidAboFound = false;
                try {
                    for (AboModel.Item abo : App.get().abo().getAllValidAbos(Settings.get().getTime()))
                        if ((abo instanceof AboModel.AboItem || abo instanceof AboModel.PrintAboItem) && App.get().getState().getPdfPlaces().findEolGroupById(abo.getGroupId()) != null)
                            eolValidAboFound = true;
                } catch (Throwable ex) {
                }
                if (eolValidAboFound) hello.setEolMessageShowed();
                else eolMsg = null;
            }

            // A dialog is created only if at least one of the three texts is left.
            if (updMsg != null || normMsg != null || eolMsg != null) {
                InAppMessageDialogFragment dialogFragment = createInAppMessageDialogFragment(C.HELLO_MESSAGE_DIALOG_LAYOUT);
                Bundle args = new Bundle();
                args.putInt("dialogLayoutResId", C.HELLO_MESSAGE_DIALOG_LAYOUT);
                args.putString("updateMessageString", updMsg);
                args.putString("helloMessageString", normMsg);
                args.putString("eolMessageString", eolMsg);
                if (helloMessageDialogShouldBeFullScreen())
                    args.putBoolean("shouldDialogBeFullScreen", Boolean.TRUE);
                dialogFragment.setArguments(args);
                dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
                // A non-zero container id places the fragment inside that layout container,
                // replacing whatever is there; otherwise it is shown as a floating dialog.
                if (C.HELLO_MESSAGE_CONTAINER_ID != 0)
                    getSupportFragmentManager().beginTransaction().replace(C.HELLO_MESSAGE_CONTAINER_ID, dialogFragment).commit();
                else dialogFragment.show(getSupportFragmentManager(), "");
            }
        }
    }

    /**
     * Shows every message from the service, not only pending ones; in a container it is added on
     * top of existing fragments, and the floating dialog is not stored in
     * mCurrentlyShownInappMessagesDialogFragment.
     */
    public void layoutShowAllInappMessages(View src) {
        if (C.INAPP_MESSAGE_DIALOG_LAYOUT == 0) return;

        AppState appState = App.get().getState();
        if (null == appState || !appState.isValid()) return;

        // The cast requires the service to return an ArrayList, because putParcelableArrayList
        // accepts only that type.
        ArrayList<InappMessage> pendingMessages = (ArrayList<InappMessage>) InappMsgService.get().getAllMessages();
        if (pendingMessages != null && pendingMessages.size() > 0) {
            InAppMessageDialogFragment dialogFragment = createInAppMessageDialogFragment(C.INAPP_MESSAGE_DIALOG_LAYOUT);
            Bundle args = new Bundle();
            args.putInt("dialogLayoutResId", C.INAPP_MESSAGE_DIALOG_LAYOUT);
            args.putParcelableArrayList("pendingMessages", pendingMessages);
            if (C.INAPP_MESSAGE_DIALOG_LAYOUT == R.layout.in_app_message_dialog_fullscreen)
                args.putBoolean("shouldDialogBeFullScreen", Boolean.TRUE);
            dialogFragment.setArguments(args);
            dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
            if (C.INAPP_MESSAGE_CONTAINER_ID != 0)
                getSupportFragmentManager().beginTransaction().add(C.INAPP_MESSAGE_CONTAINER_ID, dialogFragment).commit();
            else dialogFragment.show(getSupportFragmentManager(), "");
        }
    }

    /**
     * The method allows you to show hello messages with a specific {@code dialogLayoutResID} defined in C.
     * Call only this method if you want to show <b>NEW</b> messages only!
     *
     * @param src unused, can be null.
     */
    public void layoutShowNewHelloMessages(View src) {
        // Each message type is gated by its shouldShow check, so only unseen messages appear. On
        // the app's first start, a first-start message takes the place of the normal message.
        if (C.HELLO_MESSAGE_DIALOG_LAYOUT == 0) return;

        AppState appState = App.get().getState();
        if (null == appState || !appState.isValid()) return;

        HelloMessage hello = appState.getMainJSON().getHelloMessageObject();
        if (null != hello) {

            String normMsg = null;
            if (hello.getFirstStartMessage() != null && App.get().isAppFirstStart()) {
                normMsg = hello.getFirstStartMessage();
                hello.setNormalMessageShowed(); // don't display the same message again at another start
            } else if (hello.shouldShowNormalMessage()) {
                normMsg = hello.getNormalMessage();
                hello.setNormalMessageShowed();
            }

            String eolMsg = null;
            // As in layoutShowAllHelloMessages, the end-of-life text needs a matching valid
            // subscription; it is marked as shown only when one is found.
            if (hello.shouldShowEolMessage()) {
                eolMsg = hello.getEolMessage();
                if (eolMsg != null) {
                    boolean eolValidAboFound = false;
                    try {
                        for (AboModel.Item abo : App.get().abo().getAllValidAbos(Settings.get().getTime()))
                            if ((abo instanceof AboModel.AboItem || abo instanceof AboModel.PrintAboItem) && App.get().getState().getPdfPlaces().findEolGroupById(abo.getGroupId()) != null)
                                eolValidAboFound = true;
                    } catch (Throwable ex) {
                    }
                    if (eolValidAboFound) hello.setEolMessageShowed();
                    else eolMsg = null;
                }
            }

            String updMsg = null;
            if (hello.shouldShowUpdateMessage()) {
                updMsg = hello.getUpdateMessage();
                hello.setUpdateMessageShowed();
            }

            if (updMsg != null || normMsg != null || eolMsg != null) {
                InAppMessageDialogFragment dialogFragment = createInAppMessageDialogFragment(C.HELLO_MESSAGE_DIALOG_LAYOUT);
                Bundle args = new Bundle();
                args.putInt("dialogLayoutResId", C.HELLO_MESSAGE_DIALOG_LAYOUT);
                args.putString("updateMessageString", updMsg);
                args.putString("helloMessageString", normMsg);
                args.putString("eolMessageString", eolMsg);
                if (helloMessageDialogShouldBeFullScreen())
                    args.putBoolean("shouldDialogBeFullScreen", Boolean.TRUE);
                dialogFragment.setArguments(args);
                dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
                // Unlike layoutShowAllHelloMessages, this adds to the container instead of
                // replacing its content.
                if (C.HELLO_MESSAGE_CONTAINER_ID != 0)
                    getSupportFragmentManager().beginTransaction().add(C.HELLO_MESSAGE_CONTAINER_ID, dialogFragment).commit();
                else dialogFragment.show(getSupportFragmentManager(), "");
            }
        }
    }

    /**
     * The previous floating dialog is dismissed before the state check, so it closes even when no
     * new dialog follows.
     */
    public void layoutShowNewInappMessages(View src) {
        if (C.INAPP_MESSAGE_DIALOG_LAYOUT == 0) return;

        if (mCurrentlyShownInappMessagesDialogFragment != null && mCurrentlyShownInappMessagesDialogFragment.isAdded()) {
            mCurrentlyShownInappMessagesDialogFragment.dismiss();
            mCurrentlyShownInappMessagesDialogFragment = null;
        }

        AppState appState = App.get().getState();
        if (null == appState || !appState.isValid()) return;

        ArrayList<InappMessage> pendingMessages = (ArrayList<InappMessage>) InappMsgService.get().getPendingMessages();
        // Removal goes through the iterator because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException. Every message whose type is "COUPON" is
        // dropped here.
        Iterator<InappMessage> it = pendingMessages.iterator();
        while (it.hasNext()) {
            InappMessage msg = it.next();
            if (msg.getType().equals("COUPON"))
                it.remove();
        }
        if (pendingMessages.size() > 0) {
            InAppMessageDialogFragment dialogFragment = createInAppMessageDialogFragment(C.INAPP_MESSAGE_DIALOG_LAYOUT);
            Bundle args = new Bundle();
            args.putInt("dialogLayoutResId", C.INAPP_MESSAGE_DIALOG_LAYOUT);
            args.putParcelableArrayList("pendingMessages", pendingMessages);
            if (C.INAPP_MESSAGE_DIALOG_LAYOUT == R.layout.in_app_message_dialog_fullscreen)
                args.putBoolean("shouldDialogBeFullScreen", Boolean.TRUE);
            dialogFragment.setArguments(args);
            dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
            // Only the floating dialog is remembered for later dismissal; a fragment placed in a
            // container is not tracked.
            if (C.INAPP_MESSAGE_CONTAINER_ID != 0)
                getSupportFragmentManager().beginTransaction().replace(C.INAPP_MESSAGE_CONTAINER_ID, dialogFragment).commit();
            else {
                dialogFragment.show(getSupportFragmentManager(), "");
                mCurrentlyShownInappMessagesDialogFragment = dialogFragment;
            }
        }
    }

    /**
     * True when a normal or update message exists; otherwise an end-of-life message counts only
     * with a matching valid subscription. The shouldShow flags are not checked, so messages
     * already seen still make the button visible. App state and its main JSON must be non-null.
     */
    public boolean getHelloMessageBtnVisibility() {
        HelloMessage hello = App.get().getState().getMainJSON().getHelloMessageObject();
        if (hello != null) {
            boolean goodNewsVisibility = hello.getNormalMessage() != null || hello.getUpdateMessage() != null;
            if (!goodNewsVisibility && hello.getEolMessage() != null) {
                boolean eolValidAboFound = false;
                try {
                    for (AboModel.Item abo : App.get().abo().getAllValidAbos(Settings.get().getTime()))
                        if ((abo instanceof AboModel.AboItem || abo instanceof AboModel.PrintAboItem) && App.get().getState().getPdfPlaces().findEolGroupById(abo.getGroupId()) != null)
                            eolValidAboFound = true;
                } catch (Throwable ex) {
                }
                if (eolValidAboFound) goodNewsVisibility = true;
            }
            return goodNewsVisibility;
        }
        return false;
    }

    public boolean getInappMessageBtnVisibility() {
        // Visible only when the service is enabled and holds at least one message.
        return InappMsgService.isEnabled() && (InappMsgService.get().getAllMessages().size() > 0);
    }

    public void setupHelloMessageBtnVisibility(int btnResID, int hiddenVisibility) {
        setupHelloMessageBtnVisibility(new int[]{btnResID}, hiddenVisibility);
    }

    public void setupHelloMessageBtnVisibility(View src, int btnResID, int hiddenVisibility) {
        setupHelloMessageBtnVisibility(src, new int[]{btnResID}, hiddenVisibility);
    }

    public void setupHelloMessageBtnVisibility(int[] btnResIds, int hiddenVisibility) {
        setupHelloMessageBtnVisibility(null, btnResIds, hiddenVisibility);
    }

    /**
     * Visibility is computed once for all ids. A null src searches this activity's layout,
     * otherwise the search stays inside src. Ids that are not found are skipped, and hidden
     * buttons get the hiddenVisibility value exactly as passed.
     */
    public void setupHelloMessageBtnVisibility(View src, int[] btnResIds, int hiddenVisibility) {
        boolean visibility = getHelloMessageBtnVisibility();
        for (int i = 0; i < btnResIds.length; i++) {
            View btn;
            if (src == null) btn = findViewById(btnResIds[i]);
            else btn = src.findViewById(btnResIds[i]);
            if (btn != null) {
                if (visibility) btn.setVisibility(View.VISIBLE);
                else btn.setVisibility(hiddenVisibility);
            }
        }
    }

    public void setupInappMessageBtnVisibility(int btnResID, int hiddenVisibility) {
        setupInappMessageBtnVisibility(new int[]{btnResID}, hiddenVisibility);
    }

    public void setupInappMessageBtnVisibility(View src, int btnResID, int hiddenVisibility) {
        setupInappMessageBtnVisibility(src, new int[]{btnResID}, hiddenVisibility);
    }

    public void setupInappMessageBtnVisibility(int[] btnResIds, int hiddenVisibility) {
        setupInappMessageBtnVisibility(null, btnResIds, hiddenVisibility);
    }

    /**
     * Same lookup and rules as setupHelloMessageBtnVisibility, driven by
     * getInappMessageBtnVisibility.
     */
    public void setupInappMessageBtnVisibility(View src, int[] btnResIds, int hiddenVisibility) {
        boolean visibility = getInappMessageBtnVisibility();
        for (int i = 0; i < btnResIds.length; i++) {
            View btn;
            if (src == null) btn = findViewById(btnResIds[i]);
            else btn = src.findViewById(btnResIds[i]);
            if (btn != null) {
                if (visibility) btn.setVisibility(View.VISIBLE);
                else btn.setVisibility(hiddenVisibility);
            }
        }
    }

    /**
     * Each call starts a new thread that sleeps for delayMs and then queues the task on the UI
     * thread. If the sleep is interrupted, the task is dropped and never runs.
     */
    public void runOnUIThreadDelayed(UITask uiTask, int delayMs) {
        uiTask.setActivity(this);
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayMs);
                    runOnUiThread(uiTask);
                } catch (Throwable t) {
                }
            }
        });
        th.start();
    }

    /**
     * Can be called from any thread: post queues the task on the UI thread through the decor view,
     * and postInvalidate asks for a redraw after it.
     */
    public void postOnMainView(UITask uiTask) {
        uiTask.setActivity(this);
        View decor = getWindow().getDecorView();
        decor.post(uiTask);
        decor.postInvalidate();
    }

    /**
     * The redraw is requested 10 ms after the task is due; for a 500 ms delay the invalidate comes
     * at 510 ms. The boolean from postDelayed tells whether the task was queued and is only
     * logged.
     */
    public void postDelayedOnMainView(UITask uiTask, int delayMs) {
        uiTask.setActivity(this);
        View decor = getWindow().getDecorView();
        boolean delay = decor.postDelayed(uiTask, delayMs);
        Log.i(TAG, new StringBuilder("postDelayedOnMainView( ").append(uiTask.toString()).append(", ").append(delayMs).append(" ): ").append(delay).toString());
        decor.postInvalidateDelayed(delayMs + 10);
    }

    // -------------------------------------------------------------------------------------------------------------------------
    // Loading dialog
    @Override // Implementation of ProgressDialogProvider method
    public void showBlockingProgressDialog() {
        if (loadingProgressDialog == null) return;
        // The default text is set again on every call because the String overload may have changed
        // it.
        loadingProgressDialog.setMessage(getText(R.string.app_loading));
        loadingProgressDialog.show();
    }

    @Override // Implementation of ProgressDialogProvider method
    public void hideBlockingProgressDialog() {
        if (loadingProgressDialog == null) return;
        if (loadingProgressDialog.isShowing()) loadingProgressDialog.dismiss();
    }

    public void showBlockingProgressDialog(String msg) {
        if (loadingProgressDialog == null) return;
        loadingProgressDialog.setMessage(msg);
        loadingProgressDialog.show();
    }

    // -------------------------------------------------------------------------------------------------------------------
    // Opener / Reader methods

    public HtmlReader.Opener prepareHtmlOpener(PdfDocument doc, int htmlStartPageIdx, boolean previewMode) {
        // Returns null when preview is requested and the group allows 0 preview pages. Preview
        // reads from a separate preview directory; otherwise the document's full directory is
        // used.
        PdfGroup pdfGroup = doc.getGroup();
        if (previewMode && pdfGroup.getProperties().getPagesReview() == 0) return null;

        App app = App.get();
        ZipDir dir = previewMode ? app.getPreviewZipDirForDoc(doc) : app.getZipDirForDoc(doc);
        HtmlReader.Opener opener = HtmlReader.opener(this, dir.getDir());
        opener.setPdfDocument(doc);
        opener.setHtmlBookmarksPreffix(BookmarksManager.genFileNamePreffixForDoc(doc.getGroupId(), doc.getId(), doc.getReleaseDateFull().getTime()));

        // -1 means: start at the last read page
        if (htmlStartPageIdx == -1) {
            // The local and cloud sources are read in turn, so when both are enabled and the cloud
            // returns a page of 0 or more, the cloud page wins. A negative result from either
            // leaves the opener's default start page.
            if (C.USES_LOCAL_LAST_READ_PAGE) {
                int lastReadPageIdx = HtmlReader.get().getLastReadPageIdx(doc.getId(), 0);
                if (lastReadPageIdx >= 0) opener.setHtmlStartPageIdx(lastReadPageIdx);
            }
            if (C.USES_CLOUD_BOOKMARKS) {
                int lastReadPageIdx = CloudBookmarksManager.get().getLastReadRawPageIdx(doc.getId());
                if (lastReadPageIdx >= 0) opener.setHtmlStartPageIdx(lastReadPageIdx);
            }
        } else if (htmlStartPageIdx >= 0) opener.setHtmlStartPageIdx(htmlStartPageIdx);
        if (previewMode) {
            int maxPages = pdfGroup.getProperties().getPagesReview();
            if (maxPages > 0) opener.setHtmlPreviewModeMaxPages(maxPages);
            else opener.setHtmlPreviewModeFullHtml();
        }
        opener.getIntent().putExtra("HTML_GROUP_ID", doc.getGroupId());
        opener.getIntent().putExtra("HTML_RELEASE_DATE", doc.getReleaseDateFull().getTime());
        opener.getIntent().putExtra("HTML_ISSUE_ID", doc.getId());
        boolean secureDownload = App.get().isSecureDownload();
        // Page-by-page extras are added only outside preview and only when the document flag, the
        // group flag and C.USES_PAGE_BY_PAGE_PDF are all true; the extra template is added only
        // when isOnAkamai is true.
        if (!previewMode && doc.getFlagPageByPage() && doc.getGroup().getProperties().getFlagPageByPageDownload() && C.USES_PAGE_BY_PAGE_PDF) {
            opener.getIntent().putExtra("ppdUrlTemplate", doc.getPdfZipPPDUrlTemplate());
            if (doc.isOnAkamai()) opener.getIntent().putExtra("ppdAkamaiUrlTemplate", doc.getPdfAkamaiZipPPDUrlTemplate());
            opener.getIntent().putExtra("ppdSecureDownload", secureDownload);
        }

        return opener;
    }

    /**
     * The index is treated as a logical page index.
     */
    public PdfReader.Opener preparePdfOpener(PdfDocument doc, int logicalPageIdx, boolean previewMode) {
        return preparePdfOpener(doc, logicalPageIdx, false, previewMode);
    }

    /**
     * Starts an AvHtmlTemplateUpdateTask for the parent group (or the group itself) on every call,
     * even when it returns null. Preview with 0 allowed pages returns null, as in
     * prepareHtmlOpener.
     */
    public PdfReader.Opener preparePdfOpener(PdfDocument doc, int pdfStartPageIdx, boolean usesRawPageIdx, boolean previewMode) {
        PdfGroup pdfGroup = doc.getGroup();
        new AvHtmlTemplateUpdateTask(pdfGroup.getParentGroupOrSelf()).start();
        if (previewMode && pdfGroup.getProperties().getPagesReview() == 0) return null;

        App app = App.get();
        ZipDir dir = previewMode ? app.getPreviewZipDirForDoc(doc) : app.getZipDirForDoc(doc);

        boolean secureDownload = App.get().isSecureDownload();
        PdfReader.Opener opener = null;
        // In page-by-page mode a directory opener is used only if the directory contains
        // PagesMap.json; otherwise the general file scan below decides.
        if (!previewMode && doc.getFlagPageByPage() && doc.getGroup().getProperties().getFlagPageByPageDownload() && C.USES_PAGE_BY_PAGE_PDF) {
            File files[] = dir.listFiles();
            boolean isPageByPage = false;
            for (File f : files)
                if (f.getName().equals("PagesMap.json")) isPageByPage = true;
            if (isPageByPage) {
                opener = PdfReader.opener(this, dir.getDir());
                opener.getIntent().putExtra("ppdUrlTemplate", doc.getPdfZipPPDUrlTemplate());
                if (doc.isOnAkamai()) opener.getIntent().putExtra("ppdAkamaiUrlTemplate", doc.getPdfAkamaiZipPPDUrlTemplate());
                opener.getIntent().putExtra("ppdSecureDownload", secureDownload);
            }
        }
        // Scans the directory in listing order and stops at the first "<id>.pdf" file or the first
        // PagesMap.json, whichever comes first. For document id 4711 it looks for "4711.pdf" and
        // opens that single file; PagesMap.json opens the whole directory. If neither is found the
        // result is null.
        if (opener == null) {
            File files[] = dir.listFiles();
            String pdfName = Integer.toString(doc.getId()) + ".pdf";
            for (File f : files) {
                if (f.getName().equals(pdfName)) {
                    opener = PdfReader.opener(this, f);
                    break;
                } else if (f.getName().equals("PagesMap.json")) {
                    opener = PdfReader.opener(this, dir.getDir());
                    opener.getIntent().putExtra("ppdUrlTemplate", doc.getPdfZipPPDUrlTemplate());
                    if (doc.isOnAkamai())
                        opener.getIntent().putExtra("ppdAkamaiUrlTemplate", doc.getPdfAkamaiZipPPDUrlTemplate());
                    opener.getIntent().putExtra("ppdSecureDownload", secureDownload);
                    break;
                }
            }
        }
        if (opener == null) return null;
        opener.setPdfDocument(doc);
        opener.setPdfPortrait50Zoom(doc.getGroup().getProperties().getFlagPdfPortrait50Zoom());
        opener.setPdfLandscape50Zoom(doc.getGroup().getProperties().getFlagPdfLandscape50Zoom());
        opener.setPdfHasMedia(doc.getFlagHasMedia());
        opener.setPdfSendPageByEmail(doc.getGroup().getProperties().getFlagSendPageViaEmail());
        opener.setPdfBookmarksPreffix(BookmarksManager.genFileNamePreffixForDoc(doc.getGroupId(), doc.getId(), doc.getReleaseDateFull().getTime()));
        // -1 means: start at the last read page
        if (pdfStartPageIdx == -1) {
            // As for HTML, a cloud value is read after the local one; the local value sets a
            // logical index while the cloud value sets a raw index.
            if (C.USES_LOCAL_LAST_READ_PAGE) {
                int lastReadPageIdx = PdfReader.get().getLastReadPageIdx(doc.getId(), 0);
                if (lastReadPageIdx >= 0) opener.setPdfStartLogicalPageIdx(lastReadPageIdx);
            }
            if (C.USES_CLOUD_BOOKMARKS) {
                int lastReadRawPageIdx = CloudBookmarksManager.get().getLastReadRawPageIdx(doc.getId());
                if (lastReadRawPageIdx >= 0) opener.setPdfStartRawPageIdx(lastReadRawPageIdx);
            }
        } else if (pdfStartPageIdx >= 0) {
            // Raw indices come from cloud bookmarks through openPdf(CloudBookmark); callers using
            // openPdf or openReader pass logical indices.
            if (usesRawPageIdx) opener.setPdfStartRawPageIdx(pdfStartPageIdx);
            else opener.setPdfStartLogicalPageIdx(pdfStartPageIdx);
        }
        if (previewMode) {
            int maxPages = pdfGroup.getProperties().getPagesReview();
            if (maxPages > 0) opener.setPdfPreviewModeMaxPages(maxPages);
            else opener.setPdfPreviewModeFullPdf();
        }
        // The title is the group name, a space, and the release date in day.month.year format.
        String pdfTitleStr = pdfGroup.getName() + " " + C.SDF_dd_dot_MM_dot_yyyy.format(doc.getReleaseDateFull());
        opener.setPdfTitle(pdfTitleStr);
        opener.getIntent().putExtra("PDF_GROUP_ID", doc.getGroupId());
        opener.getIntent().putExtra("PDF_RELEASE_DATE", doc.getReleaseDateFull().getTime());
        opener.getIntent().putExtra("PDF_ISSUE_ID", doc.getId());
        // A custom article-view template path is passed only when the group has a template URL;
        // the path is built from the parent group id, the same group the template task above uses.
        if (pdfGroup.getAvTemplateUrl() != null) {
            opener.getIntent().putExtra("pdfAVCustomTemplatePath", PdfReader.getArticleViewHtmlTemplateDir(pdfGroup.getParentGroupIdOrSelfId()).getAbsolutePath());
        }

        return opener;
    }

    public boolean openHtml(PdfDocument doc, int htmlStartPageIdx, boolean previewMode) {
        // False when no opener could be prepared; otherwise it returns whatever open() reports.
        HtmlReader.Opener opener = prepareHtmlOpener(doc, htmlStartPageIdx, previewMode);
        if (opener == null) return false;
        return opener.open();
    }

    public boolean openHtml(CloudBookmark cb) {
        // The bookmark's raw page index is used as the HTML start page, and the bookmark itself is
        // passed to the reader as a JSON extra.
        HtmlReader.Opener opener = prepareHtmlOpener(cb.getPdfDocument(), cb.getRawPageIdx(), false);
        opener.getIntent().putExtra("HTML_CLOUD_BOOKMARK_JSON", cb.toJSONObject().toString());
        return opener.open();
    }

    public boolean openPdf(PdfDocument doc, int pdfStartPageIdx, boolean previewMode) {
        PdfReader.Opener opener = preparePdfOpener(doc, pdfStartPageIdx, previewMode);
        if (opener == null) return false;
        return opener.open();
    }

    /**
     * Returns false for a null document or one that is neither PDF nor HTML.
     */
    public boolean openReader(PdfDocument doc, int pageIdx, boolean previewMode) {
        if (doc == null) return false;
        if (doc.isTypePdf()) return openPdf(doc, pageIdx, previewMode);
        else if (doc.isTypeHtml()) return openHtml(doc, pageIdx, previewMode);
        return false;
    }

    public boolean openPdf(CloudBookmark cb) {
        // Passes the bookmark's raw page index with usesRawPageIdx set, outside preview.
        PdfReader.Opener opener = preparePdfOpener(cb.getPdfDocument(), cb.getRawPageIdx(), true, false);
        if (opener == null) return false;
        return opener.open();
    }

    public boolean openReader(CloudBookmark cb) {
        PdfDocument doc = cb.getPdfDocument();
        if (doc == null) return false;
        if (doc.isTypePdf()) return openPdf(cb);
        else if (doc.isTypeHtml()) return openHtml(cb);
        return false;
    }

    /**
     * The latest dialog from showToastDialog; onDestroy dismisses it if it is still showing.
     */
    protected AlertDialog mToastDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Must come before any issueUpdatePopupShow call, which shows this dialog.
        issueUpdatePopupDialog = issueUpdatePopupInit();

        loadingProgressDialog = new ProgressDialog(this);
        loadingProgressDialog.setMessage(getText(R.string.app_loading));
        loadingProgressDialog.setIndeterminate(true);
        loadingProgressDialog.setCanceledOnTouchOutside(false);

        // Needed by onStart and onStop, which call it without a null check.
        mStorageMonitor = P4PStorageManager.createMonitor(this);

        // Handles the launch intent here; onNewIntent handles later intents delivered to the same
        // instance.
        P4PLife.get().processPushOpen(this, getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Moved to the top on every resume, so an activity that is resumed again without an
        // onStop in between still appears only once; onStop pops it and onDestroy removes it.
        activityStack.remove(this);
        // Example: A resumes to give [A], then B resumes on top to give [A,B]; A's onStop sees B
        // on top and pops nothing. Going back, A resumes to give [B,A], B's onStop again pops
        // nothing, and B's onDestroy removes it, leaving [A].
        activityStack.push(this);
        // The most recently resumed activity becomes the current one.
        App.get().setCurrActivity(this);
        if (P4PPopupRatingManager.get() != null) P4PPopupRatingManager.get().onApplicationResume(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        P4PLife.get().processPushOpen(this, intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalAppMonitor.componentStop(this);
        // Pops only when this instance is on top; if another activity resumed first, this one
        // stays in the stack until it resumes again or is destroyed.
        if (activityStack.size() > 0 && activityStack.peek() == this) {
            activityStack.pop();
            App.get().setCurrActivity(activityStack.isEmpty() ? null : activityStack.peek());
        }
        mStorageMonitor.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (P4PPopupRatingManager.get() != null) P4PPopupRatingManager.get().onApplicationPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // remove returns true only if the instance was still stacked; only then is the current
        // activity reassigned to the new top.
        if (activityStack.remove(this))
            App.get().setCurrActivity(activityStack.isEmpty() ? null : activityStack.peek());
        if (mToastDialog != null && mToastDialog.isShowing()) mToastDialog.dismiss();
        // Runs after super.onDestroy and the other cleanup, and ends the whole process.
        if (exitProcessOnDestroy) System.exit(0);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // componentStart here is paired with componentStop in onStop.
        GlobalAppMonitor.componentStart(this);
        mStorageMonitor.onStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // The permission handler gets the first chance; the default handling runs only when it did
        // not consume the result.
        if (!PermissionHandler.get().processOnRequestPermissionsResult(requestCode, permissions, grantResults))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the payment library handles the result, the default handling is skipped.
        if (PayLib.get().handleOnActivityResult(requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null title or message leaves that part out; a null button label uses the platform OK text.
     * A null onOk makes the button only close the dialog.
     */
    public AlertDialog showMsgOkDialog(String title, String msg, String okBtn, DialogInterface.OnClickListener onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (null != title)
            builder.setTitle(title);
        if (null != msg)
            builder.setMessage(msg);
        if (null == okBtn)
            builder.setPositiveButton(android.R.string.ok, onOk);
        else
            builder.setPositiveButton(okBtn, onOk);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public AlertDialog showMsgInsufficientDiskSpaceDialog(String title, String msg, String okBtn, DialogInterface.OnClickListener onOk) {
        // Shows the same dialog as showMsgOkDialog.
        return showMsgOkDialog(title, msg, okBtn, onOk);
    }

    /**
     * Resource ids of 0 play the role of null in the String overload: title and message are left
     * out and the button gets the platform OK text.
     */
    public AlertDialog showMsgOkDialog(int title, int msg, int okBtn, DialogInterface.OnClickListener onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (0 != title)
            builder.setTitle(title);
        if (0 != msg)
            builder.setMessage(msg);
        if (0 == okBtn)
            builder.setPositiveButton(android.R.string.ok, onOk);
        else
            builder.setPositiveButton(okBtn, onOk);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * No ActivityNotFoundException is caught here, so when no app handles the URL it reaches the
     * caller.
     */
    public void openUrlInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * The dialog cannot be cancelled, so only its button closes it. The exit flag is set right
     * after the dialog is shown, whatever the user does, so destroying this activity later ends
     * the process.
     */
    protected void launchForcedUpdateDialog(String title, String msg, final String url) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (null != title)
                builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (null != url && url.length() > 0) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The URL runs in a new task because this activity finishes right after
                        // starting it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(url));
                        P4PActivity.this.startActivity(intent);
                        P4PActivity.this.finish();
                    } else if (null == url || 0 == url.length()) P4PActivity.this.finish();
                }
            });
            builder.setCancelable(false);
            builder.create().show();
        } catch (Throwable t) {
        }
        exitProcessOnDestroy = true;
    }

    /**
     * The dialog has no buttons; a timer thread started when the dialog is shown closes it after
     * durationMsec, so the time counts from display, not from the call. The returned dialog can be
     * dismissed earlier by the caller.
     */
    public AlertDialog showToastDialog(int titleResId, int msgResId, final int durationMsec) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (0 != titleResId) builder.setTitle(titleResId);
        if (0 != msgResId) builder.setMessage(msgResId);
        mToastDialog = builder.create();
        mToastDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The sleep runs off the UI thread; an interruption ends the wait
                            // early and the dialog closes at once.
                            Thread.sleep(durationMsec);
                        } catch (Throwable t) {
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the dialog this timer belongs to is dismissed; a newer
                                // toast dialog stays in mToastDialog.
                                dialog.dismiss();
                                if (mToastDialog == dialog) mToastDialog = null;
                            }
                        });
                    }
                }.start();
            }
        });
        mToastDialog.show();
        return mToastDialog;
    }

    /**
     * Safe to call from any thread because the toast is created inside a task posted to the UI
     * thread.
     */
    public void toastShort(final CharSequence text) {
        postOnMainView(new UITask() {
            @Override
            protected void doTask() {
                Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setUiNightMode(boolean nightModeEnabled) {
        App.get().setUiNightMode(nightModeEnabled);
    }

    /**
     * Throws IllegalStateException when the app does not use an app id. Without force, the call
     * returns once the preference flag records an earlier display.
     */
    public void showSaveAppIdDialog(boolean force) {
        if (!C.USE_APPID) throw new IllegalStateException("App does not use App-ID");
        if (!force && getSharedPreferences(C.DEFAULT_PREFERENCES, Context.MODE_PRIVATE).getBoolean("SaveAppIdDialogShown", false))
            return;

        // A cached dialog is shown again as it is, whether or not force is set.
        if (saveAppIdDialog != null) {
            saveAppIdDialog.show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.saveAppIdPopupTitle);
        builder.setMessage(R.string.saveAppIdPopupMsg);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.Cancel, null);
        builder.setPositiveButton(R.string.saveAppIdPopupSaveBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String subject = P4PActivity.this.getString(R.string.saveAppIdMailSubject);
                String text = P4PActivity.this.getString(R.string.saveAppIdMailBody, Settings.get().getAppId());
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                // The recipient is empty, so the user picks the address in the email app; without
                // an email app a message dialog appears instead.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                try {
                    P4PActivity.this.startActivity(emailIntent);
                } catch (ActivityNotFoundException ex) {
                    P4PActivity.this.showMsgOkDialog(0, R.string.noEmailAppFound, R.string.ok, null);
                }
            }
        });

        saveAppIdDialog = builder.create();
        // Together with setCancelable(false), only the two buttons can close the dialog.
        saveAppIdDialog.setCanceledOnTouchOutside(false);
        saveAppIdDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The flag is written when the dialog appears, so a first display counts even if
                // the user cancels; commit writes it synchronously.
                P4PActivity.this.getSharedPreferences(C.DEFAULT_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("SaveAppIdDialogShown", true).commit();
            }
        });
        saveAppIdDialog.show();
    }
}
