/*
 * Shows one issue either as a purchasable issue with price button, preview and login, or as a
 * directly readable issue, plus a list of supplement documents with download progress for each.
 * onResume calls initDocuments once the app state exists, or else waits for evAppInitDone;
 * initDocuments picks the main document from the ARG_ISSUE_ID argument, binds the preview holder,
 * requests store prices and then calls updateViews. Zip-dir events for the shown documents reach
 * uiEvent and are turned into progress bars and read labels by updateDownloadState, which also
 * opens the reader once a download it saw running has finished. Purchases go out through App with
 * this fragment as listener and return in payLibPurchaseResult or the free-issue callbacks. At
 * most one of issueDocument and freeIssueDocument is set, so updateViews switches to one of the
 * two containers.
 */
package de.brimenex.android;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.FreeIssuePurchaseListener;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.DateUtils;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadListener;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import core.data.places.provider.PdfPlacesProvider;

import de.brimenex.android.c1sdk.C1;
import de.brimenex.android.c1sdk.RHPExternalAboC1;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own listener for clicks, thumbnails, EV events, store item data, store purchases and
 * free-issue purchases; the inner holders handle preview and supplement downloads separately.
 */
public class BuyReadFragment extends RHPFragment implements View.OnClickListener, ThumbListener, EvReceiver, PayLib.PayLibItemDataListener,
        PayLib.PayLibPurchaseListener,FreeIssuePurchaseListener {

    /**
     * The issue to buy or read in the buy layout; null while a free issue is shown or when no
     * same-day issue of the current file type was found. Only initDocuments assigns it.
     */
    private PdfDocument issueDocument;
    /**
     * First store item delivered to payLibItemDataLoaded; a purchase starts only once this,
     * aboProduct and issueDocument are all non-null.
     */
    private SkuItem skuItem;
    /**
     * Single-purchase product of issueDocument, set in initDocuments; its SKUs are what PayLib is
     * asked to price.
     */
    private AboProduct aboProduct;

    /**
     * Created in onViewCreated and bound in initDocuments, so it must exist before onResume runs
     * initDocuments.
     */
    protected PreviewHolder mPreviewHolder;

    private View backButton;
    private ViewGroup buyIssueContainer,buyIssueOverlay, coverContainer;
    private TextView fragmentTitle;
    private TextView issueRegionName;
    private TextView issueDate;
    private ProgressBar issueDownloadProgress;
    private ProgressBar previewDownloadProgress;
    private LinearLayout buyOptionsContainer;
    private TextView readButton,previewButton,loginButton, privacyPolicyButton;

    private ImageView issueCover;
    private TextView issueSizeText;
    private ViewGroup blockingProgress;

    /**
     * Shared by the main and the free issue: armed whenever updateDownloadState sees status 1 or 2
     * and consumed by the next update in the downloaded branch. Example: the read button starts a
     * download, updates report 1 or 2, then the downloaded update opens the reader once and clears
     * the flag.
     */
    private boolean openReaderOnDownload;

    private ViewGroup supplementsContainer;
    private RecyclerView supplementsRecyclerView;
    private SupplementAdapter supplementAdapter;

    private ViewGroup freeIssueContainer;
    ImageView freeIssueCover;
    private TextView freeIssueSizeText;
    private ProgressBar freeIssueDownloadProgress;
    private TextView freeIssueReadButton;
    private PdfDocument freeIssueDocument;

    /**
     * Uses the default locale and gives the full weekday name, a comma, then day.month.year with
     * two-digit day and month.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy");
    /**
     * Kept so thumbAvailable and thumbError can recognise the cover thumb by identity among all
     * thumbs delivered to this listener.
     */
    private Thumb coverThumb;

    /**
     * Guards initDocuments so it runs once per created view; onViewCreated resets it, so a
     * recreated view loads its data again.
     */
    private boolean dataLoaded;
    /**
     * Read with Bundle.getInt, so a missing argument yields 0, and a negative value means no main
     * document at all.
     */
    public static final String ARG_ISSUE_ID = "buyArgMainIssueId";

    /**
     * Attached to the buy button inflated in payLibItemDataLoaded; the tap does nothing until
     * product, store item and issue are all known.
     */
    protected View.OnClickListener mBuyItemOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (aboProduct == null || skuItem == null || issueDocument == null) return;
            App app = App.get();
            app.purchaseWithPayLib(getMainActivity(), BuyReadFragment.this, aboProduct, skuItem, new PurchaseTag(aboProduct, issueDocument, skuItem));

        }
    };

    /**
     * Derives every visibility from the current documents and access state, so it can be called
     * again after any change; onResume, initDocuments and the access-updated event all call it.
     * With both documents null it changes nothing.
     */
    private void updateViews() {
        if (freeIssueDocument != null) {
            buyIssueContainer.setVisibility(View.GONE);
            privacyPolicyButton.setVisibility(View.GONE);
            freeIssueContainer.setVisibility(View.VISIBLE);

            fragmentTitle.setText(getResources().getString(R.string.read_issue));
            issueRegionName.setText(freeIssueDocument.getName());
            issueDate.setText(dateFormat.format(freeIssueDocument.getReleaseDateFull()));
            // The second argument is the PDF update time in milliseconds as text, the same form
            // used for the main cover and the supplements.
            ThumbsManager.get().loadImage(this, freeIssueDocument.getCoverUrl(false),
                    Long.toString(freeIssueDocument.getPdfUpdate().getTime()), freeIssueCover,
                    new BuyReadImageLoadListener(BuyReadFragment.this));

        } else if (issueDocument != null) {
            // The main issue shows its group name, while the free issue above shows its own
            // document name.
            issueRegionName.setText(issueDocument.getGroup().getName());
            issueDate.setText(dateFormat.format(issueDocument.getReleaseDateFull()));
            // Without access the buy layout shows preview, price options and privacy link, and a
            // login button only when no external subscription is active; with access only the read
            // button remains.
            if (!RHPApp.get().abo().hasDocAccess(issueDocument)) {
                buyIssueContainer.setVisibility(View.VISIBLE);
                previewButton.setVisibility(View.VISIBLE);
                freeIssueContainer.setVisibility(View.GONE);
                readButton.setVisibility(View.GONE);
                buyOptionsContainer.setVisibility(View.VISIBLE);
                privacyPolicyButton.setVisibility(View.VISIBLE);
                RHPExternalAboC1 externalAboDB = RHPApp.get().getActiveExtAbo();
                loginButton.setVisibility(externalAboDB == null ? View.VISIBLE : View.GONE);
                fragmentTitle.setText(getResources().getString(R.string.buy_issue));
            } else {
                buyIssueContainer.setVisibility(View.VISIBLE);
                freeIssueContainer.setVisibility(View.GONE);
                previewButton.setVisibility(View.GONE);
                readButton.setVisibility(View.VISIBLE);
                buyOptionsContainer.setVisibility(View.GONE);
                loginButton.setVisibility(View.GONE);
                privacyPolicyButton.setVisibility(View.GONE);
                fragmentTitle.setText(getResources().getString(R.string.read_issue));
            }
            // Load thumbnails
            coverThumb = ThumbsManager.get().getThumb(issueDocument.getCoverUrl(false), Long.toString(issueDocument.getPdfUpdate().getTime()), this);
            // When the thumb has no bitmap yet, the cover is hidden at alpha 0; thumbAvailable
            // later sets the bitmap and fades it back in.
            final Bitmap bitmap = coverThumb.getBitmap();
            applyCoverScale(bitmap);
            if (bitmap == null)
            {
                issueCover.setAlpha(0.0f);
            }
            issueCover.setImageBitmap(bitmap);
        }

        // Runs after the layout switch so progress and read labels match the current zip-dir
        // state; the free issue hides its controls with INVISIBLE, keeping their space, where the
        // main issue uses GONE.
        if(issueDocument != null){
            updateDownloadState(issueDocument, readButton, View.GONE, issueDownloadProgress, View.GONE);
        }

        if(freeIssueDocument != null){
            updateDownloadState(freeIssueDocument, freeIssueReadButton, View.INVISIBLE, freeIssueDownloadProgress, View.INVISIBLE);
        }
    }

    /**
     * Only in HTML app mode: scales uniformly so the bitmap width matches buyCoverWidth, e.g. a
     * 600 px wide bitmap with a 300 px dimension gives scale 0.5 on both axes. In PDF mode, or
     * with a null bitmap, matrix and scale type stay unchanged.
     */
    private void applyCoverScale(final Bitmap bitmap)
    {
        // In HTML mode the cover is scaled to the configured cover width
        if (bitmap != null && RHPApp.get().isSelectedAppModeHtml()) {
            final int bitmapWidth = bitmap.getWidth();
            final float buyCoverWidth = (float) getResources().getDimensionPixelSize(R.dimen.buyCoverWidth);
            final float scale = buyCoverWidth / (float) bitmapWidth;
            final Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            issueCover.setImageMatrix(matrix);
            issueCover.setScaleType(ImageView.ScaleType.MATRIX);
        }
    }

    /**
     * Collects up to four supplements in the fixed order PreRas, Leo, anniversary, Prisma,
     * skipping any returned as null, and hides the whole section when none remain.
     */
    private void updateSupplements(PdfDocument mainDocument) {
        List<PdfDocument> supplements = new ArrayList<>();
        PdfDocument preras = RHPApp.get().getPreRasForDoc(mainDocument);
        if (preras != null) supplements.add(preras);
        PdfDocument leo = RHPApp.get().getLeoForDoc(mainDocument);
        if (leo != null) supplements.add(leo);
        PdfDocument anniversary = RHPApp.get().getAnniversaryForDoc(mainDocument);
        if (anniversary != null) supplements.add(anniversary);
        PdfDocument prisma = RHPApp.get().getPrismaForDoc(mainDocument);
        if (prisma != null) supplements.add(prisma);
        supplementAdapter.setDocuments(supplements);
        supplementsContainer.setVisibility(supplements.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the issue documents needed for purchasing and displays information.
     */
    private void initDocuments() {
        if (!dataLoaded) {
            // Load documents and update views
            PdfPlaces pdfPlaces = PdfPlacesProvider.getPdfPlaces();
            // Documents are looked up in the PdfPlaces provider by this id.
            final int mainIssueDocId = getArguments().getInt(ARG_ISSUE_ID);
            PdfDocument mainIssueDoc = mainIssueDocId >= 0 ? pdfPlaces.findDocumentById(mainIssueDocId) : null;
            // Three cases: a document passing isSonderthemen, isProspekte or the access check
            // becomes the free issue; one passing isBrimenex becomes the buy issue directly; any
            // other is replaced by a same-day issue of the matching file type.
            if(RHPApp.get().isSonderthemen(mainIssueDoc) || RHPApp.get().isProspekte(mainIssueDoc) || App.get().abo().hasDocAccess(mainIssueDoc)) {
                this.freeIssueDocument = mainIssueDoc;
                freeIssueSizeText.setText(getString(R.string.buyReadSizeTextFormat, TextUtils.formatSizeToMB(mainIssueDoc.getPdfSize())));
                issueDocument = null;
                // Only this branch hides the supplements; the other two fill them from the chosen
                // issue.
                EV.register(this.freeIssueDocument.getEvQueueZipDirEvent(), this);
                supplementsContainer.setVisibility(View.GONE);
            }else if(RHPApp.get().isBrimenex(mainIssueDoc)) {
                this.issueDocument = mainIssueDoc;
                issueSizeText.setText(getString(R.string.buyReadSizeTextFormat, TextUtils.formatSizeToMB(mainIssueDoc.getPdfSize())));
                freeIssueDocument = null;
                EV.register(this.issueDocument.getEvQueueZipDirEvent(), this);
                updateSupplements(issueDocument);
            } else {
                freeIssueDocument = null;
                List<PdfDocument> issueDocs = RHPApp.get().getTmpRegion().getDocuments();
                if (RHPApp.get().getSundayGroup() != null) issueDocs.addAll(RHPApp.get().getSundayGroup().getDocuments());
                // The file type must equal "html" in HTML app mode and "pdf" otherwise, so each
                // mode picks a different document for the same day.
                String pdfIssueId = RHPApp.get().isSelectedAppModeHtml() ? "html" : "pdf";
                // Takes the first match in list order, region documents before Sunday-group ones;
                // without a match issueDocument keeps its previous value.
                for (int i = 0; i < issueDocs.size(); i++) {
                    PdfDocument doc = issueDocs.get(i);
                    if (!doc.getFiletype().equals(pdfIssueId))
                        continue;
                    if (mainIssueDoc != null && DateUtils.isSameDay(doc.getReleaseDateFull(), mainIssueDoc.getReleaseDateFull())) {
                        issueDocument = doc;
                        break;
                    }
                }
                // Event registration and size text happen only for a match, while
                // updateSupplements runs with whatever issueDocument holds.
                if (issueDocument != null) {
                    EV.register(issueDocument.getEvQueueZipDirEvent(), this);
                    issueSizeText.setText(getString(R.string.buyReadSizeTextFormat, TextUtils.formatSizeToMB(issueDocument.getPdfSize())));
                }
                updateSupplements(issueDocument);
            }

            // HTML mode replaces the overlay with a gray border, padding the cover container by
            // htmlCoverEdgeWidth on all four sides; on tablets the cover's layout-params height is
            // halved, e.g. 400 becomes 200.
            if (RHPApp.get().isSelectedAppModeHtml()) {
                if (buyIssueOverlay != null) {
                    buyIssueOverlay.setVisibility(View.GONE);
                }
                if (coverContainer != null) {
                    final int width = getResources().getDimensionPixelSize(R.dimen.htmlCoverEdgeWidth);
                    coverContainer.setBackgroundColor(getResources().getColor(R.color.separator_gray));
                    coverContainer.setPadding(width, width, width, width);
                    if (isTablet()) {
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) coverContainer.getLayoutParams();
                        FrameLayout.LayoutParams coverLp = (FrameLayout.LayoutParams) issueCover.getLayoutParams();
                        coverLp.height = coverLp.height/2;

                    }
                }
            }

            // aboProduct is assigned even when null, which keeps purchases disabled; only a
            // non-null product triggers the price request answered in payLibItemDataLoaded.
            if (this.issueDocument != null) {
                AboProduct productForDoc = this.issueDocument.getSinglePurchaseProductAvailablePerDoc();
                aboProduct = productForDoc;
                if (productForDoc != null) {
                    PayLib payLib = PayLib.get();
                    payLib.loadItemData(this, AboProduct.getSkus(productForDoc), Settings.get().getLocaleForCountryCode());
                }
            }
            // Bound even when issueDocument is null; bindDocument then hides the preview button.
            mPreviewHolder.bindDocument(this.issueDocument);
            // Dismiss progress and show content
            blockingProgress.setVisibility(View.GONE);
            // Update views
            updateViews();

            // Set only after the progress is hidden and the views are updated.
            dataLoaded = true;

        }
    }

    /**
     * Maps a document's zip-dir status onto a read button and a progress bar; the two visibility
     * arguments let the main and free issue use GONE or INVISIBLE. Called on each zip-dir event
     * and right after a download starts, and the read label is reset first and replaced only in
     * the downloaded branch.
     */
    private void updateDownloadState(PdfDocument ownerDoc, TextView readButton, int readButtonVisibilityWhenDownloading,ProgressBar downloadProgressBar, int downloadProgressBarVisibilityWhenDownloaded) {
        // Register for download events
        EV.register(ownerDoc.getEvQueueZipDirEvent(), this);

        // Check download state
        ZipDir zipDir = App.get().getZipDirForDoc(ownerDoc);
        readButton.setText(R.string.read);
        // With no progress bar the label is reset but the status is not read and the flag stays as
        // it is.
        if (downloadProgressBar == null) {
            return;
        }
        // Status 1 and 2 take the same path and both arm openReaderOnDownload. The next update
        // that reports STATUS_READY then opens the reader once, and the flag is cleared again.
        switch (zipDir.getStatus()) {
            // Statuses outside 0 to 3 match no case and leave bar and button as they were.
            case 1:
            case 2:
                // Download running
                ZipDownload zipDownload = zipDir.getDownloadTask();
                // Status 1 or 2 without a download task shows an empty bar, 0 of 1000.
                if (zipDownload == null) {
                    // Show gray bar when no download is running
                    downloadProgressBar.setMax(1000);
                    downloadProgressBar.setProgress(0);
                } else {
                    // Show download state
                    downloadProgressBar.setMax(zipDownload.getProgressMax());
                    downloadProgressBar.setProgress(zipDownload.getProgress());
                }
                downloadProgressBar.setVisibility(View.VISIBLE);
                readButton.setVisibility(readButtonVisibilityWhenDownloading);
                downloadProgressBar.invalidate();
                openReaderOnDownload = true;
                break;
            // Status 0 hides the bar with the caller's visibility and leaves the read button
            // untouched.
            case 0:
                // Not downloaded
                downloadProgressBar.setVisibility(downloadProgressBarVisibilityWhenDownloaded);
                break;
            case 3:
                // Downloaded
                if (openReaderOnDownload) {
                    // Opens page 0; false is passed by every non-preview openReader call in this
                    // class, while PreviewHolder passes true.
                    getMainActivity().openReader(ownerDoc, 0, false);
                    openReaderOnDownload = false;
                }
                downloadProgressBar.setVisibility(downloadProgressBarVisibilityWhenDownloaded);
                readButton.setVisibility(View.VISIBLE);
                readButton.setText(R.string.buy_read_downloaded_issue);
                break;

        }
    }

    /**
     * Sends google analytics event of type "purchase".
     *
     * @param pt - tag from in-app purchase
     */
    private void trackPurchase(final PurchaseTag pt) {
        // Returns early without a tag; otherwise reports the document group name, the P4P product
        // id and a category. Example: a type whose text is "single_purchase" in any case is sent
        // as "SINGLE", any other type as its toString text.
        if (pt == null) return;
        final String publicationName = pt.getDoc().getGroup().getName();
        final String productId = pt.getPayloadP4PProductId();
        final String productType = pt.getProduct().getType().toString();
        final HashMap<String, String> params = new HashMap<>();
        params.put("item_name", publicationName);
        params.put("item_id", productId);
        // when product type is single purchase, change item_category to "SINGLE"
        params.put("item_category", "SINGLE_PURCHASE".equalsIgnoreCase(productType) ? "SINGLE" : productType);
        GA.trackEvent("purchase", params);
    }

    /**
     * Dispatches by comparing the clicked view with the stored fields by identity; readButton and
     * issueCover share the read-or-download logic.
     */
    @Override
    public void onClick(View v) {
        if (v == backButton) {
            getMainActivity().onBackPressed();
        } else if (v == privacyPolicyButton) {
            getMainActivity().showInappWebView("PrivacyUrl");
        } else if (v == readButton) {
            // Simple download handling
            ZipDir zipDir = App.get().getZipDirForDoc(issueDocument);
            // A downloaded archive copy marked updated leads to the update popup only when a
            // network is available; offline the existing copy opens directly.
            if (zipDir.getStatus() == ZipDir.STATUS_READY) {
                PdfDocumentArchived archivedDoc = App.get().archive().getArchivedDoc(issueDocument);
                if (archivedDoc != null && archivedDoc.isUpdated() && Settings.hasNetwork()) {
                    issueUpdatePopupShow(archivedDoc, zipDir);
                } else {
                    getMainActivity().openReader(issueDocument, 0, false);
                }
            } else {
                // Only when downloadDoc returns true is updateDownloadState called at once,
                // showing progress and arming openReaderOnDownload before any zip-dir event
                // arrives.
                boolean downloading = App.get().downloadDoc(issueDocument);
                if (downloading) {
                    updateDownloadState(issueDocument, readButton, View.GONE,issueDownloadProgress, View.GONE);
                }
            }
        } else if (v == issueCover) {
            // The cover is clickable in both layouts, so access decides between reading and
            // buying; without access and before prices are loaded the tap does nothing.
            if (App.get().abo().hasDocAccess(issueDocument)) {
                // Simple download handling
                ZipDir zipDir = App.get().getZipDirForDoc(issueDocument);
                if (zipDir.getStatus() == ZipDir.STATUS_READY) {
                    PdfDocumentArchived archivedDoc = App.get().archive().getArchivedDoc(issueDocument);
                    if (archivedDoc != null && archivedDoc.isUpdated() && Settings.hasNetwork()) {
                        issueUpdatePopupShow(archivedDoc, zipDir);
                    } else {
                        getMainActivity().openReader(issueDocument, 0, false);
                    }
                } else {
                    boolean downloading = App.get().downloadDoc(issueDocument);
                    if (downloading) {
                        updateDownloadState(issueDocument, readButton, View.GONE, issueDownloadProgress, View.GONE);
                    }
                }
            } else if (aboProduct != null && skuItem != null && issueDocument != null) {
                App.get().purchaseWithPayLib(getMainActivity(), this, aboProduct, skuItem, new PurchaseTag(aboProduct, issueDocument, skuItem));
            }
        } else if (v == freeIssueReadButton || v == freeIssueCover) {
            // The free issue is read when owned or when it has no free-issue product; otherwise it
            // goes through purchaseFreeIssue, whose outcome arrives in the two free-issue
            // callbacks.
            if(App.get().abo().hasDocAccess(freeIssueDocument) || !freeIssueDocument.hasFreeIssueProduct()) {
                // Simple download handling
                ZipDir zipDir = App.get().getZipDirForDoc(freeIssueDocument);
                if (zipDir.getStatus() == ZipDir.STATUS_READY) {
                    PdfDocumentArchived archivedDoc = App.get().archive().getArchivedDoc(freeIssueDocument);
                    if (archivedDoc != null && archivedDoc.isUpdated() && Settings.hasNetwork()) {
                        issueUpdatePopupShow(archivedDoc, zipDir);
                    } else {
                        getMainActivity().openReader(freeIssueDocument, 0, false);
                    }
                } else {
                    // The return value is not checked here; progress appears only once zip-dir
                    // events reach uiEvent.
                    App.get().downloadDoc(freeIssueDocument);
                }
            }else {
                App.get().purchaseFreeIssue(freeIssueDocument, null, true, this);
            }
        } else if (v == loginButton) {
            getMainActivity().showLoginFragment(false);
        }
    }

    /**
     * Only inflates and looks up views; listeners and adapters are set in onViewCreated and
     * content in initDocuments.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.buyread_fragment, container, false);

        backButton = view.findViewById(R.id.back_button);
        fragmentTitle = view.findViewById(R.id.buy_fragment_title);
        issueRegionName = view.findViewById(R.id.issue_region_name);
        issueDate = view.findViewById(R.id.issue_date);

        buyIssueContainer = view.findViewById(R.id.buy_issue_container);
        buyIssueOverlay = view.findViewById(R.id.buy_issue_overlay);
        coverContainer = view.findViewById(R.id.buy_issue_cover_container);
        issueCover = view.findViewById(R.id.buy_issue_cover);
        issueSizeText = view.findViewById(R.id.buy_issue_size);
        issueDownloadProgress = view.findViewById(R.id.buy_issue_download_progress);
        previewDownloadProgress = view.findViewById(R.id.buy_issue_preview_download_progress);
        buyOptionsContainer = view.findViewById(R.id.buy_options_container);
        readButton = view.findViewById(R.id.buy_issue_read_button);
        previewButton = view.findViewById(R.id.buy_issue_preview_button);
        loginButton = view.findViewById(R.id.login_button);

        supplementsContainer = view.findViewById(R.id.supplements_container);
        supplementsRecyclerView = view.findViewById(R.id.supplements_recycler_view);

        freeIssueContainer = view.findViewById(R.id.free_issue_container);
        freeIssueCover = view.findViewById(R.id.free_issue_cover);
        freeIssueSizeText = view.findViewById(R.id.free_issue_size);
        freeIssueDownloadProgress = view.findViewById(R.id.free_issue_download_progress);
        freeIssueReadButton = view.findViewById(R.id.free_issue_read_button);

        privacyPolicyButton = view.findViewById(R.id.privacy_policy_button);

        blockingProgress = view.findViewById(R.id.blocking_progress);

        return view;
    }

    @Override
    public void onFreeIssuePurchaseFailed(PdfDocument doc, Object tag, boolean cancelled) {
        // Every failure, cancelled or not, is reported through noNetwork.
        getMainActivity().noNetwork();
    }

    @Override
    public void onFreeIssuePurchaseSuccess(PdfDocument doc, Object tag) {
        // Only PurchaseTag tags are tracked; any other tag, or null, is ignored.
        if(tag != null && tag instanceof PurchaseTag){
            trackPurchase((PurchaseTag) tag);
        }
    }

    /**
     * evDocAccessUpdated is registered on every resume, so access changes refresh the layout
     * through uiEvent. Without app state the blocking progress stays until evAppInitDone reaches
     * uiEvent and calls initDocuments.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Register for global events
        EV.register("evDocAccessUpdated", this);
        if (App.get().getState() != null) {
            // App already loaded, update the views
            initDocuments();
        } else {
            // Register for app init done and show blocking progress
            EV.register("evAppInitDone", this);
            blockingProgress.setVisibility(View.VISIBLE);
        }
        // Update the views
        updateViews();

        // The same screen name is passed to GA and C1.
        GA.trackScreen("NA_Kaufen", getActivity());
        C1.get().trackEvent("NA_Kaufen", C1.C1DocType.Default, null);
    }

    /**
     * Each stop resets freeIssueCover to the fixed freeIssueCoverWidth by freeIssueCoverHeight
     * size.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (freeIssueCover != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.freeIssueCoverWidth),
                    getResources().getDimensionPixelSize(R.dimen.freeIssueCoverHeight));
            freeIssueCover.setLayoutParams(lp);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Empties the container so the buy button inflated in payLibItemDataLoaded is its only
        // child.
        buyOptionsContainer.removeAllViews();
        backButton.setOnClickListener(this);
        privacyPolicyButton.setOnClickListener(this);
        readButton.setOnClickListener(this);
        freeIssueReadButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        issueCover.setOnClickListener(this);
        freeIssueCover.setOnClickListener(this);

        // Supplements are laid out horizontally on smartphones and when not in portrait
        final int orientation = isSmartphone() || !isPortrait() ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL;
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), orientation, false);
        supplementsRecyclerView.setLayoutManager(layoutManager);
        // The adapter keeps this fragment so its holders can format strings, open the reader and
        // show the update popup.
        supplementAdapter = new SupplementAdapter(this);
        supplementsRecyclerView.setAdapter(supplementAdapter);

        // Must exist before onResume, since initDocuments binds it.
        mPreviewHolder = new PreviewHolder(previewButton, previewDownloadProgress);

        // Some init stuff is done inside onResume()
        dataLoaded = false;
    }

    /**
     * Only the first returned item is used; a null or empty list leaves skuItem null, so purchase
     * clicks stay inert. skuItem is assigned on the calling thread and the view work goes through
     * runOnUiThread.
     */
    @Override
    public void payLibItemDataLoaded(List<SkuItem> items) {
        if (items != null && items.size() > 0) {
            skuItem = items.get(0);
            runOnUiThread(() -> {
                try {
                    // Inflating with attachToRoot true adds a buy_item to buyOptionsContainer and
                    // returns the container itself, so findViewById searches the whole container.
                    View root = LayoutInflater.from(buyOptionsContainer.getContext()).inflate(R.layout.buy_item, buyOptionsContainer, true);
                    TextView buyItemBtn = root.findViewById(R.id.buyItemBtn);
                    buyItemBtn.setOnClickListener(mBuyItemOnClick);
                    // The button text is buy_single_purchase_price filled with the store's price
                    // text.
                    String description = getString(R.string.buy_single_purchase_price, skuItem.getPrice());
                    buyItemBtn.setText(description);
                } catch (Throwable th) {
                    // Ignored
                }
            });
        }
    }

    /**
     * Failed or cancelled results are ignored. On success the tag is cast to PurchaseTag, so any
     * other tag type throws; then access is finalized, evPayLibPurchaseSuccess is posted, the
     * access change is fired and the purchase tracked, in that order.
     */
    @Override
    public void payLibPurchaseResult(String productId, SkuItem sku, boolean success, Object tag) {
        if (success) {
            final PurchaseTag pt = (PurchaseTag) tag;
            // Give doc access and finalize
            App app = App.get();
            app.finalizePurchaseSuccess(pt, sku.getTransactionId(), true);
            // Finalize local stuff
            EV.post("evPayLibPurchaseSuccess", null);
            // Fire doc access updated event
            app.fireDocAccessUpdated();
            trackPurchase(pt);
        }
    }

    /**
     * Returns false when detached or for any thumb other than coverThumb; for the cover it scales
     * and sets the bitmap and, if one exists, animates alpha to 1, undoing the 0 set in
     * updateViews.
     */
    @Override
    public boolean thumbAvailable(Thumb thumb) {
        if (!isAdded()) {
            return false;
        }
        if (thumb == coverThumb) {
            // Set cover thumb
            final Bitmap bitmap = thumb.getBitmap();
            applyCoverScale(bitmap);
            issueCover.setImageBitmap(bitmap);
            if (bitmap != null) {
                issueCover.animate().alpha(1);
            }
            return true;
        }
        return false;
    }

    /**
     * Clears only the cover thumb; the alpha stays as it was.
     */
    @Override
    public void thumbError(Thumb thumb, int msgCode) {
        if (thumb == coverThumb) {
            issueCover.setImageBitmap(null);
        }
    }

    /**
     * Ignores events while detached; otherwise the first matching name wins, in the order app
     * init, access update, main zip-dir event, free zip-dir event. The result is true only when
     * the fragment is both resumed and visible, whatever the event.
     */
    @Override
    public boolean uiEvent(String event, Object data) {
        if (!isAdded()) {
            return false;
        }
        if (event.equals("evAppInitDone")) {
            initDocuments();
        } else if (event.equals("evDocAccessUpdated")) {
            updateViews();
        } else if (issueDocument != null && event.equals(issueDocument.getEvQueueZipDirEvent())) {
            updateDownloadState(issueDocument, readButton, View.GONE, issueDownloadProgress, View.GONE);
        } else if (freeIssueDocument != null && event.equals(freeIssueDocument.getEvQueueZipDirEvent())) {
            updateDownloadState(freeIssueDocument, freeIssueReadButton, View.INVISIBLE, freeIssueDownloadProgress, View.INVISIBLE);
        }

        return isResumed() && isVisible();
    }

    // Adapter to display all magazine supplements
    private static class SupplementAdapter extends RecyclerView.Adapter {

        /**
         * Replaced as a whole in setDocuments; null until the first call, which getItemCount
         * treats as empty.
         */
        private List<PdfDocument> documents;
        private RHPFragment fragment;

        public SupplementAdapter(RHPFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * notifyDataSetChanged rebinds every row, and each bind registers its holder for that
         * row's document event.
         */
        public void setDocuments(List<PdfDocument> documents) {
            this.documents = documents;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return documents == null ? 0 : documents.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder creates only SupplementViewHolder
            // instances.
            SupplementViewHolder sh = (SupplementViewHolder) holder;
            if (documents != null) {
                SupplementViewHolder.bind(sh, fragment, documents.get(position));
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            return new SupplementViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_supplement, parent, false));
        }

        // Holder for a supplement document
        private static class SupplementViewHolder extends RecyclerView.ViewHolder
                implements EvReceiver, View.OnClickListener, RequestListener {

            /**
             * Set in bind rather than the constructor because recycled holders move to other
             * documents.
             */
            private RHPFragment fragment;
            private PdfDocument document;
            /**
             * Per-row counterpart of openReaderOnDownload: armed by status 1 or 2 and consumed
             * when the downloaded status arrives.
             */
            private boolean readerPending;
            private ImageView coverView;
            private TextView sizeText;
            private TextView groupTitle;
            private TextView dateText;
            private TextView readButton;
            private ProgressBar downloadProgress;

            public SupplementViewHolder(@NonNull View itemView) {
                super(itemView);
                coverView = itemView.findViewById(R.id.issue_cover);
                sizeText = itemView.findViewById(R.id.issue_size_text);
                groupTitle = itemView.findViewById(R.id.issue_group_title);
                dateText = itemView.findViewById(R.id.issue_date_info);
                readButton = itemView.findViewById(R.id.issue_read_button);
                downloadProgress = itemView.findViewById(R.id.issue_download_progress);
                // Cover and read button share onClick; without access that click returns early.
                coverView.setOnClickListener(this);
                readButton.setOnClickListener(this);
            }

            // Binds a pdf document to this view holder
            static void bind(SupplementViewHolder holder, RHPFragment fragment, PdfDocument document) {
                holder.fragment = fragment;
                holder.document = document;
                // Registers under the document's zip-dir event name so uiEvent can update this
                // row's progress and label.
                EV.register(document.getEvQueueZipDirEvent(), holder);
                // The holder is passed as image listener, so onResourceReady resizes coverView
                // when the cover arrives.
                ThumbsManager.get().loadImage(holder.fragment, document.getCoverUrl(false),
                        Long.toString(document.getPdfUpdate().getTime()), holder.coverView, holder);
                holder.groupTitle.setText(document.getName());
                holder.dateText.setText(holder.fragment.getString(R.string.issue_from_date,
                        RHPApp.get().formatLeoDate(document)));
                holder.sizeText.setText(holder.fragment.getString(R.string.buyReadSizeTextFormat, TextUtils.formatSizeToMB(holder.document.getPdfSize())));
                // The read button is visible only with access; uiEvent shows it again in the
                // downloaded branch.
                holder.readButton.setVisibility(App.get().abo().hasDocAccess(holder.document) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onClick(View v) {
                if (v == coverView || v == readButton) {
                    if (!App.get().abo().hasDocAccess(document)) {
                        // User has not access to this document -> cannot download, nor open
                        return;
                    }
                    // Simple download handling
                    final ZipDir zipDir = App.get().getZipDirForDoc(document);
                    // Same read-or-download rule as the main issue, but a started download shows
                    // no progress until zip-dir events reach uiEvent.
                    if (zipDir.getStatus() == ZipDir.STATUS_READY) {
                        PdfDocumentArchived archivedDoc = App.get().archive().getArchivedDoc(document);
                        if (archivedDoc != null && archivedDoc.isUpdated() && Settings.hasNetwork()) {
                            fragment.issueUpdatePopupShow(archivedDoc, zipDir);
                        } else {
                            fragment.getMainActivity().openReader(document, 0, false);
                        }
                    } else {
                        // Download
                        App.get().downloadDoc(document);
                    }
                }
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                // Returning false lets the request's target handle the failure as usual.
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource,
                                           boolean isFirstResource) {
                final Drawable thumb = (Drawable) resource;
                // Switches the cover to wrap its content once an image is ready; returning false
                // lets the target still display the drawable.
                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                coverView.setLayoutParams(layoutParams);
                return false;
            }

            @Override
            public boolean uiEvent(String event, Object data) {
                if (!fragment.isAdded()) {
                    return false;
                }
                boolean handledEvent = false;
                // The read label is reset on each event and replaced only when STATUS_READY is
                // reached.
                if (event.equals(document.getEvQueueZipDirEvent())) {
                    // Only events for the bound document are handled; any other name returns
                    // false.
                    handledEvent = true;
                    readButton.setText(R.string.read);
                    final ZipDir zipDir = App.get().getZipDirForDoc(document);
                    switch (zipDir.getStatus()) {
                        case 1:
                        case 2:
                            // Download running, show progress
                            ZipDownload zipDownload = zipDir.getDownloadTask();
                            // Without a task the bar shows 0 of 1000.
                            downloadProgress.setMax(zipDownload == null ? 1000 : zipDownload.getProgressMax());
                            downloadProgress.setProgress(zipDownload == null ? 0 : zipDownload.getProgress());
                            downloadProgress.setVisibility(View.VISIBLE);
                            readButton.setVisibility(View.GONE);
                            downloadProgress.invalidate();
                            readerPending = true;
                            break;
                        case 0:
                            // Not downloaded
                            downloadProgress.setVisibility(View.GONE);
                            break;
                        case 3:
                            // Downloaded
                            if (readerPending) {
                                fragment.getMainActivity().openReader(document, 0, false);
                                readerPending = false;
                            }
                            downloadProgress.setVisibility(View.GONE);
                            readButton.setVisibility(View.VISIBLE);
                            readButton.setText(R.string.buy_read_downloaded_issue);
                            break;
                    }
                }
                return handledEvent;
            }
        }
    }

    /**
     * Drives the preview button for an issue without access: a separate preview zip dir is
     * downloaded on tap and opened with the reader's third argument set to true. Being a
     * non-static inner class, it reaches getMainActivity of the fragment.
     */
    private class PreviewHolder implements ZipDownloadListener, View.OnClickListener {

        protected View button;
        protected ProgressBar progressBar;

        /**
         * Null whenever no preview is offered, and onClick then does nothing.
         */
        private ZipDir zipDir = null;
        /**
         * Set only in onClick; progress updates are accepted only for this task's zip dir.
         */
        private ZipDownload downloadTask = null;
        // Current document
        private PdfDocument document = null;

        /**
         * The button gets this holder as click listener, replacing any listener set on it before.
         */
        public PreviewHolder(View button, ProgressBar progressBar) {
            this.button = button;
            button.setOnClickListener(this);
            this.progressBar = progressBar;

        }

        /**
         * Bind document.
         *
         * @param doc - document to be bound
         */
        public void bindDocument(PdfDocument doc) {
            // A null document or one with access clears all state and hides both button and bar.
            if (doc == null || App.get().abo().hasDocAccess(doc)) {
                // User has already access to doc - hide preview button
                zipDir = null;
                downloadTask = null;
                this.document = null;
                progressBar.setVisibility(View.GONE);
                button.setVisibility(View.GONE);
                return;
            }
            // Show preview button
            this.document = doc;
            button.setVisibility(View.VISIBLE);
            // There is a preview zip dir
            zipDir = App.get().getPreviewZipDirForDoc(doc);
            // Adjust preview button and download progress
            ZipDownload runningTask = zipDir.getDownloadTask();
            // Without a running task the bar and enabled state are left as they were.
            if (runningTask != null) {
                runningTask.addListener(this);
                // A running task in another status keeps the button enabled and hides the bar.
                if (zipDir.getStatus() == ZipDir.STATUS_QUEUED || zipDir.getStatus() == ZipDir.STATUS_DOWNLOADING) {
                    // Download preview running -> show progress
                    progressBar.setMax(runningTask.getProgressMax());
                    progressBar.setProgress(runningTask.getProgress());
                    progressBar.setVisibility(View.VISIBLE);
                    button.setEnabled(false);
                } else {
                    // No download running. Show preview button. User can click on preview for reading
                    progressBar.setVisibility(View.GONE);
                    button.setEnabled(true);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (zipDir != null) {
                if (zipDir.getStatus() == ZipDir.STATUS_READY) {
                    // Open reader
                    getMainActivity().openReader(document, 0, true);
                } else {
                    // Download preview
                    button.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    // The task from download(true) is stored, listened to and started in that
                    // order, so the listener is attached before the download begins.
                    downloadTask = zipDir.download(true);
                    downloadTask.addListener(this);
                    downloadTask.startDownload();
                }
            }
        }

        @Override
        public void onZipDownloadProgressUpdate(ZipDownload download, int current, int max) {
            // Returns at once while downloadTask is null, which is also the case for a task only
            // attached in bindDocument.
            if (downloadTask == null) {
                return;
            }
            if (download.getZipDir() != downloadTask.getZipDir()) {
                return;
            }
            // current at or above max counts as finished, e.g. 1000 of 1000 re-enables the button,
            // hides the bar and opens the preview.
            if (current < max) {
                progressBar.setMax(download.getProgressMax());
                progressBar.setProgress(download.getProgress());
            } else {
                // Download finished. Open preview doc reader
                try {
                    button.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    // Any exception while opening the reader is swallowed.
                    if (document != null) getMainActivity().openReader(document, 0, true);
                } catch (Exception e) {
                    // Ignored
                }
            }
        }

        @Override
        public void onZipDownloadError(ZipDownload download, int errorType) {
            // errorType is not inspected; every error re-enables the button and hides the bar.
            button.setEnabled(true);
            progressBar.setVisibility(View.GONE);
        }
    }
}
