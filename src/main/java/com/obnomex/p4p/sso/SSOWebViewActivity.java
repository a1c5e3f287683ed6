/*
 * Full-screen web view that shows the SSO login page and closes itself once the page navigates to
 * a URL that SSO.processLoginSuccessUrl accepts. The static launcher records whether closing
 * should log out. The close button, back and a successful login all close through closeActivity.
 * After each page finishes loading, device parameters are pushed into it through
 * SSO.callJavascriptSetParams.
 */
package com.obnomex.p4p.sso;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4plib.R;

public class SSOWebViewActivity extends P4PActivity
{
	public static final String TAG = "SSO-WebView";
	public static final boolean DBG = false;

	public static final String EXTRA_ENTRY_POINT = "EXTRA_ENTRY_POINT";
	public static final String EXTRA_TITLE = "EXTRA_TITLE";

	public static final String ENTRY_LOGIN = "login";

	private WebView webView;
	private String title;
	private String entryPoint;
	private TextView titleView;

	/**
	 * The flag is static, so it is shared by all instances and applies to whichever one closes
	 * next.
	 */
	public static void showWebView_Login(Activity activity, boolean autologoutOnClose)
	{
		logoutOnClose = autologoutOnClose;
		Intent it = new Intent(activity, SSOWebViewActivity.class);
		it.putExtra(EXTRA_ENTRY_POINT, ENTRY_LOGIN);

		activity.startActivity(it);
		activity.overridePendingTransition(R.anim.slide_in, 0);
	}
	/**
	 * Reset on first use in closeActivity, so the logout fires at most once after each launch.
	 */
	private static boolean logoutOnClose;

	public void closeActivity(View btnClose)
	{
		if(logoutOnClose){
			logoutOnClose=false;
			App.get().ssoLogout();
		}

		finish();
		overridePendingTransition(0, R.anim.slide_out);
	}

	WebViewClient webViewClient = new WebViewClient()
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);

			// Runs after every finished page, so each page in the login flow receives the
			// parameters.
			App.get().sso().callJavascriptSetParams(view);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			super.onReceivedError(view, request, error);
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
		{
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
            // Only SSO success URLs are consumed here; every other URL loads normally in this
            // view.
            if(App.get().sso().processLoginSuccessUrl(url)){
                closeActivity(view);
                return true;
            }

			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	};

	@Override
	public void onBackPressed()
	{
		// Back goes through closeActivity, so the optional logout and the slide-out animation
		// apply here too.
		closeActivity(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_sso_inapp_browser);

		webView = (WebView) findViewById(R.id.webView);

		// Cache, form data and history are cleared so each login starts without earlier pages or
		// typed input.
		webView.clearCache(true);
		webView.clearFormData();
		webView.clearHistory();
		webView.setScrollContainer(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		// A scale of 1 percent with the wide viewport opens the page at its smallest allowed zoom.
		webView.setInitialScale(1);
		webView.getSettings().setDisplayZoomControls(false);

		titleView = (TextView) findViewById(R.id.webViewTitleTextView);
		title = getIntent().hasExtra(EXTRA_TITLE) ? getIntent().getStringExtra(EXTRA_TITLE) : null;
		titleView.setText(title);

		webView.setWebViewClient(webViewClient);

		entryPoint = getIntent().getStringExtra(EXTRA_ENTRY_POINT);

		// Login is the only entry point handled; any other value leaves the view empty.
		if (entryPoint.equals(ENTRY_LOGIN))
		{
		    webView.loadUrl(App.get().sso().getLoginUrl());
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
