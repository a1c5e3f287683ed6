/*
 * Shows up to three HTML pages (hello, update and eol) in one dialog, each in its own WebView,
 * with one radio button per page and a close view that dismisses the dialog. The constructor first
 * hides all WebViews and disables the button of any null page. It then checks the first present
 * page in the order hello, update, eol and shows its WebView. Next it loads each present page as
 * base64 data and collects that page's button in a list. The size of that list sets the button
 * look: a lone button is made invisible, and two or three buttons get left, center and right
 * background drawables in that order. Each check listener shows its own WebView and hides the
 * other two.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.obnomex.p4plib.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class HelloMessageDialog2 extends Dialog {

    private View closeButton;
    private RadioButton helloButton;
    private RadioButton updateButton;
    private RadioButton eolButton;
    private WebView helloWebView;
    private WebView updateWebView;
    private WebView eolWebView;

    public HelloMessageDialog2(Context context, final String helloHtml, final String updateHtml, final String eolHtml, int viewId) {
        super(context, R.style.WebViewDialogTheme);

        // viewId must name a layout that holds all of the ids below, including the eol button and
        // WebView; a missing id gives null from findViewById and the later calls would throw.
        setContentView(viewId);

        closeButton = findViewById(R.id.HelloMessageDialog_CloseButton);
        closeButton.setOnClickListener(closeListener);

        helloButton = (RadioButton) findViewById(R.id.HelloMessageDialog_HelloButton);
        helloButton.setOnCheckedChangeListener(helloCheckListener);

        updateButton = (RadioButton) findViewById(R.id.HelloMessageDialog_UpdateButton);
        updateButton.setOnCheckedChangeListener(updateCheckListener);

        eolButton = (RadioButton) findViewById(R.id.HelloMessageDialog_EOLButton);
        eolButton.setOnCheckedChangeListener(eolCheckListener);

        helloWebView = (WebView) findViewById(R.id.HelloMessageDialog_HelloWebView);
        // Every WebView starts invisible, and only the page chosen as the initial one below is
        // made visible again.
        helloWebView.setVisibility(View.INVISIBLE);
        updateWebView = (WebView) findViewById(R.id.HelloMessageDialog_UpdateWebView);
        updateWebView.setVisibility(View.INVISIBLE);
        eolWebView = (WebView) findViewById(R.id.HelloMessageDialog_EOLWebView);
        eolWebView.setVisibility(View.INVISIBLE);

        // The button of a missing page is disabled here and set GONE further down, so it takes no
        // space in the button row.
        if (helloHtml == null) {
            helloButton.setEnabled(false);
        } else {
            // The listener is already attached, so setChecked runs helloCheckListener, which shows
            // this WebView and hides the others; the explicit setVisibility gives the same end
            // state.
            helloButton.setChecked(true);
            helloWebView.setVisibility(View.VISIBLE);
        }

        if (updateHtml == null) {
            updateButton.setEnabled(false);
        } else {
            // Update is the initial page only when hello is absent. For example, with hello null
            // and both update and eol present, update is checked and shown while eol stays hidden.
            if (helloHtml == null) {
                updateButton.setChecked(true);
                updateWebView.setVisibility(View.VISIBLE);
            }
        }

        if (eolHtml == null) {
            eolButton.setEnabled(false);
        } else {
            // Eol is the initial page only when both hello and update are absent.
            if (helloHtml == null && updateHtml == null) {
                eolButton.setChecked(true);
                eolWebView.setVisibility(View.VISIBLE);
            }
        }

        // Collects the buttons of the present pages in display order hello, update, eol. The
        // initial capacity of 5 only sizes the list; at most three buttons are added.
        List<RadioButton> buttons = new ArrayList<RadioButton>(5);
        if (helloHtml == null) {
            helloButton.setVisibility(View.GONE);
        } else {
            try {
                // The HTML is turned into UTF-8 bytes and then base64, and the MIME type names the
                // charset, so loadData decodes non-ASCII text as UTF-8 rather than in a default
                // encoding.
                helloWebView.loadData(Base64.encodeToString(helloHtml.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run. If it did, the page would not load but its button would still
                // be added below.
                e.printStackTrace();
            }
            buttons.add(helloButton);
        }

        if (updateHtml == null) {
            updateButton.setVisibility(View.GONE);
        } else {
            try {
                updateWebView.loadData(Base64.encodeToString(updateHtml.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            buttons.add(updateButton);
        }

        if (eolHtml == null) {
            eolButton.setVisibility(View.GONE);
        } else {
            try {
                eolWebView.loadData(Base64.encodeToString(eolHtml.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            buttons.add(eolButton);
        }

        // One page: its button could switch nothing, so it is made INVISIBLE, which keeps its
        // space, unlike GONE. Two pages, e.g. hello and eol: hello gets the left background and
        // eol the right. Zero pages: nothing changes here, since all three buttons are already
        // GONE and all WebViews invisible.
        switch (buttons.size()) {
            case 1:
                buttons.get(0).setVisibility(View.INVISIBLE);
                break;
            case 2:
                buttons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
                buttons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_right);
                break;
            case 3:
                buttons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
                buttons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_center);
                buttons.get(2).setBackgroundResource(R.drawable.hellomessage_button_background_right);
                break;
            default:
                break;
        }
    }

    /**
     * Field initialisers run before the constructor body, so these listeners are non-null when
     * they are attached above.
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
            if (isChecked) {
                helloWebView.setVisibility(View.VISIBLE);
                updateWebView.setVisibility(View.INVISIBLE);
                eolWebView.setVisibility(View.INVISIBLE);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener updateCheckListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                updateWebView.setVisibility(View.VISIBLE);
                helloWebView.setVisibility(View.INVISIBLE);
                eolWebView.setVisibility(View.INVISIBLE);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener eolCheckListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Like the other two listeners, this acts only when its button becomes checked; the
            // uncheck event of the previously checked button is ignored.
            if (isChecked) {
                updateWebView.setVisibility(View.INVISIBLE);
                helloWebView.setVisibility(View.INVISIBLE);
                eolWebView.setVisibility(View.VISIBLE);
            }
        }
    };
}
