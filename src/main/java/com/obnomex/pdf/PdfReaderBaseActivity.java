/*
 * Base activity for the PDF reader: onCreate reads every reader setting from the launching Intent
 * into fields, and the getters expose them. The startActivity overrides write the same settings
 * back into every Intent this activity launches, so the next reader screen starts with the same
 * document, flags and visible pages. Lifecycle callbacks pass pause and resume to the rating popup
 * manager, pass start and stop to GlobalAppMonitor, and keep a resumed flag. The class also owns a
 * shared blocking progress dialog, a lazily built preview-mode dialog and a self-dismissing toast
 * dialog; onCreate must run before the progress and keyboard helpers, which use objects it
 * creates.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;

import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.compat.P4PPdfReaderBaseActivityBase;
import com.obnomex.p4plib.R;
import com.obnomex.permissions.PermissionHandler;
import com.obnomex.uilib.P4PPopupRatingManager;

import java.io.File;
import java.util.Date;

public class PdfReaderBaseActivity extends P4PPdfReaderBaseActivityBase {

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC CONSTANTS
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String TAG = PdfReaderBaseActivity.class.getSimpleName();

    /**
     * Intent extra keys. Every key read in readPropertiesFromIntent is written back under the same
     * key by writePropertiesToIntent, so a new key has to be added to both methods.
     */
    public static final String EXTRA_PDF_FILE_PATH = "PDF_FILE_PATH";
    public static final String EXTRA_PDF_TITLE = "PDF_TITLE";
    public static final String EXTRA_PDF_GROUP_ID = "PDF_GROUP_ID";
    public static final String EXTRA_PDF_ISSUE_ID = "PDF_ISSUE_ID";
    public static final String EXTRA_COMPANY_ID = "COMPANY_ID";
    public static final String EXTRA_PDF_RELEASE_DATE = "PDF_RELEASE_DATE";
    public static final String EXTRA_BOOKMARKS_PREFFIX = "PDF_BOOKMARKS_PREFFIX";

    public static final String EXTRA_PDF_START_RAW_PAGE_IDX = "PDF_START_RAW_PAGE_IDX";
    public static final String EXTRA_PDF_START_LOGICAL_PAGE_IDX = "PDF_START_LOGICAL_PAGE_IDX";
    public static final String EXTRA_PDF_PREVIEW_MAX_PAGES = "PDF_PREVIEW_MAX_PAGES";

    public static final String EXTRA_PDF_LANDSCAPE_50_ZOOM = "pdfLandscape50zoom";
    public static final String EXTRA_PDF_PORTRAIT_50_ZOOM = "pdfPortrait50zoom";
    public static final String EXTRA_PDF_HAS_MEDIA = "PDF_HAS_MEDIA";
    public static final String EXTRA_PDF_SEND_PAGE_BY_EMAIL = "PDF_SEND_PAGE_BY_EMAIL";

    public static final String EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED = "SERVER_TEXT_SEARCH_ENABLED";
    public static final String EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED = "LOCAL_TEXT_SEARCH_ENABLED";

    public static final String EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY = "PORTRAIT_FIT_WIDTH_ONLY";

    public static final String EXTRA_CURR_VISIBLE_PHYSICAL_PAGES = "PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX";
    public static final String EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX = "PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX";
    public static final String EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO = "PDF_CURR_VISIBLE_LOGICAL_PAGES_NO";

    /**
     * Values of EXTRA_PDF_PREVIEW_MAX_PAGES: -1, the default, means no preview. isPdfPreviewMode
     * is true for any value of 0 or more, so PREVIEW_MODE_ALL_PAGES (0) still counts as preview
     * mode.
     */
    public static final int NOT_IN_PREVIEW_MODE = -1;
    public static final int PREVIEW_MODE_ALL_PAGES = 0;

    public static final int CUSTOM_VIEW_PAGE_ID = -1000;


    /////////////////////////////////////////////////////////////////////////////////////////////////
    // PROTECTED PROPERTIES
    /////////////////////////////////////////////////////////////////////////////////////////////////
    protected int[] mCurrRawPagesIdx;
    /**
     * The three visible-page arrays are copied from and to the Intent as given, and they stay null
     * when the launching Intent lacks them.
     */
    protected int[] mCurrLogicalPagesIdx;
    protected int[] mCurrLogicalPagesNo;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE PROPERTIES
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private String ppdZipUrlTemplate = null;
    /**
     * Both stay null unless the Intent carries them; isPPDMode is true when either URL template is
     * set.
     */
    private String ppdAkamaiZipUrlTemplate = null;
    private boolean secureDownload = false;


    private String pdfFilePath;
    private String pdfTitle;
    private String pdfBookmarksPreffix;
    /**
     * These initial values also serve as fallbacks: readPropertiesFromIntent passes each field's
     * current value as the default to getIntExtra and getBooleanExtra.
     */
    private int pdfStartPageIdx = 0; // 0-based

    private String avCustomTemplatePath;
    /**
     * Resolved on the first call to getArticleViewHtmlTemplateDir and cached after that.
     */
    private File articleViewTemplateDir;

    private int pdfMaxPreviewPages = NOT_IN_PREVIEW_MODE;

    private boolean pdfLandscape50Zoom = false;
    private boolean pdfPortrait50Zoom = true;
    private boolean pdfHasMedia = false;
    private boolean pdfSendPageByEmail = true;
    private boolean serverTextSearchEnabled = true;
    private boolean localTextSearchEnabled = true;
    private boolean portraitFitWidthOnly = false;

    /**
     * pdfFile is the path exactly as passed; pdfDir is that path when it is a directory and its
     * parent otherwise.
     */
    private File pdfFile;
    private File pdfDir;

    /**
     * Created once in onCreate, reused by showBlockingProgress and hideBlockingProgress, and
     * dismissed in onDestroy if still open.
     */
    private ProgressDialog blockingProgressDialog;
    /**
     * Built on the first getPreviewModeDialog call and kept for reuse.
     */
    private AlertDialog previewModeDialog = null;

    /**
     * These stay -1 when the Intent lacks the matching extra.
     */
    private int pdfGroupId = -1;
    private int pdfIssueId = -1;
    private int companyId = -1;
    /**
     * Stays null unless the Intent holds a release time other than Long.MIN_VALUE.
     */
    private java.util.Date pdfReleaseDate = null;

    private InputMethodManager inputMethodManager;

    /**
     * Most recent toast dialog. Its own timer clears this field only if no newer toast has
     * replaced it, and onDestroy dismisses it if it is still showing.
     */
    protected AlertDialog mToastDialog = null;
    /**
     * True between onResume and onPause; read through isResumedAux.
     */
    private boolean resumedAux = false;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC LIFECYCLE METHODS
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read right after superclass setup, so the getters return Intent values from
        // here on; anything that runs inside super.onCreate still sees the field defaults.
        readPropertiesFromIntent();

        // One indeterminate dialog that an outside tap cannot close. The back key can still cancel
        // it, which is why showBlockingProgress accepts a cancel listener.
        blockingProgressDialog = new ProgressDialog(this);
        blockingProgressDialog.setIndeterminate(true);
        blockingProgressDialog.setCanceledOnTouchOutside(false);
        // Kept for hideKeyboard and showKeyboard, so those must not be called before onCreate.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Open dialogs are dismissed so none stays attached to the destroyed activity's window.
        if (mToastDialog != null && mToastDialog.isShowing()) {
            mToastDialog.dismiss();
        }
        if (blockingProgressDialog != null && blockingProgressDialog.isShowing()) {
            blockingProgressDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumedAux = false;

        // get() can return null when no rating manager exists, and then the notification is
        // skipped; onResume does the same check.
        P4PPopupRatingManager rm = P4PPopupRatingManager.get();
        if (rm != null)
            rm.onApplicationPause(this);


    }

    @Override
    protected void onResume() {
        super.onResume();
        resumedAux = true;

        P4PPopupRatingManager rm = P4PPopupRatingManager.get();
        if (rm != null)
            rm.onApplicationResume(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports this activity's start to the app-wide monitor, paired with componentStop in
        // onStop.
        GlobalAppMonitor.componentStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalAppMonitor.componentStop(this);

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // PermissionHandler sees each result first; only results it does not claim reach the
        // framework.
        if (!PermissionHandler.get().processOnRequestPermissionsResult(requestCode, permissions, grantResults))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public String getPPDZipUrlTemplate() {
        return ppdZipUrlTemplate;
    }

    public String getPPDAkamaiZipUrlTemplate() {
        return ppdAkamaiZipUrlTemplate;
    }

    public boolean isSecureDownload() {
        return secureDownload;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // PROTECTED METHODS
    /////////////////////////////////////////////////////////////////////////////////////////////////
    protected boolean supportsCustomAnimations() {
        return true;
    }

    /**
     * Empty hook run when the preview dialog's negative button is pressed; the dialog closes and
     * nothing else happens here.
     */
    protected void onPreviewDialogNoThanksOptionSelected() {

    }

    /**
     * Positive-button hook of the preview dialog; by default it leaves the reader through exit().
     */
    protected void onPreviewDialogBuyOptionSelected() {
        exit();
    }

    /**
     * A subclass that overrides exit changes this path and the buy option's behaviour together.
     */
    protected void exit() {
        finish();
    }

    protected void readPropertiesFromIntent() {

        // When another reader screen launched this one, this Intent already went through
        // writePropertiesToIntent in that screen's startActivity.
        Intent intent = getIntent();

        pdfFilePath = intent.getStringExtra(EXTRA_PDF_FILE_PATH);
        // new File throws NullPointerException when the path extra is absent, so
        // EXTRA_PDF_FILE_PATH is required.
        pdfFile = new File(pdfFilePath);
        // Example: for "/data/x/issue.pdf", pdfDir is "/data/x". For an existing directory
        // "/data/x", it is that directory itself. A path that does not exist is not a directory,
        // so its parent is used.
        if (pdfFile.isDirectory()) {
            pdfDir = pdfFile;
        } else {
            pdfDir = pdfFile.getParentFile();
        }

        // These three keys are string literals, not constants; writePropertiesToIntent uses the
        // same literals and must stay in step.
        ppdZipUrlTemplate = intent.getStringExtra("ppdUrlTemplate");
        ppdAkamaiZipUrlTemplate = intent.getStringExtra("ppdAkamaiUrlTemplate");
        secureDownload = intent.getBooleanExtra("ppdSecureDownload", false);

        pdfTitle = intent.getStringExtra(EXTRA_PDF_TITLE);

        // An empty title replaces null so getPdfTitle never returns null.
        if (pdfTitle == null) {
            pdfTitle = "";
        }

        // A null prefix turns bookmarks off (see isPdfBookmarksFeatureEnabled).
        pdfBookmarksPreffix = intent.getStringExtra(EXTRA_BOOKMARKS_PREFFIX);
        pdfStartPageIdx = intent.getIntExtra(EXTRA_PDF_START_RAW_PAGE_IDX, pdfStartPageIdx);
        pdfMaxPreviewPages = intent.getIntExtra(EXTRA_PDF_PREVIEW_MAX_PAGES, pdfMaxPreviewPages);
        pdfLandscape50Zoom = intent.getBooleanExtra(EXTRA_PDF_LANDSCAPE_50_ZOOM, pdfLandscape50Zoom);
        pdfPortrait50Zoom = intent.getBooleanExtra(EXTRA_PDF_PORTRAIT_50_ZOOM, pdfPortrait50Zoom);
        pdfHasMedia = intent.getBooleanExtra(EXTRA_PDF_HAS_MEDIA, pdfHasMedia);
        pdfSendPageByEmail = intent.getBooleanExtra(EXTRA_PDF_SEND_PAGE_BY_EMAIL, pdfSendPageByEmail);

        serverTextSearchEnabled = intent.getBooleanExtra(EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED, serverTextSearchEnabled);
        localTextSearchEnabled = intent.getBooleanExtra(EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED, localTextSearchEnabled);

        // An explicit extra wins, so a false in the Intent overrides a true resource value; the
        // resource applies only when the key is missing.
        if (intent.hasExtra(EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY)) {
            portraitFitWidthOnly = intent.getBooleanExtra(EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY, false);
        } else {
            portraitFitWidthOnly = getResources().getBoolean(R.bool.pdfPortraitFitPageWidthOnly);
        }

        pdfGroupId = intent.getIntExtra(EXTRA_PDF_GROUP_ID, pdfGroupId);
        pdfIssueId = intent.getIntExtra(EXTRA_PDF_ISSUE_ID, pdfIssueId);
        companyId = intent.getIntExtra(EXTRA_COMPANY_ID, companyId);
        // A long extra cannot be null, so Long.MIN_VALUE marks absence; a stored value equal to it
        // is treated as missing.
        long releaseDateLong = intent.getLongExtra(EXTRA_PDF_RELEASE_DATE, Long.MIN_VALUE);
        if (releaseDateLong != Long.MIN_VALUE) {
            pdfReleaseDate = new java.util.Date(releaseDateLong);
        }

        // Another literal key; it is turned into a directory only when
        // getArticleViewHtmlTemplateDir is first called.
        avCustomTemplatePath = intent.getStringExtra("pdfAVCustomTemplatePath");

        // Any of these three arrays may be null.
        mCurrRawPagesIdx = intent.getIntArrayExtra(PdfReaderBaseActivity.EXTRA_CURR_VISIBLE_PHYSICAL_PAGES);
        mCurrLogicalPagesIdx = intent.getIntArrayExtra(PdfReaderBaseActivity.EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX);
        mCurrLogicalPagesNo = intent.getIntArrayExtra(PdfReaderBaseActivity.EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO);

    }

    /**
     * Mirror of readPropertiesFromIntent, called from both startActivity overrides. Every Intent
     * launched here gets these settings, and any value the caller already put under one of these
     * keys is overwritten.
     */
    protected void writePropertiesToIntent(Intent intent) {

        intent.putExtra(EXTRA_PDF_FILE_PATH, pdfFilePath);
        intent.putExtra(EXTRA_PDF_TITLE, pdfTitle);

        intent.putExtra("ppdUrlTemplate", ppdZipUrlTemplate);
        intent.putExtra("ppdSecureDownload", secureDownload);
        // The second template is written only when set, while ppdUrlTemplate is written even if
        // null; a receiver reads null in both cases.
        if (ppdAkamaiZipUrlTemplate != null) {
            intent.putExtra("ppdAkamaiUrlTemplate", ppdAkamaiZipUrlTemplate);
        }

        intent.putExtra(EXTRA_BOOKMARKS_PREFFIX, pdfBookmarksPreffix);
        // Writes the start index this activity was launched with, replacing any start index the
        // caller put in the Intent.
        intent.putExtra(EXTRA_PDF_START_RAW_PAGE_IDX, pdfStartPageIdx);
        intent.putExtra(EXTRA_PDF_PREVIEW_MAX_PAGES, pdfMaxPreviewPages);
        intent.putExtra(EXTRA_PDF_LANDSCAPE_50_ZOOM, pdfLandscape50Zoom);
        intent.putExtra(EXTRA_PDF_PORTRAIT_50_ZOOM, pdfPortrait50Zoom);
        intent.putExtra(EXTRA_PDF_HAS_MEDIA, pdfHasMedia);
        intent.putExtra(EXTRA_PDF_SEND_PAGE_BY_EMAIL, pdfSendPageByEmail);

        intent.putExtra(EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED, serverTextSearchEnabled);
        intent.putExtra(EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED, localTextSearchEnabled);

        // Always written, so the started screen takes the value resolved here instead of its own
        // resource.
        intent.putExtra(EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY, portraitFitWidthOnly);

        intent.putExtra(EXTRA_PDF_GROUP_ID, pdfGroupId);
        intent.putExtra(EXTRA_PDF_ISSUE_ID, pdfIssueId);
        intent.putExtra(EXTRA_COMPANY_ID, companyId);

        // Left out when null; the reading side then gets Long.MIN_VALUE back and keeps the date
        // null.
        if (pdfReleaseDate != null) {
            intent.putExtra(EXTRA_PDF_RELEASE_DATE, pdfReleaseDate.getTime());
        }

        intent.putExtra("pdfAVCustomTemplatePath", avCustomTemplatePath);

        intent.putExtra(PdfReaderBaseActivity.EXTRA_CURR_VISIBLE_PHYSICAL_PAGES, mCurrRawPagesIdx);
        intent.putExtra(PdfReaderBaseActivity.EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX, mCurrLogicalPagesIdx);
        intent.putExtra(PdfReaderBaseActivity.EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO, mCurrLogicalPagesNo);

    }

    public boolean isResumedAux() {
        return resumedAux;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC PROPERTY SETTERS AND GETTERS
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public File getArticleViewHtmlTemplateDir() {
        // Resolved once and then cached. The custom path from the Intent is used if it exists on
        // disk; otherwise the reader's default template directory is used. Because of the cache, a
        // custom directory that appears later is not picked up.
        if (articleViewTemplateDir == null) {
            if (avCustomTemplatePath == null) {
                articleViewTemplateDir = PdfReader.getArticleViewHtmlTemplateDir();
            } else {
                articleViewTemplateDir = new File(avCustomTemplatePath);
                if (!articleViewTemplateDir.exists()) {
                    articleViewTemplateDir = PdfReader.getArticleViewHtmlTemplateDir();
                }
            }
        }
        return articleViewTemplateDir;
    }

    /**
     * These getters return the stored arrays themselves, which may be null; changing their
     * contents changes what writePropertiesToIntent passes on.
     */
    public int[] getCurrLogicalPageIdx() {
        return mCurrLogicalPagesIdx;
    }

    public int[] getCurrLogicalPageNo() {
        return mCurrLogicalPagesNo;
    }

    public int[] getCurrRawPageIdx() {
        return mCurrRawPagesIdx;
    }

    public int getPdfGroupId() {
        return pdfGroupId;
    }

    public int getPdfIssueId() {
        return pdfIssueId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public Date getPdfReleaseDate() {
        return pdfReleaseDate;
    }

    /**
     * Enabled exactly when the Intent supplied a prefix, even an empty one.
     */
    public boolean isPdfBookmarksFeatureEnabled() {
        return pdfBookmarksPreffix != null;
    }

    public String getPdfFilePath() {
        return pdfFilePath;
    }

    public File getPdfFile() {
        return pdfFile;
    }

    public File getPdfDir() {
        return pdfDir;
    }

    public String getPdfTitle() {
        return pdfTitle;
    }

    public String getPdfBookmarksPreffix() {
        return pdfBookmarksPreffix;
    }

    /**
     * PPD mode is on when either URL template was supplied.
     */
    public boolean isPPDMode() {
        return ppdZipUrlTemplate != null || ppdAkamaiZipUrlTemplate != null;
    }

    /**
     * Examples: -1 gives false, 0 gives true, 5 gives true.
     */
    public boolean isPdfPreviewMode() {
        return pdfMaxPreviewPages >= 0;
    }

    public int getPdfMaxPreviewPages() {
        return pdfMaxPreviewPages;
    }

    public boolean getPdfLandscape50Zoom() {
        return pdfLandscape50Zoom;
    }

    public boolean getPdfPortrait50Zoom() {
        return pdfPortrait50Zoom;
    }

    public boolean getPdfSendPageByEmail() {
        return pdfSendPageByEmail;
    }

    public boolean getPdfHasMedia() {
        return pdfHasMedia;
    }

    public int getPdfStartPageIdx() {
        return pdfStartPageIdx;
    }

    public boolean isServerTextSearchEnabled() {
        return serverTextSearchEnabled;
    }

    public boolean isLocalTextSearchEnabled() {
        return localTextSearchEnabled;
    }

    public boolean getPdfPortraitFitWidthOnly() {
        return portraitFitWidthOnly;
    }

    public AlertDialog getPreviewModeDialog() {
        // Built once; later calls return the same dialog with the same button hooks.
        if (previewModeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.pdfPreviewModePopupTitle);
            builder.setMessage(R.string.pdfPreviewModePopupMsg);
            builder.setNegativeButton(R.string.pdfPreviewModeNoThanksOpt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PdfReaderBaseActivity.this.onPreviewDialogNoThanksOptionSelected();
                }
            });
            builder.setPositiveButton(R.string.pdfPreviewModeBuyOpt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PdfReaderBaseActivity.this.onPreviewDialogBuyOptionSelected();
                }
            });

            previewModeDialog = builder.create();
            // Outside taps do not close it; the user must pick an option or press back.
            previewModeDialog.setCanceledOnTouchOutside(false);
        }

        return previewModeDialog;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // UTILITY METHODS
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public void showBlockingProgress(int stringId) {
        // Does nothing while the dialog is already showing, so a second caller's message and
        // listener are ignored until hideBlockingProgress runs.
        if (blockingProgressDialog != null && !blockingProgressDialog.isShowing()) {
            // A stringId of 0 means no message text.
            blockingProgressDialog.setMessage(stringId == 0 ? null : getText(stringId));
            // Clears any cancel listener left over from the two-argument overload.
            blockingProgressDialog.setOnCancelListener(null);
            blockingProgressDialog.show();
        }
    }

    /**
     * Same as the one-argument form, but listener runs if the user cancels the dialog, for example
     * with the back key.
     */
    public void showBlockingProgress(int stringId, DialogInterface.OnCancelListener listener) {
        if (blockingProgressDialog != null && !blockingProgressDialog.isShowing()) {
            blockingProgressDialog.setOnCancelListener(listener);
            blockingProgressDialog.setMessage(stringId == 0 ? null : getText(stringId));
            blockingProgressDialog.show();
        }
    }

    public void hideBlockingProgress() {
        // Does nothing when the dialog is not showing, so repeated calls have no effect.
        if (blockingProgressDialog != null && blockingProgressDialog.isShowing()) {
            blockingProgressDialog.dismiss();
        }
    }

    /**
     * Resource-id variant: 0 skips the title or message, and an iOk of 0 uses the platform's OK
     * label. The dialog is already shown when it is returned, so callers can keep it to dismiss it
     * later.
     */
    public AlertDialog showMsgOkDialog(int iTitle, int iText, int iOk, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (iTitle != 0) {
            builder.setTitle(iTitle);
        }
        if (iText != 0) {
            builder.setMessage(iText);
        }
        if (iOk == 0) {
            builder.setPositiveButton(android.R.string.ok, listener);
        } else {
            builder.setPositiveButton(iOk, listener);
        }

        AlertDialog dlg = builder.create();
        dlg.show();
        return dlg;
    }

    /**
     * String variant in which null plays the role of 0 above, and okovr replaces the OK label.
     */
    public AlertDialog showMsgOkDialog(String title, String text, String okovr, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (title != null) {
            builder.setTitle(title);
        }
        if (text != null) {
            builder.setMessage(text);
        }
        if (okovr == null) {
            builder.setPositiveButton(android.R.string.ok, listener);
        } else {
            builder.setPositiveButton(okovr, listener);
        }

        AlertDialog dlg = builder.create();
        dlg.show();
        return dlg;
    }


    /**
     * Hides the soft keyboard for the window that holds v.
     */
    public void hideKeyboard(View v) {
        inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
    }

    /**
     * Asks the input method to show the keyboard for v; flag 0 makes no special request.
     */
    public void showKeyboard(View v) {
        inputMethodManager.showSoftInput(v, 0);
    }

    /**
     * Shows a buttonless title and message dialog and dismisses it after durationMs. The wait runs
     * on a new thread started when the dialog appears, and the dismiss is posted back to the UI
     * thread. For example, 2000 closes it about two seconds after it shows.
     */
    public AlertDialog showToastDialog(int titleId, int msgId, final int durationMs) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (titleId != 0)
            builder.setTitle(titleId);
        if (msgId != 0)
            builder.setMessage(msgId);

        // Replaces any earlier toast reference; an older toast still closes on its own timer.
        mToastDialog = builder.create();
        mToastDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(durationMs);
                        } catch (Throwable t) {
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Any Throwable from dismissing is swallowed.
                                    dialog.dismiss();
                                    // The field is cleared only if no newer toast has replaced
                                    // this one.
                                    if (mToastDialog == dialog) mToastDialog = null;
                                } catch (Throwable t) {
                                }
                            }
                        });
                    }
                }.start();
            }
        });
        mToastDialog.show();
        return mToastDialog;
    }

    @Override
    public void startActivity(Intent intent) {
        // Settings are added before launch; see writePropertiesToIntent for the keys it
        // overwrites.
        writePropertiesToIntent(intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        writePropertiesToIntent(intent);
        super.startActivityForResult(intent, requestCode);
    }

}
