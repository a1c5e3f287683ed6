/*
 * Shows a single sign-on login page in a WebView and turns its final redirect into a subscription
 * check. onCreate clears cookies, reads the boarding flag and lets main JSON parameters override
 * the login URL and the redirect prefix; onCreateView wires up the WebView client and the buttons;
 * onResume loads the login URL. When the page navigates to a URL starting with the redirect
 * prefix, the client pulls cresid and service from it and runs an ExternalAboTask with this
 * fragment as listener. The task callbacks toggle the progress view, show dialogs, log to
 * analytics and post events; on failure they also clear cookies and reload.
 */
package de.brimenex.android.c1sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ExternalAboTask;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.MainJSON;

import de.brimenex.android.Consts;
import de.brimenex.android.GA;
import de.brimenex.android.MainActivity;
import de.brimenex.android.R;
import de.brimenex.android.RHPDialogFragment;
import de.brimenex.android.cmp.ConsentWebViewClient;

import java.util.HashMap;

public class C1LoginFragment extends RHPDialogFragment implements View.OnClickListener, ExternalAboTask.ExternalAboTaskListener {

	protected static final String TAG = "C1Login";

	protected static final String PARAM_SERVICE = "service";
	protected static final String PARAM_CRESID = "cresid";

	protected static final String PARAM_RHPSSOExternalAboUrl = "ssoExternalAboUrl";
	protected static final String PARAM_RHPSSORefererUrl = "ssoRefererUrl";

	protected static final String HEADER_REFERER = "Referer";
	public static final String EV_LOGGED_IN = "evLoggedInC1ExternalAbo";

	public static final String ARG_IS_BOARDING = "isBoardingMode";

	protected WebView mWebView;
	protected View mProgress;

	protected View mCloseBtn;
	protected View mBoardingNextBtn;
	/**
	 * Default login URL and redirect-prefix URL; onCreate may replace both from main JSON
	 * parameters.
	 */
	protected String mUrl = Consts.get.C1_SSO_LOGIN_URL;

	protected String mRefererUrlPrefix = Consts.get.C1_SSO_REFRER;

	/**
	 * Meta-refresh page template whose %1$s placeholder takes the target URL through
	 * String.format.
	 */
	protected static final String REDIRECT_HTML = "<!DOCTYPE html>\n<html>\n    <head>\n        <meta charset=\"UTF-8\" />\n        <meta http-equiv=\"refresh\" content=\"0;url=%1$s\" />\n    </head>\n    <body>\n    </body>\n</html>";

	/**
	 * When false, onPageFinished leaves the progress view showing.
	 */
	protected boolean mHideProgressOnPageFinished = true;

	protected boolean mIsBoarding = false;

	protected WebViewClient mWebViewClient = new ConsentWebViewClient() {

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			return super.shouldInterceptRequest(view, request);
		}

		// Handles only connect, host-lookup and timeout errors: it hides the WebView, shows a
		// retry dialog and returns true so the caller skips the default handling; any other code
		// returns false.
		protected boolean showNetworkErrorDialog(final WebView view, int errCode) {
			if (errCode == WebViewClient.ERROR_CONNECT
					|| errCode == WebViewClient.ERROR_HOST_LOOKUP
					|| errCode == WebViewClient.ERROR_TIMEOUT) {
				view.setVisibility(View.INVISIBLE);
				P4PActivity activity = getMainActivity();
				if (activity != null) {
					activity.showMsgOkDialog(0, R.string.networkErrorTryAgain, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK dismisses this fragment, then closes the drawer menu on
							// smartphones or, on tablets, dismisses the settings fragment if it is
							// added; failures are ignored.
							try {
								dialog.dismiss();
								C1LoginFragment.this.dismiss();
								if (isSmartphone()) {
									getMainActivity().closeDrawerMenu();
								} else {
									if (getMainActivity().getSettingsFragment().isAdded()) {
										getMainActivity().getSettingsFragment().dismiss();
									}
								}
							} catch (Throwable t) {
							}

						}
					});
				}
				return true;
			}
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only navigations whose URL begins with the redirect prefix count as the end of the
			// login; every other URL goes to the consent-aware parent client.
			if (url.startsWith(mRefererUrlPrefix)) {
				try {
					if (mProgress != null) {
						mProgress.setVisibility(View.VISIBLE);
					}
					Uri url_parsed = Uri.parse(url);
					String ssoAuthId = url_parsed.getQueryParameter("authId");
					String service = url_parsed.getQueryParameter(PARAM_SERVICE);
					String cresid = url_parsed.getQueryParameter(PARAM_CRESID);

					// For prefix?authId=a?cresid=b the query is authId=a?cresid=b, so authId reads
					// as a?cresid=b and cresid is null; swapping ?cresid for &cresid yields
					// authId=a and cresid=b.
					if (cresid == null && ssoAuthId != null && url.contains("?cresid")) {
						// cresid follows a second '?' in the url, reparse it as a regular parameter
						url_parsed = Uri.parse(url.replace("?cresid", "&cresid"));
						cresid = url_parsed.getQueryParameter(PARAM_CRESID);
					}

					// A redirect without cresid ends the login with no check, by the same path as
					// pressing next in boarding mode or close otherwise; returning true keeps the
					// WebView from loading the redirect.
					if (cresid == null) {
						// no cresid returned, leave the login screen
						if (mIsBoarding) {
							mBoardingNextBtn.performClick();
						} else {
							mCloseBtn.performClick();
						}
						return true;
					} else {

						// The task runs on the P4P executor and reports back through
						// externalAboTaskStarts and externalAboTaskDone.
						RHPExternalAboC1 aboDaily = new RHPExternalAboC1(cresid, service);
						ExternalAboTask task = new ExternalAboTask(aboDaily, C1LoginFragment.this);
						task.executeOnP4PExecutor();
						return true;
					}
				} catch (Throwable t) {
					// After a failure here, the URL falls through to the parent client's handling.
					Log.e(TAG, "processing redirect failed", t);
				}
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errCode, String description, String failingUrl) {
			// The deprecated overload handles errors below API 23 and the request-based one
			// handles them from 23 on, so each error is checked once; the newer one also ignores
			// sub-resource failures.
			if (Build.VERSION.SDK_INT < 23) {
				if (showNetworkErrorDialog(view, errCode)) {
					return;
				}
			}
			super.onReceivedError(view, errCode, description, failingUrl);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			if (Build.VERSION.SDK_INT >= 23 && request.isForMainFrame()) {
				if (showNetworkErrorDialog(view, error.getErrorCode())) {
					return;
				}
			}
			super.onReceivedError(view, request, error);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (mProgress != null) {
				mProgress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (mProgress != null && mHideProgressOnPageFinished) {
				mProgress.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * Sends a login analytics event with a status and a message; a null error message is sent as
	 * empty.
	 */
	private void logLoginResult(final boolean success, final String errorMsg) {
		HashMap<String, String> args = new HashMap<String, String>();
		if (success) {
			args.put("login_status", "successful");
			args.put("loginmessage", "");
		} else {
			args.put("login_status", "failed");
			args.put("loginmessage", errorMsg != null ? errorMsg : "");
		}
		GA.trackEvent("login", args);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The layout depends on boarding mode, and either layout may lack the close or the next
		// button, hence the null checks below.
		View rootView = inflater.inflate(mIsBoarding ? R.layout.c1_login_fragment_boarding : R.layout.c1_login_fragment, container, false);

		mWebView = (WebView) rootView.findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);

		mWebView.setWebViewClient(mWebViewClient);

		mProgress = rootView.findViewById(R.id.loginProgress);

		mCloseBtn = rootView.findViewById(R.id.closeBtn);
		if (mCloseBtn != null) {
			mCloseBtn.setOnClickListener(this);
		}

		mBoardingNextBtn = rootView.findViewById(R.id.login_btn_next);
		if (mBoardingNextBtn != null) {
			mBoardingNextBtn.setOnClickListener(this);
		}
		return rootView;
	}

	/**
	 * Removes all WebView cookies so each login starts with no earlier session; API 22 and up uses
	 * removeAllCookies plus flush, older releases use the CookieSyncManager sequence, and any
	 * error is ignored.
	 */
	public static void clearCookies(Context context) {
		try {
			if (Build.VERSION.SDK_INT >= 22) {
				CookieManager.getInstance().removeAllCookies(null);
				CookieManager.getInstance().flush();
			} else {
				CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
				cookieSyncMngr.startSync();
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				cookieManager.removeSessionCookie();
				cookieSyncMngr.stopSync();
				cookieSyncMngr.sync();
			}
		} catch (Throwable t) {

		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		clearCookies(getActivity());
		// getArguments must be non-null; a missing flag reads as false, which means non-boarding
		// mode.
		mIsBoarding = getArguments().getBoolean(ARG_IS_BOARDING);

		// On tablets outside boarding, the fragment shows as a frameless transparent dialog.
		if (isTablet() && !mIsBoarding) {
			setStyle(STYLE_NO_FRAME, R.style.Theme_Transparent);
		}

		try {
			// Missing parameters keep the Consts defaults, and any exception leaves both fields
			// unchanged.
			MainJSON mainJSON = App.get().getState().getMainJSON();
			String ssoLoginUrlParam = mainJSON.getParameter(PARAM_RHPSSOExternalAboUrl);
			if (ssoLoginUrlParam != null) {
				mUrl = ssoLoginUrlParam;
			}
			String refererParam = mainJSON.getParameter(PARAM_RHPSSORefererUrl);
			if (refererParam != null) {
				mRefererUrlPrefix = refererParam;
			}

		} catch (Throwable t) {

		}
	}

	@Override
	public void externalAboTaskStarts(ExternalAbo rhpExtAbo) {
		mProgress.setVisibility(View.VISIBLE);
	}

	@Override
	public void externalAboTaskDone(ExternalAbo.EXT_ABO_STATUS status, ExternalAbo rhpExtAbo) {
		mProgress.setVisibility(View.INVISIBLE);
		RHPExternalAboC1 c1Abo = (RHPExternalAboC1) rhpExtAbo;
		// Rejected credentials: shows the server message if there is one, else a generic error,
		// logs the failure, then clears cookies and force-reloads the login page so the user can
		// try again.
		if (status == ExternalAbo.EXT_ABO_STATUS.INVALID) {
			P4PActivity activity = getMainActivity();
			if (activity != null) {
				if (c1Abo.getLastCheckErrorMsg() == null) {
					activity.showMsgOkDialog(0, R.string.loginError, 0, null);
				} else {
					activity.showMsgOkDialog(null, c1Abo.getLastCheckErrorMsg(), null, null);
				}

			}
			logLoginResult(false, c1Abo.getLastCheckErrorMsg() == null ? getString(R.string.networkErrorTryAgain) : c1Abo.getLastCheckErrorMsg());
			mHideProgressOnPageFinished = true;
			clearCookies(getActivity());
			loadInitialUrl(true);
			return;
		} else if (status == ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK) {
			// The check could not complete: a stored C1 exception takes precedence over a message,
			// and a message takes precedence over the generic network error.
			MainActivity activity = getMainActivity();
			if (activity != null) {
				if (c1Abo.getLastC1Exception() != null) {
					activity.showC1ErrorMessage(c1Abo.getLastC1Exception());
				} else if (c1Abo.getLastCheckErrorMsg() == null) {
					activity.showMsgOkDialog(0, R.string.networkErrorTryAgain, 0, null);
				} else {
					activity.showMsgOkDialog(null, c1Abo.getLastCheckErrorMsg(), null, null);
				}
			}
			logLoginResult(false, c1Abo.getLastCheckErrorMsg() == null ?
					getString(R.string.networkErrorTryAgain) : c1Abo.getLastCheckErrorMsg());
			clearCookies(getActivity());
			loadInitialUrl(true);
			return;
		} else if (status == ExternalAbo.EXT_ABO_STATUS.VALID) {
			P4PActivity activity = getMainActivity();
			if (activity != null) {
				// The success dialog cannot be cancelled, so closing it goes through
				// C1LoginDialogListener; its text depends on whether the account has valid
				// subscription access.
				AlertDialog dialog = activity.showMsgOkDialog(0, c1Abo.hasValidAboAccess() ? R.string.loginSuccess : R.string.loginSuccessNoAbos,
						0, new C1LoginDialogListener(this));
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
			}
			EV.post(EV_LOGGED_IN, null);
			logLoginResult(true, "");
		}
		// Reached for VALID and for any other status, because the two failure branches return
		// early.
		EV.post("evDocAccessUpdated", null);
	}

	protected void loadInitialUrl() {
		loadInitialUrl(false);
	}

	/**
	 * Sends the redirect prefix as Referer; loads only when forced or when the WebView has no URL
	 * yet, so returning to the fragment keeps a login page that is already in progress.
	 */
	private void loadInitialUrl(boolean force) {
		// Undoes the INVISIBLE set by the network error handler.
		mWebView.setVisibility(View.VISIBLE);
		HashMap<String, String> headers = new HashMap<>();
		headers.put(HEADER_REFERER, mRefererUrlPrefix);
		if (force || mWebView.getUrl() == null || mWebView.getUrl().isEmpty()) {
			mWebView.loadUrl(mUrl, headers);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		loadInitialUrl();
		GA.trackScreenView("Login", "Login");
	}

	@Override
	public boolean handleBackPressed() {
		// In boarding mode, back finishes the whole activity instead of taking the default
		// handling.
		if (mIsBoarding) {
			getMainActivity().finish();
			return true;
		}
		return super.handleBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Ignores clicks once the fragment is detached.
		if (view == null || !isAdded()) {
			return;
		}
		try {
			if (view == mCloseBtn) {
				// Tablets close the dialog directly; phones go through the activity's back
				// handling.
				if (isTablet()) {
					dismiss();
				} else {
					getMainActivity().onBackPressed();
				}
			} else if (view == mBoardingNextBtn) {
				getMainActivity().showRegionsFragment(true);
			}
		} catch (Throwable t) {

		}
	}
}
