/*
 * Shows a dialog in one of two modes: a queue of pending in-app messages paged one at a time, or
 * up to three fixed HTML texts (hello, update, eol) switched by radio buttons. onCreate reads
 * every setting from the fragment arguments, and onCreateView inflates the chosen layout and picks
 * the mode by whether the pending list has any entries. In message mode the hello web view or the
 * plain text view is reused for each message; showInAppMsg fills one of them from mCurrentInAppMsg
 * and then reports the message through onMessageLoaded. A static flag decides whether web view
 * links go to an external app or to the in-app browser handler, and onStart can stretch the window
 * to fill the screen.
 */
package com.obnomex.uilib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.P4PDialogFragment;
import com.obnomex.p4p.P4PWebViewClient;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4plib.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class InAppMessageDialogFragment extends P4PDialogFragment {

	protected static final String LOG_TAG = InAppMessageDialogFragment.class.getSimpleName();
	
	/**
	 * When set, links in the message web views are opened in an external browser
	 * instead of the in-app browser.
	 */
	public static boolean OPENS_LINKS_IN_EXTERNAL_BROWSER = false; 
	
	/**
	 * Layout inflated in onCreateView; when it equals in_app_message_dialog2 the web views get a
	 * transparent background instead of white and the layout-specific button handling is used.
	 */
	protected int dialogLayoutResId;
	protected View mCloseButton;
	protected WebView mHelloMessageWebView;
	/**
	 * Read in onCreate and applied in onStart, once the dialog window exists.
	 */
	protected boolean shouldDialogBeFullScreen = false;
	protected WebView mUpdateMessageWebView;
	protected WebView mEolMessageWebView;
	protected RadioButton mHelloMessageRadioButton, 
						  mUpdateMessageRadioButton,
						  mEolMessageRadioButton;
	protected View mHelloToolbar, mInAppToolbar;
	protected TextView mInAppMsgPlainTextView;
	protected ImageButton mInAppMsgLeft, mInAppMsgRight;
	protected TextView mInAppMsgIndicator;
	/**
	 * Null or empty means the hello/update/eol mode; the index and current message below are only
	 * meaningful when it has entries and are changed together, so mCurrentInAppMsg always equals
	 * mInAppMsgs.get(mCurrentInAppMsgIdx) after paging.
	 */
	protected ArrayList<InappMessage> mInAppMsgs = null;
    protected int mCurrentInAppMsgIdx;
    protected InappMessage mCurrentInAppMsg = null;
	
	/**
	 * A null string disables and hides the matching radio button; a non-null one is loaded as HTML
	 * into its own web view.
	 */
	protected String updateMessage, helloMessage, eolMessage;
	
	/**
	 * Bounds check for paging, with no wrap-around: with 3 messages at index 2, asking for 3
	 * returns false, so pressing right on the last message does nothing.
	 */
	protected boolean checkIsNewInAppIdxIsAvailable(int newIdx) {
    	if(mInAppMsgs == null )
    		return false;
		
    	return (newIdx >= 0) && (newIdx < mInAppMsgs.size());
    }
	
	/**
	 * Delegates to onCloseClicked so a subclass can change what closing does without replacing the
	 * listener.
	 */
	protected View.OnClickListener closeClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			onCloseClicked();
		}
		
	};
	
	protected void onCloseClicked(){
		dismiss();
	}
	
	/**
	 * Acts only on the checked callback and ignores the unchecked one, showing its own web view
	 * and hiding the other two; the update and eol listeners below follow the same pattern.
	 */
	protected CompoundButton.OnCheckedChangeListener helloButtonListener = new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				mHelloMessageWebView.setVisibility(View.VISIBLE);
				mUpdateMessageWebView.setVisibility(View.INVISIBLE);
				mEolMessageWebView.setVisibility(View.INVISIBLE);
			}
		}
		
	};
	
	protected CompoundButton.OnCheckedChangeListener updateButtonListener = new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				mUpdateMessageWebView.setVisibility(View.VISIBLE);
				mHelloMessageWebView.setVisibility(View.INVISIBLE);
				mEolMessageWebView.setVisibility(View.INVISIBLE);
			}
		}
		
	};
	
	protected CompoundButton.OnCheckedChangeListener eolButtonListener = new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				mUpdateMessageWebView.setVisibility(View.INVISIBLE);
				mHelloMessageWebView.setVisibility(View.INVISIBLE);
				mEolMessageWebView.setVisibility(View.VISIBLE);
			}
		}
		
	};
	
	/**
	 * One listener serves both arrows and tells them apart by view identity. Example: at index 0
	 * of 3, right moves to index 1 and showInAppMsg updates the indicator to "2 / 3".
	 */
	protected final View.OnClickListener mInAppMsgBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == mInAppMsgLeft) {
				if(checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx - 1)) {
					mCurrentInAppMsgIdx--;
					mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);
					showInAppMsg();
				}
			}
			else if(v == mInAppMsgRight) {
				if(checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx + 1)) {
					mCurrentInAppMsgIdx++;
					mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);
					showInAppMsg();
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null here. Missing keys fall back to Bundle defaults: 0 for
		// the layout id, false for full screen, and null for the strings and list, which selects
		// the hello mode.
		dialogLayoutResId = getArguments().getInt("dialogLayoutResId");
        mInAppMsgs = getArguments().getParcelableArrayList("pendingMessages");
		
		updateMessage = getArguments().getString("updateMessageString");
		helloMessage = getArguments().getString("helloMessageString");
		eolMessage = getArguments().getString("eolMessageString");
		shouldDialogBeFullScreen = getArguments().getBoolean("shouldDialogBeFullScreen");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // attachToRoot is false because the fragment framework adds the returned view itself.
        View v = inflater.inflate(dialogLayoutResId, container, false);

        // A non-empty pending list wins; the hello/update/eol strings are then not shown at all.
        if (mInAppMsgs != null && mInAppMsgs.size()>0) {
            return setOnCreateViewForInAppMsg(v);
        }

        return setOnCreateViewForHelloMsg(v);

    }
	
	/**
	 * Called by showInAppMsg right after the current message is put on screen. It confirms
	 * mCurrentInAppMsg, not the msg parameter, with the service, passing null as the first
	 * argument.
	 */
	protected void onMessageLoaded(InappMessage msg) {
    	InappMsgService.get().confirmMessage(null, mCurrentInAppMsg);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		//Only overriding the layout if the layout is supposed to fill the whole screen.
		//If you want to display the dialog with a certain size, just define it in the layout itself.
		if(getDialog() == null){
			return;
		}
		if(shouldDialogBeFullScreen){
			getDialog().getWindow().setLayout(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.MATCH_PARENT
					);
		}
	}
	
	/**
	 * Link handler for the external-browser setting. The parent client gets the first say, and a
	 * URL it does not consume is handed to whatever app handles ACTION_VIEW. If startActivity
	 * throws, for example because no app can handle the URL, false lets the web view load the URL
	 * itself.
	 */
	public class ExternalBrowserLinkOpenerWebViewClient extends P4PWebViewClient {
		
		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean superResult = super.shouldOverrideUrlLoading(view, url);
			
			if (superResult)
				return true;
			
			try {
				if (url != null) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					return true;
				}
				return false;
			} catch (Throwable t) {
				return false;
			}
		}
	}
	
	/**
	 * Sets up the three-text mode: it binds views, hides the in-app toolbar and plain text,
	 * configures each web view, chooses the initially checked button, loads the HTML, and styles
	 * the visible buttons.
	 */
	protected View setOnCreateViewForHelloMsg(View v){
		mHelloToolbar = v.findViewById(R.id.HelloMessageDialog_TopLayout);
    	mInAppToolbar = v.findViewById(R.id.InAppMsgToolbarLayout);    	

    	mHelloToolbar.setVisibility(View.VISIBLE);
    	mInAppToolbar.setVisibility(View.INVISIBLE);
    	
		mInAppMsgPlainTextView = (TextView)v.findViewById(R.id.inAppMsgTxt);
		mInAppMsgPlainTextView.setVisibility(View.GONE);

		mCloseButton = v.findViewById(R.id.HelloMessageDialog_CloseButton);
		mCloseButton.setOnClickListener(closeClickListener);

		mHelloMessageRadioButton = (RadioButton)v.findViewById(R.id.HelloMessageDialog_HelloButton);
		mHelloMessageRadioButton.setOnCheckedChangeListener(helloButtonListener);

		mUpdateMessageRadioButton = (RadioButton)v.findViewById(R.id.HelloMessageDialog_UpdateButton);
		mUpdateMessageRadioButton.setOnCheckedChangeListener(updateButtonListener);

		mEolMessageRadioButton = (RadioButton)v.findViewById(R.id.HelloMessageDialog_EOLButton);
		mEolMessageRadioButton.setOnCheckedChangeListener(eolButtonListener);
		
		mHelloMessageWebView = (WebView)v.findViewById(R.id.HelloMessageDialog_HelloWebView);
        // All web views start invisible; only the one chosen further down is made visible.
        mHelloMessageWebView.setVisibility(View.INVISIBLE);
        mHelloMessageWebView.setTag(this);
		if (OPENS_LINKS_IN_EXTERNAL_BROWSER) {
			mHelloMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		} else {
			InappBrowserActivity.attachAsLinkHandler(mHelloMessageWebView, null, true);
		}
		
		mUpdateMessageWebView = (WebView)v.findViewById(R.id.HelloMessageDialog_UpdateWebView);
		mUpdateMessageWebView.setVisibility(View.INVISIBLE);
		mUpdateMessageWebView.setTag(this);
		if (OPENS_LINKS_IN_EXTERNAL_BROWSER) {
			mUpdateMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		} else {
			InappBrowserActivity.attachAsLinkHandler(mUpdateMessageWebView, null, true);
		}
		
		mEolMessageWebView= (WebView)v.findViewById(R.id.HelloMessageDialog_EOLWebView);
		if (OPENS_LINKS_IN_EXTERNAL_BROWSER) {
			mEolMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		} else {
			InappBrowserActivity.attachAsLinkHandler(mEolMessageWebView, null, true);
		}
		mEolMessageWebView.setVisibility(View.INVISIBLE);		
		mEolMessageWebView.setTag(this);

        /// Disable hardware acceleration for the web views
        mHelloMessageWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        mUpdateMessageWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        mEolMessageWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

		//Disabling the radiogroup buttons of missing messages and selecting the first available one.
		if(helloMessage == null){	
			mHelloMessageRadioButton.setEnabled(false);
		}else{
			mHelloMessageRadioButton.setChecked(true);
			mHelloMessageWebView.setVisibility(View.VISIBLE);
		}
		
		if(updateMessage == null){
			mUpdateMessageRadioButton.setEnabled(false);
		}else if(helloMessage == null){
			mUpdateMessageRadioButton.setChecked(true);
			mUpdateMessageWebView.setVisibility(View.VISIBLE);
		}

		if(eolMessage == null){
			mEolMessageRadioButton.setEnabled(false);
		}else if(helloMessage == null && updateMessage == null){
			mEolMessageRadioButton.setChecked(true);
			mEolMessageWebView.setVisibility(View.VISIBLE);
		}


		// Collects the buttons that stay visible, in hello, update, eol order, so the styling
		// switch below can tell first, middle and last apart.
		ArrayList<RadioButton> radioButtonArray = new ArrayList<RadioButton>(5);

		if(helloMessage == null){
			mHelloMessageRadioButton.setVisibility(View.GONE);
		}else{
			try {
				// The HTML is Base64-encoded so that characters such as '#' or '%' in it are not
				// read as URL syntax by loadData. UTF-8 is always supported by Java, so the catch
				// is not reached in practice.
				String base64 = Base64.encodeToString(helloMessage.getBytes("UTF-8"), Base64.DEFAULT);
				mHelloMessageWebView.loadData(base64, "text/html; charset=utf-8", "base64");					
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}			
			radioButtonArray.add(mHelloMessageRadioButton);
		}

		if(updateMessage == null){
			mUpdateMessageRadioButton.setVisibility(View.GONE);
		}else{
			try {
				String base64 = Base64.encodeToString(updateMessage.getBytes("UTF-8"), Base64.DEFAULT);
				mUpdateMessageWebView.loadData(base64, "text/html; charset=utf-8", "base64");					
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}				
			radioButtonArray.add(mUpdateMessageRadioButton);
		}		

		if(eolMessage == null){
			mEolMessageRadioButton.setVisibility(View.GONE);
		}else{
			try {
				String base64 = Base64.encodeToString(eolMessage.getBytes("UTF-8"), Base64.DEFAULT);
				mEolMessageWebView.loadData(base64, "text/html; charset=utf-8", "base64");					
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}				
			radioButtonArray.add(mEolMessageRadioButton);
		}		
		
		// In this layout the in-app toolbar is removed entirely, and a lone button is hidden
		// because there is nothing to switch between.
		if(dialogLayoutResId == R.layout.in_app_message_dialog2) {
			mInAppToolbar.setVisibility(View.GONE);
			
            if(radioButtonArray.size() == 1)
                radioButtonArray.get(0).setVisibility(View.INVISIBLE);
            
			mHelloMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
			mUpdateMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
			mEolMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
		}else {
            mHelloMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            mUpdateMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            mEolMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));

            /// Set the background of RadioButtons to reflect the number of buttons shown
            switch(radioButtonArray.size()) {
                case 1:
                    radioButtonArray.get(0).setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    radioButtonArray.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
                    radioButtonArray.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_right);
                    break;
                case 3:
                    radioButtonArray.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
                    radioButtonArray.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_center);
                    radioButtonArray.get(2).setBackgroundResource(R.drawable.hellomessage_button_background_right);
                    break;
            }
        }
		
		return v;
	}
	
	/**
	 * Sets up message mode. Only the hello web view and the plain text view display messages; the
	 * update and eol web views are configured but left gone.
	 */
	protected View setOnCreateViewForInAppMsg(View v) {
        mHelloToolbar = v.findViewById(R.id.HelloMessageDialog_TopLayout);
    	mInAppToolbar = v.findViewById(R.id.InAppMsgToolbarLayout);

        mCloseButton = v.findViewById(R.id.HelloMessageDialog_CloseButton);
		mCloseButton.setOnClickListener(closeClickListener);

        mHelloMessageWebView = (WebView)v.findViewById(R.id.HelloMessageDialog_HelloWebView);
		// File access is enabled on each web view so that loadUrl in showInAppMsg can open file
		// URLs.
		mHelloMessageWebView.getSettings().setAllowFileAccess(true);
        mHelloMessageWebView.setVisibility(View.INVISIBLE);
        mHelloMessageWebView.setTag(this);
		if (OPENS_LINKS_IN_EXTERNAL_BROWSER) {
			mHelloMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		} else {
			InappBrowserActivity.attachAsLinkHandler(mHelloMessageWebView, null, true);
		}
		
		mUpdateMessageWebView = (WebView)v.findViewById(R.id.HelloMessageDialog_UpdateWebView);
		mUpdateMessageWebView.getSettings().setAllowFileAccess(true);
		if (OPENS_LINKS_IN_EXTERNAL_BROWSER) {
			mUpdateMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		} else {
			InappBrowserActivity.attachAsLinkHandler(mUpdateMessageWebView, null, true);
		}
		mUpdateMessageWebView.setVisibility(View.GONE);
		mUpdateMessageWebView.setTag(this);
		
		mEolMessageWebView= (WebView)v.findViewById(R.id.HelloMessageDialog_EOLWebView);
		mEolMessageWebView.getSettings().setAllowFileAccess(true);
		if (OPENS_LINKS_IN_EXTERNAL_BROWSER) {
			mEolMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		} else {
			InappBrowserActivity.attachAsLinkHandler(mEolMessageWebView, null, true);
		}
		mEolMessageWebView.setVisibility(View.GONE);	
		mEolMessageWebView.setTag(this);
		    		
		mInAppMsgPlainTextView = (TextView)v.findViewById(R.id.inAppMsgTxt);
		mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
		///The following is necessary for the scrolling of the plain text view to function properly
		mInAppMsgPlainTextView.setMovementMethod(new ScrollingMovementMethod());
		
		/// Disable hardware acceleration for the web views
        mHelloMessageWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        mUpdateMessageWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        mEolMessageWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
              
        // Arrow buttons and the indicator are bound only when there are at least two messages;
        // showInAppMsg touches the indicator under the same size > 1 condition, so the unbound
        // fields are never used.
        mHelloToolbar.setVisibility(View.GONE);
    	if(mInAppMsgs == null || mInAppMsgs.size() <= 1) {
    		mInAppToolbar.setVisibility(View.INVISIBLE);
    	    
    		///No navigation needed since there is at most one message
    	}else {
            mInAppToolbar.setVisibility(View.VISIBLE);
    		mInAppMsgLeft = (ImageButton)v.findViewById(R.id.InAppMsgToolbarBtnLeft);
            mInAppMsgLeft.setOnClickListener(mInAppMsgBtnListener);

            mInAppMsgRight = (ImageButton)v.findViewById(R.id.InAppMsgToolbarBtnRight);
            mInAppMsgRight.setOnClickListener(mInAppMsgBtnListener);

            mInAppMsgIndicator = (TextView)v.findViewById(R.id.InAppMsgToolbarCountTxt);
    	}
    	
        // Each new view starts again at the first message, even if the user had paged further
        // before the view was recreated.
        mCurrentInAppMsgIdx = 0;

        if(mInAppMsgs != null && mInAppMsgs.size() > 0){
        	mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);
        	showInAppMsg();
        }
		
		// Background choice mirrors the three-text mode: transparent for in_app_message_dialog2,
		// white otherwise.
		if(dialogLayoutResId == R.layout.in_app_message_dialog2) {
			
	        mHelloMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            mUpdateMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            mEolMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
			
		}else {
            mHelloMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            mUpdateMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            mEolMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
		}
		
		return v;
	}
	
	/**
	 * Type "HTML" goes to the web view, preferring the downloaded file URL and otherwise treating
	 * the message text as the URL to load; any other type is shown as plain text. Exceptions
	 * inside either branch are swallowed, and onMessageLoaded is then skipped. loadUrl only starts
	 * the load, so the confirmation is sent before the page has finished loading.
	 */
	protected void showInAppMsg() {
        if(mCurrentInAppMsg == null)
        	return;
        
        if(mInAppMsgs.size() > 1)
        	mInAppMsgIndicator.setText(mCurrentInAppMsgIdx + 1 + " / " + mInAppMsgs.size());
        
        if(mCurrentInAppMsg.getType().equals("HTML")) {
        	mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
        	mHelloMessageWebView.setVisibility(View.VISIBLE);
        	
            try {
                String urlToUse = mCurrentInAppMsg.getDownloadedHtmlMsgFileUrl();
                if(urlToUse == null)
                	urlToUse = mCurrentInAppMsg.getMessgeText();
                
                mHelloMessageWebView.loadUrl(urlToUse);                    
                
                onMessageLoaded(mCurrentInAppMsg);

            } catch (Exception e) {
            }
            
        }else {
        	try {
        		mInAppMsgPlainTextView.setVisibility(View.VISIBLE);
        		mHelloMessageWebView.setVisibility(View.INVISIBLE);
        		
        		// The plain text view is made visible and the web view hidden before the text is
        		// set, so a leftover HTML page is not left showing.
        		mInAppMsgPlainTextView.setText(mCurrentInAppMsg.getMessgeText());

        		onMessageLoaded(mCurrentInAppMsg);
        	}catch(Exception e) {
        	}
        }
    }
}
