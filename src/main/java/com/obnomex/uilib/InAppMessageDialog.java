/*
 * Shows server-triggered in-app messages in a themed dialog, in one of two modes picked by the
 * constructor used. The list constructor pages through InappMessage objects one at a time. It
 * shows HTML ones in a single WebView and text ones in a scrolling TextView, and confirms each
 * shown message with InappMsgService, while the left and right toolbar buttons move currentIndex
 * and call showCurrentMessage. The three-string constructor instead loads up to three HTML
 * documents into separate WebViews and switches between them with radio buttons whose checked
 * listeners toggle visibility. In both modes, link clicks in every WebView go through one static
 * InAppMessageCustomUrlHandler shared by all instances.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4plib.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * In-App Messages triggered by alert from the server should be displayed in this dialog
 */
public class InAppMessageDialog extends Dialog {

    /**
     * Shared by every dialog. Each constructor hands the value held here at that moment to its
     * three WebViews and points that handler's dialog field at the new instance, so a replacement
     * set through setCustomUrlHandler only affects dialogs constructed afterwards.
     */
    private static InAppMessageCustomUrlHandler customUrlHandler = new InAppMessageCustomUrlHandler();

    private View topLayout;
    private View closeButton;
    private WebView helloWebView;
    private WebView updateWebView;
    private WebView eolWebView;
    private RadioButton helloButton;
    private RadioButton updateButton;
    private RadioButton eolButton;

    private View toolbarLayout; // custom toolbar
    private TextView messageText; // for text message display
    private ImageButton leftButton;
    private ImageButton rightButton;
    private TextView countText;

    /**
     * Non-null only in list mode. The HTML-string constructor leaves it null, so currentMessage
     * stays null there and showCurrentMessage returns at once.
     */
    private List<InappMessage> messages = null;
    /**
     * Zero-based position of currentMessage within messages; isIndexValid checks every move before
     * it happens.
     */
    private int currentIndex;
    private InappMessage currentMessage = null;

    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Please use:<br>
     * {@link #setCustomUrlHandler(InAppMessageCustomUrlHandler)} for further customization of actions taken after
     * clicking various links on the In-App HTML message.
     *
     * @param context          dialog context
     * @param messages         messages to display within the dialog
     * @param dialogLayoutRsId layout resource that defines this dialog's view
     */
    public InAppMessageDialog(Context context, List<InappMessage> messages, int dialogLayoutRsId) {
        // The content view must be set before the findViewById calls below, because they look up
        // ids in it.
        super(context, R.style.WebViewDialogTheme);
        setContentView(dialogLayoutRsId);
        // Points the shared handler at this dialog before any page loads, so customUrlAction
        // receives this instance until a later constructor overwrites it.
        customUrlHandler.dialog = this;

        topLayout = findViewById(R.id.HelloMessageDialog_TopLayout);
        toolbarLayout = findViewById(R.id.InAppMsgToolbarLayout);
        closeButton = findViewById(R.id.HelloMessageDialog_CloseButton);
        closeButton.setOnClickListener(closeListener);

        helloWebView = (WebView) findViewById(R.id.HelloMessageDialog_HelloWebView);
        helloWebView.setVisibility(View.INVISIBLE);
        // Each WebView gets its link handling from attachAsLinkHandler and is then given the
        // shared custom handler, whose handleUrlLoading forwards clicked links to customUrlAction.
        InappBrowserActivity.attachAsLinkHandler(helloWebView, null, true).setExtraUrlHandler(customUrlHandler);
        updateWebView = (WebView) findViewById(R.id.HelloMessageDialog_UpdateWebView);
        InappBrowserActivity.attachAsLinkHandler(updateWebView, null, true).setExtraUrlHandler(customUrlHandler);
        // In list mode only helloWebView ever shows content, so the update and EOL views are GONE
        // and take no space.
        updateWebView.setVisibility(View.GONE);
        eolWebView = (WebView) findViewById(R.id.HelloMessageDialog_EOLWebView);
        InappBrowserActivity.attachAsLinkHandler(eolWebView, null, true).setExtraUrlHandler(customUrlHandler);
        eolWebView.setVisibility(View.GONE);

        //Init TextView
        messageText = (TextView) findViewById(R.id.inAppMsgTxt);
        // Stays invisible until showCurrentMessage takes the text path; ScrollingMovementMethod
        // lets long text scroll inside the TextView.
        messageText.setVisibility(View.INVISIBLE);
        messageText.setMovementMethod(new ScrollingMovementMethod());

        helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The radio-button strip belongs to the three-HTML mode and is removed from the layout
        // here.
        topLayout.setVisibility(View.GONE);

        // The toolbar is only wired when there is more than one message. Otherwise countText stays
        // null, which is why showCurrentMessage guards it with the same size > 1 test; INVISIBLE
        // keeps the toolbar's space.
        if (messages != null && messages.size() > 1) {
            toolbarLayout.setVisibility(View.VISIBLE);
            leftButton = (ImageButton) findViewById(R.id.InAppMsgToolbarBtnLeft);
            // navigationClickListener is declared below the constructor, but as an instance field
            // initializer it is already assigned when this body runs.
            leftButton.setOnClickListener(navigationClickListener);
            rightButton = (ImageButton) findViewById(R.id.InAppMsgToolbarBtnRight);
            rightButton.setOnClickListener(navigationClickListener);

            countText = (TextView) findViewById(R.id.InAppMsgToolbarCountTxt);

        } else {
            toolbarLayout.setVisibility(View.INVISIBLE);
        }

        this.messages = messages;
        currentIndex = 0;
        // For a null or empty list nothing is shown and currentMessage stays null.
        if (messages != null && messages.size() > 0) {
            currentMessage = messages.get(currentIndex);

            showCurrentMessage();
        }

        // transparent backgrounds for the simplified layout
        if (dialogLayoutRsId == R.layout.in_app_message_dialog2) {
            helloWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            updateWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            eolWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
        } else {
            helloWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
            updateWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
            eolWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        }

    }

    /**
     * True when i is a usable index into dialog.messages and false for a null list. With 3
     * messages, indexes 0 to 2 pass and -1 or 3 fail.
     */
    static boolean isIndexValid(InAppMessageDialog dialog, int i) {
        return dialog.messages != null && i >= 0 && i < dialog.messages.size();
    }

    private final View.OnClickListener navigationClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Bounds are checked before the index moves, so clicks at either end do nothing. With
            // 3 messages at index 2, right tests 3, fails and changes nothing; left tests 1,
            // passes, sets the index to 1, and the counter reads "2 / 3".
            if (v == leftButton) {
                if (isIndexValid(InAppMessageDialog.this, (currentIndex - 1))) {
                    currentMessage = messages.get(--currentIndex);
                    showCurrentMessage();
                }
            } else if (v == rightButton) {
                if (isIndexValid(InAppMessageDialog.this, (currentIndex + 1))) {
                    currentMessage = messages.get(++currentIndex);
                    showCurrentMessage();
                }
            }
        }
    };

    /**
     * Renders currentMessage into helloWebView or messageText, hiding the other, then reports it
     * as shown through InappMsgService.confirmMessage.
     */
    private void showCurrentMessage() {
        if (currentMessage == null) {
            return;
        }
        if (messages.size() > 1) {
            // The counter is one-based: index 0 of 4 messages reads "1 / 4".
            countText.setText((currentIndex + 1) + " / " + messages.size());
        }
        if (currentMessage.getType().equals("HTML")) {
            messageText.setVisibility(View.INVISIBLE);
            helloWebView.setVisibility(View.VISIBLE);
            try {
                // The downloaded HTML file is preferred; without one, the message text itself is
                // passed to loadUrl as the address.
                String path = currentMessage.getDownloadedHtmlMsgFileUrl();
                if (path == null) {
                    path = currentMessage.getMessgeText();
                }
                helloWebView.loadUrl(path);
                // Confirmation runs only after loadUrl returns without throwing. An exception
                // anywhere in this block, including from confirmMessage, is dropped without
                // logging and leaves the message unconfirmed.
                InappMsgService.get().confirmMessage(null, currentMessage);
            } catch (Exception e) {
                // failures while showing or confirming the message are ignored
            }
        } else { // text type
            try {
                messageText.setVisibility(View.VISIBLE);
                helloWebView.setVisibility(View.INVISIBLE);
                // The views are switched before setText, so a throwing getter still leaves the
                // TextView showing its previous text.
                messageText.setText(currentMessage.getMessgeText());
                InappMsgService.get().confirmMessage(null, currentMessage);
            } catch (Exception e) {
                // failures while showing or confirming the message are ignored
            }
        }
    }

    /**
     * Please use:<br>
     * {@link #setCustomUrlHandler(InAppMessageCustomUrlHandler)} for further customization of actions taken after
     * clicking various links on the In-App HTML message.
     *
     * @see InappBrowserActivity#attachAsLinkHandler(WebView, String, boolean)
     */
    public static void setCustomUrlHandler(InAppMessageCustomUrlHandler customUrlHandler) {
        // To reach a dialog, this must be called before that dialog is constructed: constructors
        // read the field once when wiring the WebViews and setting the handler's dialog.
        InAppMessageDialog.customUrlHandler = customUrlHandler;
    }

    /**
     * To customize {@link InAppMessageDialog} you can extend this class and assign an instance to
     * {@link InAppMessageDialog#setCustomUrlHandler(InAppMessageCustomUrlHandler)}. Your
     * {@link #customUrlAction(InAppMessageDialog, WebView, String)} code will be executed after clicking
     * various links on the In-App HTML message.
     */
    public static class InAppMessageCustomUrlHandler implements InappBrowserActivity.ExtraUrlHandler {
        /**
         * Set by each dialog constructor, so it names the most recently constructed dialog that
         * used this handler instance, which need not be the one whose WebView raised the click.
         */
        private InAppMessageDialog dialog;

        /**
         * Final, so subclasses customize only through customUrlAction. The view and url pass
         * through unchanged, together with the stored dialog.
         */
        @Override
        public final boolean handleUrlLoading(WebView view, String url) {
            return customUrlAction(dialog, view, url);
        }

        /**
         * Override me if necessary!
         *
         * @param dialog current instance of {@link InAppMessageDialog}
         * @param view   webview displaying the in-app Message
         * @param url    clicked URL of a link in the in-app message
         * @return true if the url is handled here, false otherwise
         */
        public boolean customUrlAction(InAppMessageDialog dialog, WebView view, String url) {
            // By default every URL is reported as not handled here.
            return false;
        }
    }

    /**
     * In tab mode each non-null HTML string gets its own WebView and radio button, and a null
     * string disables and hides its button. The first selection goes to hello, else update, else
     * EOL.
     */
    public InAppMessageDialog(Context context, String helloMsgHtml, String updateMsgHtml, String eolMsgHtml, int dialogLayoutRsId) {
        super(context, R.style.WebViewDialogTheme);
        setContentView(dialogLayoutRsId);
        customUrlHandler.dialog = this;

        topLayout = findViewById(R.id.HelloMessageDialog_TopLayout);
        toolbarLayout = findViewById(R.id.InAppMsgToolbarLayout);
        // The reverse of list mode: the radio strip shows, the paging toolbar is hidden and the
        // text view is removed from the layout.
        topLayout.setVisibility(View.VISIBLE);
        toolbarLayout.setVisibility(View.INVISIBLE);

        messageText = (TextView) findViewById(R.id.inAppMsgTxt);
        messageText.setVisibility(View.GONE);

        closeButton = findViewById(R.id.HelloMessageDialog_CloseButton);
        closeButton.setOnClickListener(closeListener);

        helloButton = (RadioButton) findViewById(R.id.HelloMessageDialog_HelloButton);
        // The listeners are attached before the setChecked calls below, so checking a button here
        // already runs its listener and sets WebView visibility.
        helloButton.setOnCheckedChangeListener(helloCheckedListener);
        updateButton = (RadioButton) findViewById(R.id.HelloMessageDialog_UpdateButton);
        updateButton.setOnCheckedChangeListener(updateCheckedListener);
        eolButton = (RadioButton) findViewById(R.id.HelloMessageDialog_EOLButton);
        eolButton.setOnCheckedChangeListener(eolCheckedListener);

        helloWebView = (WebView) findViewById(R.id.HelloMessageDialog_HelloWebView);
        helloWebView.setVisibility(View.INVISIBLE);
        InappBrowserActivity.attachAsLinkHandler(helloWebView, null, true).setExtraUrlHandler(customUrlHandler);
        updateWebView = (WebView) findViewById(R.id.HelloMessageDialog_UpdateWebView);
        updateWebView.setVisibility(View.INVISIBLE);
        InappBrowserActivity.attachAsLinkHandler(updateWebView, null, true).setExtraUrlHandler(customUrlHandler);
        eolWebView = (WebView) findViewById(R.id.HelloMessageDialog_EOLWebView);
        InappBrowserActivity.attachAsLinkHandler(eolWebView, null, true).setExtraUrlHandler(customUrlHandler);
        eolWebView.setVisibility(View.INVISIBLE);

        helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if (helloMsgHtml == null) {
            helloButton.setEnabled(false);
        } else {
            helloButton.setChecked(true);
            helloWebView.setVisibility(View.VISIBLE);

        }

        if (updateMsgHtml == null) {
            updateButton.setEnabled(false);
        } else {
            // Update is preselected only when there is no hello message.
            if (helloMsgHtml == null) {
                updateButton.setChecked(true);
                updateWebView.setVisibility(View.VISIBLE);
            }
        }

        if (eolMsgHtml == null) {
            eolButton.setEnabled(false);
        } else {
            // EOL is preselected only when hello and update are both missing. For example, with
            // hello null and update and EOL present, update is checked and visible and EOL stays
            // INVISIBLE until its button is checked.
            if (helloMsgHtml == null && updateMsgHtml == null) {
                eolButton.setChecked(true);
                eolWebView.setVisibility(View.VISIBLE);
            }
        }

        // deal with button background
        ArrayList<RadioButton> list = new ArrayList<RadioButton>(5);
        // The list collects the buttons of present messages in the order hello, update, EOL, and
        // its size picks the button backgrounds below.
        if (helloMsgHtml == null) {
            helloButton.setVisibility(View.GONE);
        } else {
            try {
                // The HTML becomes UTF-8 bytes, then base64, and loadData is told "base64", so the
                // markup reaches the WebView as given instead of being read as percent-encoded
                // data. Every Java platform supports UTF-8, so the catch is not expected to run.
                helloWebView.loadData(android.util.Base64.encodeToString(helloMsgHtml.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            list.add(helloButton);
        }
        if (updateMsgHtml == null) {
            updateButton.setVisibility(View.GONE);
        } else {
            try {
                updateWebView.loadData(android.util.Base64.encodeToString(updateMsgHtml.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            list.add(updateButton);
        }
        if (eolMsgHtml == null) {
            eolButton.setVisibility(View.GONE);
        } else {
            try {
                eolWebView.loadData(android.util.Base64.encodeToString(eolMsgHtml.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            list.add(eolButton);
        }

        // transparent backgrounds for the simplified toolbar layout
        if (dialogLayoutRsId == R.layout.in_app_message_dialog2) {

            toolbarLayout.setVisibility(View.GONE); // simplified style does not come with navigation toolbar
            if (list.size() == 1) { // hide even the radio button to make it more transparent
                list.get(0).setVisibility(View.INVISIBLE);
            }
            helloWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            updateWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            eolWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            // This returns before the normal-style backgrounds are applied, so two or three
            // visible buttons keep the backgrounds from the layout itself.
            return;
        }

        // below is for normal style
        helloWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        updateWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        eolWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        // Picks segmented backgrounds by how many messages exist. With hello absent and update and
        // EOL present, the list is [updateButton, eolButton], so update gets the left shape and
        // EOL the right; with zero messages nothing changes.
        switch (list.size()) {
            case 1: // hide the radio button altogether to make it look like a TextView
                list.get(0).setVisibility(View.INVISIBLE);
                break;
            case 2:
                list.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
                list.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_right);
                break;
            case 3:
                list.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
                list.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_center);
                list.get(2).setBackgroundResource(R.drawable.hellomessage_button_background_right);
                break;
            default:
                break;
        }
    }

    /**
     * Acts only when a button becomes checked and does nothing on uncheck, so the listener of the
     * newly checked button decides which single WebView is visible.
     */
    private CompoundButton.OnCheckedChangeListener helloCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                helloWebView.setVisibility(View.VISIBLE);
                updateWebView.setVisibility(View.INVISIBLE);
                eolWebView.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Same as the hello listener, but makes only updateWebView visible.
     */
    private CompoundButton.OnCheckedChangeListener updateCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                updateWebView.setVisibility(View.VISIBLE);
                helloWebView.setVisibility(View.INVISIBLE);
                eolWebView.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Same as the hello listener, but makes only eolWebView visible.
     */
    private CompoundButton.OnCheckedChangeListener eolCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                updateWebView.setVisibility(View.INVISIBLE);
                helloWebView.setVisibility(View.INVISIBLE);
                eolWebView.setVisibility(View.VISIBLE);
            }
        }
    };
}
