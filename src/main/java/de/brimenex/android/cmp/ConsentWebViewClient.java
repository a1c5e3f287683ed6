/*
 * On every page start, pushes the consent app id into the WebView through the consent library, and
 * hands the authId-rewritten URL to the parent client's override check.
 */
package de.brimenex.android.cmp;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.obnomex.p4p.P4PWebViewClient;
import com.lorrefen.gdpr_cmplibrary.WebViewUtils;

import de.brimenex.android.RHPApp;

public class ConsentWebViewClient extends P4PWebViewClient {

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		// Any exception from setting the auth id is printed and swallowed, so the page load goes
		// on without it.
		try {
			WebViewUtils.setAuthId(RHPApp.get().getConsentAppId(), view);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return super.shouldOverrideUrlLoading(view, CMP.get().setupUrlWithCMPData(url));
	}
}
