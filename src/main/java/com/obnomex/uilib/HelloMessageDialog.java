/*
 * Shows up to two HTML strings, a hello page and an update page, in one dialog, each in its own
 * WebView, with two radio buttons to switch between them and a close view that dismisses the
 * dialog. The constructor inflates the given layout, attaches the listeners, and picks which
 * buttons and WebViews are visible from which strings are non-null. It then loads each non-null
 * string into its WebView. Each check listener acts only when its button becomes checked: it shows
 * its own WebView and hides the other one.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.obnomex.p4plib.R;

public class HelloMessageDialog extends Dialog {

	private View closeButton;
	private RadioButton helloButton;
	private RadioButton updateButton;
	private WebView helloWebView;
	private WebView updateWebView;

	public HelloMessageDialog(Context context, final String helloHtml, final String updateHtml, int viewId) {
		super(context, R.style.WebViewDialogTheme);

		// viewId must name a layout that holds every view id looked up below, because findViewById
		// returns null for a missing id and the listener setup would then throw.
		this.setContentView(viewId);

		closeButton = findViewById(R.id.HelloMessageDialog_CloseButton);
		closeButton.setOnClickListener(closeListener);

		helloButton = (RadioButton) findViewById(R.id.HelloMessageDialog_HelloButton);
		helloButton.setOnCheckedChangeListener(helloCheckListener);

		updateButton = (RadioButton) findViewById(R.id.HelloMessageDialog_UpdateButton);
		updateButton.setOnCheckedChangeListener(updateCheckListener);

		helloWebView = (WebView) findViewById(R.id.HelloMessageDialog_HelloWebView);
		updateWebView = (WebView) findViewById(R.id.HelloMessageDialog_UpdateWebView);

		// Both pages present: both buttons are shown and hello is checked first. The listener is
		// already attached, so checking it runs helloCheckListener, which shows the hello WebView
		// and hides the update one.
		if (helloHtml != null && updateHtml != null) {
			helloButton.setVisibility(View.VISIBLE);
			updateButton.setVisibility(View.VISIBLE);
			helloButton.setChecked(true);
		} else if (helloHtml != null) {
			// Only one page: the buttons are hidden because there is nothing to switch. Checking
			// still runs the listener, and the unused WebView is also hidden directly.
			helloButton.setVisibility(View.INVISIBLE);
			updateButton.setVisibility(View.INVISIBLE);
			helloButton.setChecked(true);
			updateWebView.setVisibility(View.INVISIBLE);
		} else if (updateHtml != null) {
			helloButton.setVisibility(View.INVISIBLE);
			updateButton.setVisibility(View.INVISIBLE);
			updateButton.setChecked(true);
			helloWebView.setVisibility(View.INVISIBLE);
		} else {
			// Neither page: every button and WebView is hidden, so only the close view is left.
			helloButton.setVisibility(View.INVISIBLE);
			updateButton.setVisibility(View.INVISIBLE);
			updateWebView.setVisibility(View.INVISIBLE);
			helloWebView.setVisibility(View.INVISIBLE);
		}

		if (helloHtml != null) {
			// The HTML is loaded with no base URL and no history URL, as UTF-8 text/html.
			helloWebView.loadDataWithBaseURL(null, helloHtml, "text/html", "UTF-8", null);
		}

		if (updateHtml != null) {
			updateWebView.loadDataWithBaseURL(null, updateHtml, "text/html", "UTF-8", null);
		}
	}

	/**
	 * Field initialisers run after super() and before the constructor body, so these listeners are
	 * already non-null when the constructor attaches them.
	 */
	private View.OnClickListener closeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	private CompoundButton.OnCheckedChangeListener helloCheckListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unchecking is ignored; only the newly checked button changes visibility.
			if (isChecked) {
				helloWebView.setVisibility(View.VISIBLE);
				updateWebView.setVisibility(View.INVISIBLE);
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener updateCheckListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				updateWebView.setVisibility(View.VISIBLE);
				helloWebView.setVisibility(View.INVISIBLE);
			}
		}
	};
}
