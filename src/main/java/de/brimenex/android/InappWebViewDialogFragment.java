package de.brimenex.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.obnomex.p4p.Settings;
import com.obnomex.util.WebTextCache;

import de.brimenex.android.c1sdk.C1;
import de.brimenex.android.cmp.CMP;
import de.brimenex.android.cmp.ConsentWebViewClient;

/**
 * Acts as the WebTextCache.Callback for every cache request it makes, so text that is not yet
 * cached arrives through onWebTextCacheLoaded.
 */
public class InappWebViewDialogFragment extends RHPDialogFragment implements View.OnClickListener, WebTextCache.Callback {

	/**
	 * Set in onCreateView from the placeholder key; after that, only FAQ is checked, in
	 * onPageFinished, to reveal the tutorial button.
	 */
	private enum PageKind {
		IMPRESSUM, DATENSCHUTZ, TUTORIAL, FAQ, UNDEFINED
	}

	/**
	 * ARG_URL holds a placeholder key, an http/file URL or raw HTML; FULL_SCREEN (default false)
	 * picks the full-screen layout and skips the tablet frameless style; WEB_HISTORY_ENABLED
	 * (default true) set to false keeps the back bar hidden.
	 */
	public static final String ARG_URL = "argUrl",
            FULL_SCREEN = "fullScreen",
            WEB_HISTORY_ENABLED = "webHistoryEnabled";

	WebView webView;
	View webViewBackButton, bottomBar, closeButton, progressBar, errorText, errorNoNetworkText, loadTutorialButton;
	/**
	 * currentUrl starts as the argument and is overwritten with the resolved URL; tutorialUrl and
	 * impressumUrl stay null if resolving them in onCreate throws, which makes every
	 * equals(tutorialUrl) check false.
	 */
	String currentUrl, tutorialUrl, impressumUrl;
	private PageKind pageKind = PageKind.UNDEFINED;
	String loadedUrl = null;
    boolean webHistoryEnabled = true;

	@Override
	public boolean handleBackPressed() {
		// Before onboarding is finished, the login screen is brought back so that leaving this
		// page returns to the login flow.
		if(!RHPApp.get().isBoardingDone()) {
			getMainActivity().showLoginFragment(true);
		}
		return super.handleBackPressed();
	}

	@Override
	public void onClick(View v) {
		if(v == closeButton){
			// Tablets dismiss the dialog directly; phones go through the activity's back handling.
			if (isTablet()) {
				this.dismiss();
			}else{
				getMainActivity().onBackPressed();
			}
			if(!RHPApp.get().isBoardingDone()) {
				getMainActivity().showLoginFragment(true);
			}
		}else if( v == webViewBackButton ){
			// Steps back through the WebView history; once none is left, only the bar is hidden.
			if( webView.canGoBack() ){
				webView.goBack();
			}else{
				bottomBar.setVisibility(View.GONE);
			}
		}else if( v == loadTutorialButton ){
			// Re-resolves the tutorial URL and writes it back into the arguments, so a rebuilt
			// view starts from the resolved tutorial URL.
			currentUrl = RHPApp.get().getState().getMainJSON().getParameter("TutorialUrl");
            currentUrl = CMP.get().setupUrlWithCMPData(currentUrl);
			getArguments().putString(ARG_URL, currentUrl);
			String webTextData = WebTextCache.get().get(currentUrl,this);
			// A null result leaves the page unchanged here; onWebTextCacheLoaded later loads the
			// text or shows an error.
			if( webTextData != null ){
				webView.loadDataWithBaseURL(currentUrl, webTextData, "text/html", "utf-8", null);
			}
			loadTutorialButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the last followed link before onCreateView uses it in the tutorial branch.
		if( savedInstanceState != null ){
			loadedUrl = savedInstanceState.getString("mCurrentlyLoadedUrl");
		}

		try{
			tutorialUrl = RHPApp.get().getState().getMainJSON().getParameter("TutorialUrl");
            tutorialUrl = CMP.get().setupUrlWithCMPData(tutorialUrl);
		}catch( Throwable t ){

		}

		try{
			impressumUrl = RHPApp.get().getState().getMainJSON().getParameter("ImpressumUrl");
            impressumUrl = CMP.get().setupUrlWithCMPData(impressumUrl);
		}catch (Throwable t){

		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = null;
        boolean fullScreen = false;

        // If there are no arguments, the NullPointerException is swallowed and the defaults stay.
        try{
            fullScreen = getArguments().getBoolean( FULL_SCREEN, false );
        }catch ( Exception ignored ){}

        try{
            webHistoryEnabled = getArguments().getBoolean( WEB_HISTORY_ENABLED, true );
        }catch ( Exception ignored ){}

		if( isTablet() && !fullScreen) {
			setStyle(STYLE_NO_FRAME, R.style.Theme_Transparent);
		}

		currentUrl = getArguments().getString(ARG_URL);

		// Only the privacy key gets its own layout; every other argument uses the full-screen or
		// standard layout.
		if(currentUrl.equals("PrivacyUrl")){
			v = inflater.inflate(R.layout.inapp_webview_fragment_datenschutz, container, false);
		}else {
			if( fullScreen )
				v = inflater.inflate(R.layout.inapp_webview_full_screen_fragment, container, false);
			else
				v = inflater.inflate(R.layout.inapp_webview_fragment, container, false);
		}

        // All lookups and loads share one try block, so a missing view or failing call only prints
        // a trace and returns a view that is only partly set up.
        try{
            bottomBar = v.findViewById(R.id.bottomBar);

            bottomBar.setVisibility(View.GONE);
            webViewBackButton = v.findViewById(R.id.webViewBackBtn);
            webViewBackButton.setOnClickListener(this);
            errorText = v.findViewById(R.id.errorText);
            errorText.setVisibility(View.INVISIBLE);
            errorNoNetworkText = v.findViewById(R.id.errorNoNetworkText);
            errorNoNetworkText.setVisibility(View.INVISIBLE);

            webView = (WebView) v.findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.setWebViewClient(webViewClient);
            // Subclasses hook in here after the base settings and the client are in place.
            setupWebView(webView);

            loadTutorialButton = v.findViewById(R.id.loadTutorialBtn);
            // Only some layouts contain this button, so each use checks it for null.
            if(loadTutorialButton != null) {
                loadTutorialButton.setOnClickListener(this);
                loadTutorialButton.setVisibility(View.GONE);
            }

            if(currentUrl != null) {
                if (currentUrl.equals("ImpressumUrl")) {
                    pageKind = PageKind.IMPRESSUM;

                    currentUrl = RHPApp.get().getState().getMainJSON().getParameter("ImpressumUrl");
                    // Also refreshes impressumUrl, so the client's url.equals(impressumUrl) checks
                    // compare against this resolved value.
                    impressumUrl = currentUrl = CMP.get().setupUrlWithCMPData(currentUrl);

                    String webTextData = WebTextCache.get().get(currentUrl, this);
                    if (webTextData != null) {
                        webView.loadDataWithBaseURL(currentUrl, webTextData, "text/html", "utf-8", null);
                    }

                    GA.trackScreen("NA_Einstellungen_Impressum", getActivity());
                    C1.get().trackEvent("NA_Einstellungen_Impressum", C1.C1DocType.Settings, null);

                } else if (currentUrl.equals("PrivacyUrl")) {
                    pageKind = PageKind.DATENSCHUTZ;

                    currentUrl = RHPApp.get().getState().getMainJSON().getParameter("PrivacyUrl");
                    currentUrl = CMP.get().setupUrlWithCMPData(currentUrl);

                    String webTextData = WebTextCache.get().get(currentUrl, this);
                    if (webTextData != null) {
                        webView.loadDataWithBaseURL(currentUrl, webTextData, "text/html", "utf-8", null);
                    }

                    GA.trackScreen("NA_Einstellungen_Datenschutz", getActivity());
                    C1.get().trackEvent("NA_Einstellungen_Datenschutz", C1.C1DocType.Settings, null);

                } else if (currentUrl.equals("TutorialUrl") || currentUrl.equals(tutorialUrl)) {
                    pageKind = PageKind.TUTORIAL;

                    currentUrl = RHPApp.get().getState().getMainJSON().getParameter("TutorialUrl");
                    currentUrl = CMP.get().setupUrlWithCMPData(currentUrl);

                    // After the view is rebuilt, the cache is asked for the last followed link,
                    // while the base URL stays the tutorial start URL.
                    String webTextData = WebTextCache.get().get(loadedUrl == null ? currentUrl : loadedUrl , this);
                    if (webTextData != null) {
                        webView.loadDataWithBaseURL(currentUrl, webTextData, "text/html", "utf-8", null);
                    }

                    GA.trackScreen("NA_Einstellungen_Tutorial", getActivity());
                    C1.get().trackEvent("NA_Einstellungen_Tutorial", C1.C1DocType.Settings, null);

                } else if (currentUrl.equals("FaqUrl")) {
                    pageKind = PageKind.FAQ;

                    currentUrl = RHPApp.get().getState().getMainJSON().getParameter("FaqUrl");
                    currentUrl = CMP.get().setupUrlWithCMPData(currentUrl);

                    String webTextData = WebTextCache.get().get(currentUrl, this);
                    if (webTextData != null) {
                        webView.loadDataWithBaseURL(currentUrl, webTextData, "text/html", "utf-8", null);

                    }

                    if(loadTutorialButton != null) {
                        // Kept INVISIBLE until onPageFinished makes it VISIBLE for the FAQ page.
                        loadTutorialButton.setVisibility(View.INVISIBLE);
                    }

                    GA.trackScreen("NA_Einstellungen_Tutorial", getActivity());
                    C1.get().trackEvent("NA_Einstellungen_Tutorial", C1.C1DocType.Settings, null);

                } else if (!currentUrl.startsWith("http") && !currentUrl.startsWith("file://")) {

                    // not a url: the argument itself is shown as html

                    webView.loadDataWithBaseURL("/", currentUrl, "text/html", "utf-8", null);

                } else {

                    // url started with http or file

                    if(!Settings.hasNetwork()) {
                        // Error - there is no internet
                        errorNoNetworkText.setVisibility(View.VISIBLE);

                    }else {
						
                        // Reached only when Settings.hasNetwork() is true; allows pinch zoom
                        // without on-screen controls, and posts the load so it runs from the
                        // view's message queue.
                        webView.getSettings().setSupportZoom(true);
                        webView.getSettings().setBuiltInZoomControls(true);
                        webView.getSettings().setDisplayZoomControls(false);
                        webView.post(() -> webView.loadUrl(currentUrl));
                    }
                }
            }

            closeButton = v.findViewById(R.id.closeBtn);
            closeButton.setOnClickListener(this);
            progressBar = v.findViewById(R.id.webViewProgressBar);

        }catch (Throwable t){
            t.printStackTrace();
        }
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The WebView is stopped and destroyed together with the view, so nothing may use webView
		// afterwards.
		webView.stopLoading();
		webView.destroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mCurrentlyLoadedUrl", loadedUrl);
	}

	@Override
	public void onWebTextCacheLoaded( String url, String data ) {
		// Posting runs the load on the WebView's UI thread, whatever thread the cache calls back
		// on.
		webView.post(new Runnable() {
			@Override
			public void run() {
				if (data != null && url != null) {
					// The pending load is cancelled first; the cached text is then loaded with url
					// as its base, so relative links resolve against it.
					webView.stopLoading();
					webView.loadDataWithBaseURL(url, data, "text/html", "utf-8", null);
					errorNoNetworkText.setVisibility(View.INVISIBLE);
					errorText.setVisibility(View.INVISIBLE);

				} else {
					// With no data, the error shown depends on connectivity: no network shows the
					// no-network text, otherwise the generic error.
					if (!Settings.hasNetwork()) {
						// Error - there is no internet
						errorNoNetworkText.setVisibility(View.VISIBLE);
					} else {
						errorText.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	protected void setupWebView(WebView webView) {
		// To be overridden
	}

	/**
	 * Cleared when the impressum page starts and set on its first finish; a later finish without a
	 * new start reloads the impressum from the cache. Example: start → false, finish → true,
	 * finish again → reload.
	 */
	private boolean impressumNeedsReload = false;

	WebViewClient webViewClient = new ConsentWebViewClient() {

		// True between onPageStarted and onPageFinished; a tutorial finish with no start before it
		// triggers view.reload().
		boolean pageStarted = false;

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.e("TUTORIAL", "onPageFinished: "+url);
			progressBar.setVisibility(View.INVISIBLE);
			// The back bar appears only when there is history, the page is not the tutorial and
			// history is enabled; onPageStarted applies the same rule.
			if( view.canGoBack() && !currentUrl.equals(tutorialUrl) && webHistoryEnabled){
				bottomBar.setVisibility(View.VISIBLE);
			}else{
				bottomBar.setVisibility(View.GONE);
			}
			if( url.equals(impressumUrl) ){
				if( impressumNeedsReload ){
					currentUrl = impressumUrl;
                    currentUrl = CMP.get().setupUrlWithCMPData(currentUrl);
					String webData = WebTextCache.get().get(currentUrl, InappWebViewDialogFragment.this);
					if( webData != null ){
						webView.loadDataWithBaseURL(currentUrl, webData, "text/html", "utf-8", null);
					}
				}else{
					impressumNeedsReload = true;
				}
				// The back bar is always hidden on the impressum page.
				bottomBar.setVisibility(View.GONE);
			}

			if(currentUrl.equals(tutorialUrl) && !pageStarted ){
				view.reload();
			}
			if( pageKind == PageKind.FAQ ){
				if(loadTutorialButton != null) {
					loadTutorialButton.setVisibility(View.VISIBLE);
				}
			}

			// Reset so that the next finish can tell whether a start came before it.
			pageStarted = false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			pageStarted = true;
			Log.e("TUTORIAL", "onPageStarted: "+url);
			// Inline data: loads do not show the spinner.
			if( !url.startsWith("data") ){
				progressBar.setVisibility(View.VISIBLE);
			}
			if( view.canGoBack() && !currentUrl.equals(tutorialUrl) && webHistoryEnabled){
				bottomBar.setVisibility(View.VISIBLE);
			}else{
				bottomBar.setVisibility(View.GONE);
			}
			if( url.equals(impressumUrl) ){
				impressumNeedsReload = false;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("TUTORIAL", "shouldOverrideUrlLoading: "+url);
			// data: URLs come from loadDataWithBaseURL and are left to the WebView.
			if( url.startsWith("data:") )
				return false;
			if( url.equalsIgnoreCase("close://") ){
				closeButton.performClick();
				return true;
			}

			loadedUrl = url;

			// On the tutorial, every link is served from the cache: cached text loads at once,
			// otherwise loading stops until the callback arrives; returning true blocks the
			// WebView's own navigation.
			if (currentUrl.equals(tutorialUrl) ) {
				String webData = WebTextCache.get().get(url, InappWebViewDialogFragment.this);
				if ( webData != null) {
					webView.loadDataWithBaseURL(url, webData, "text/html", "utf-8", null);
				} else {
					webView.stopLoading();
				}
				progressBar.setVisibility(View.VISIBLE);
				return true;
			}

			if( url.startsWith("mailto:") ){
				// If no app can handle the SENDTO intent, a message dialog is shown; either way
				// the link is consumed.
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setType("message/rfc822");
				intent.setData(Uri.parse(url));
				try {
					startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					getMainActivity().showMsgOkDialog(0, R.string.noEmailAppFound, R.string.OK, null);
					return true;
				}
			}

			// Links containing this marker open the consent view instead of navigating.
			if( url.contains("loadPrivacyManagerModal") ) {
				CMP.get().showConsentView();
				return true;
			}

			// Any other URL is handled by the ConsentWebViewClient base class.
			return super.shouldOverrideUrlLoading(view, url);
		}
	};
}
