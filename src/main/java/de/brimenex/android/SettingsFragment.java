/*
 * Shows the app's settings as a dialog fragment that holds a stack of view containers in one
 * shared NavigationViewContainer. On tablets the root of the stack is the main settings list. On
 * phones the root is a navigation menu, and its settings entry pushes that same main list.
 * Sub-pages are created on first use, cached inside MainSettingsContainer and pushed onto the
 * shared stack. Background tasks report through listener callbacks: coupon redemption and purchase
 * restore come back to the fragment, and the app-id tasks come back to AppIdContainer. setup()
 * only has an effect once onCreateView has built the phone menu, because the menu is what it
 * highlights.
 */
package de.brimenex.android;

import app.data.places.provider.PdfPlacesProvider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppIdRegisterTask;
import com.obnomex.p4p.AppIdUnregisterAllTask;
import com.obnomex.p4p.AppIdUnregisterTask;
import com.obnomex.p4p.P4PRestoreTask;
import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.RedeemCouponTask;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.DocAccessFilter;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.uilib.clouddialog.NavigationViewContainer;
import com.obnomex.uilib.clouddialog.ViewContainter;
import com.obnomex.util.LicencesDialog;

import de.brimenex.android.c1sdk.C1;
import de.brimenex.android.mvvm.kiosk.KioskFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * The fragment is the listener for restore and coupon tasks and the phone key listener, so results
 * from any sub-page arrive here and act on the shared stack.
 */
public class SettingsFragment extends RHPDialogFragment implements P4PRestoreTask.P4PRestoreTaskListener, RedeemCouponTask.CouponRedeemResultListener, View.OnKeyListener
{
	/**
	 * Any exception from the base dismissal is printed and swallowed. Callers such as the tablet
	 * background click and the main-list entries can therefore call it without guarding.
	 */
	@Override
	public void dismiss()
	{
		try
		{
			super.dismiss();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the back key's down event is handled. Every other key, and the back key's up event,
	 * return false so other handlers still see them.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		if ( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) )
		{
			return handleBackPressed();
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * The navigation stack gets the first chance to pop a page. Only when it reports nothing to
	 * pop does the dialog's own back handling run. Any throwable, such as one from a stack that
	 * was never created, also falls through to the base handling.
	 */
	@Override
	public boolean handleBackPressed()
	{
		try
		{
			boolean r = navigationContainer.onBackPressed();
			if(r == true)	return r;			 
		}
		catch(Throwable t)
		{
		}
		return super.handleBackPressed();
	}

	/**
	 * Pops pages without animation until only the root (main list or phone menu) remains. The loop
	 * leaves a stack of zero or one entries untouched, and the method does nothing before the view
	 * exists.
	 */
	public void reset()
	{
		if(this.navigationContainer == null)	return;
		while(this.navigationContainer.getViewControllers().size() > 1)
			this.navigationContainer.popViewController(false);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate( R.layout.settings_fragment, container, false);
		// Only phones route hardware keys through onKey.
		if(isSmartphone())
			v.setOnKeyListener( this);
		this.navigationContainer = (NavigationViewContainer)v.findViewById( R.id.settingsMainContainer);
			// The main list is always built, even on phones, because the menu's settings button
			// pushes this same instance.
			this.mainContainer = new MainSettingsContainer( getMainActivity() );
			// On tablets the main list is the root, and the dialog is pinned to the top-right edge
			// at y 0. Clicks that reach the outer layout itself dismiss it.
			if(isTablet())
			{
				this.navigationContainer.pushViewController( this.mainContainer, false);
				this.setPositionY( 0);
				this.setGravity( Gravity.TOP | Gravity.RIGHT);
				v.findViewById( R.id.settingsMainLayout).setOnClickListener( new View.OnClickListener() { public void onClick(View v) { dismiss(); }});
			}
			else
			{
				// On phones the menu is the root, and menuContainer is assigned only on this path,
				// which is what setup() checks.
				this.menuContainer = new NavigationMenuContainer( getMainActivity());
				this.navigationContainer.pushViewController( this.menuContainer, false);
			}
		return v;
	}
	
	@Override
	public void onResume()
	{
		// While visible, the tablet settings button stays activated; onStop turns it off again.
		// setup() runs on every resume so the menu highlight follows the fragment currently shown.
		super.onResume();
		if(this.isTablet())		getMainActivity().activateSettingsButton( true);
		setup();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		if(this.isTablet())		getMainActivity().activateSettingsButton( false);
	}
	
	/**
	 * Shared by all inner containers through the outer instance: the main list's back button, the
	 * menu's settings button and the coupon success dialog all act on this stack.
	 */
	NavigationViewContainer navigationContainer;
	MainSettingsContainer mainContainer;
	/**
	 * Stays null on tablets, which makes setup() return at once.
	 */
	NavigationMenuContainer menuContainer;
	
	/**
	 * Maps the type of the activity's current fragment to one menu button and highlights it,
	 * clearing the others. The first matching instanceof branch wins. Both theme fragments share
	 * one button. A null fragment clears every highlight. An unmatched type, or a supplement that
	 * is neither leisure nor special topics, makes no call, so the previous highlight stays.
	 * Example: a KioskFragment activates kioskButton and deactivates the other eleven.
	 */
	public void setup()
	{
		if(this.menuContainer == null ) return;
		NavigationMenuContainer menuC = (NavigationMenuContainer)this.menuContainer;
		RHPFragment f = (RHPFragment)getMainActivity().getCurrentFragment();
		if(f == null)
			menuC.selectItem( null);
		else if(f instanceof TitlePageFragment)
			menuC.selectItem( menuC.titlePageButton);
		else if(f instanceof KioskFragment)
			menuC.selectItem( menuC.kioskButton);
		else if(f instanceof DownloadsFragment)
			menuC.selectItem( menuC.downloadsButton);
		else if(f instanceof FavFragment)
			menuC.selectItem( menuC.favoritesButton);
		else if(f instanceof ThemenFragment)
			menuC.selectItem( menuC.themenButton);
		else if(f instanceof ThemenArticlesFragment)
			menuC.selectItem( menuC.themenButton);
		else if(f instanceof NewsTickerFragment)
			menuC.selectItem( menuC.pfalztickerButton);
		else if(f instanceof C1CardFragment)
			menuC.selectItem( menuC.cardButton);
		else if(f instanceof WeekliFragment)
			menuC.selectItem( menuC.prospekteButton);
		else if(f instanceof SupplementFragment)
		{
			SupplementFragment sp = (SupplementFragment)f;
			if(sp.isFreizeit())
				menuC.selectItem( menuC.freizeitButton);
			else if(sp.isSonderthemen())
				menuC.selectItem( menuC.sonderthemenButton);
		}
	}
	
	/**
	 * Sub-page listing active subscriptions and single issues. Its back button pops only this
	 * page.
	 */
	class ActiveAbosContainer extends ViewContainter implements View.OnClickListener
	{
		public ActiveAbosContainer(Context context)
		{
			super(context);
			this.rootView = LayoutInflater.from( context).inflate( R.layout.sett_active_abos, null);
			this.backButton = this.rootView.findViewById( R.id.backBtn);
			this.backButton.setOnClickListener( this);
			this.listView = this.rootView.findViewById( R.id.settActiveAbosListView);
		}
		
		public void refreshAbos()
		{
			// A fresh adapter is built on each call, and the adapter computes its rows in its
			// constructor, so the list is a snapshot taken when the page is opened.
			this.listView.setAdapter( new ActiveAbosAdapter( getContext(), R.layout.active_abo_list_item, R.string.activeAboTemplate, R.string.activeSingleIssueTemplate));
		}
		
		@Override
		public View getMainView()
		{
			return this.rootView;
		}
		
		@Override
		public void onClick(View view)
		{
			if(view == this.backButton)
			{
				getNavigationController().popViewController( true);
			}			
		}
		
		View rootView;
		View backButton;
		ListView listView;
	}
	
	/**
	 * Builds every row once, as HTML-parsed text. Subscription descriptions come first, then one
	 * row per single issue in ascending document-id order.
	 */
	class ActiveAbosAdapter extends BaseAdapter
	{
		public ActiveAbosAdapter(Context context, int itemLayoutRes, int abosFormatTitle, int singlesFormatTitle)
		{
			this.context = context;
			// The subscription template is passed to getActiveAbosDesc as its title. The
			// single-issue template is later filled with name and date through String.format.
			this.title = context.getString( abosFormatTitle);
			this.itemFormat = context.getString( singlesFormatTitle);
			this.layoutRes = itemLayoutRes;
			PdfPlaces places = PdfPlacesProvider.getPlaces();
			AboModel abo = (AboModel)App.get().abo();
			List<ExternalAbo> allAbosList = ExternalAbo.getValidAbos();
			List<PdfDocument> allDocs = places.getAllDocs();
			// Keyed by document id, so a document reachable both through the subscription and as a
			// purchased single appears only once.
			SparseArray<PdfDocument> singlesDocs = new SparseArray<PdfDocument>();
			
		
			// Only the first valid external subscription is consulted. Every document it grants
			// access to is treated as a listed issue. With no valid subscription, or no document
			// list, this step is skipped.
			if( (allAbosList != null) && (allAbosList.size() > 0)
				&& (allDocs != null) )
			{
				DocAccessFilter completeAbo = allAbosList.get(0);
				for(PdfDocument doc : allDocs)
					if( completeAbo.hasDocAccess( doc))
						singlesDocs.put( doc.getId(), doc);
			}

			// Purchased single issues are added by id. Ids that the places store cannot resolve
			// are dropped, and a repeated id overwrites the same entry.
			for( AboModel.DocItem item : abo.getAllSingleDocs())
			{
				PdfDocument doc = places.findDocumentById( item.getIssueId());
				if(doc != null) singlesDocs.put( doc.getId(), doc);
			}
			
			// Keys are copied into an int array and sorted so rows follow id order. Example: ids
			// 512, 37 and 200 become 37, 200, 512.
			int[] singlesKeys = new int[ singlesDocs.size()];
			for(int iii=0;iii<singlesKeys.length;iii++)
				singlesKeys[iii] = singlesDocs.keyAt( iii);
			Arrays.sort( singlesKeys);
			
			// Descriptions are computed against the time from Settings and use the day.month.year
			// pattern. They are added before any single-issue rows.
			for(String str : abo.getActiveAbosDesc( Settings.get().getTime(), title, null, null, "dd.MM.yyyy"))
			{
				this.items.add( android.text.Html.fromHtml( str));
			}
			// Two-digit day and month followed by a four-digit year, matching the pattern passed
			// to the subscription descriptions above.
			SimpleDateFormat sdf = new SimpleDateFormat( "dd.MM.yyyy");
			for(int i : singlesKeys)
			{
				PdfDocument doc = singlesDocs.get( i);
				// Documents in these three categories never get a row of their own, even when
				// access to them exists.
				if(RHPApp.get().isLeo(doc))
					continue;
				
				if( RHPApp.get().isSonderthemenBundle( doc))
					continue;
				if( RHPApp.get().isProspekte( doc))
					continue;
				
				String date = sdf.format( doc.getReleaseDateFull());
				// The document name fills the first format slot and the formatted release date the
				// second. The result is parsed as HTML, so the template may carry markup.
				this.items.add( android.text.Html.fromHtml( String.format( itemFormat, doc.getName(), date))); 
			}
		}		@Override
		public Object getItem(int arg0)
		{
			// Rows are not exposed as items; getView reads the span list directly.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			TextView e;
			if(v == null)
			{
				v = LayoutInflater.from(context).inflate( this.layoutRes, parent, false);
				e = (TextView)v;
			}
			else
			{
				e = (TextView)v;
			}
			
			Spanned item = this.items.get( position);

			e.setText( item, TextView.BufferType.SPANNABLE);
			return e;
		}
		
		private Context context;
		private String itemFormat;
		private List<Spanned> items = new ArrayList<Spanned>();
		private String title;
		private int layoutRes;
		
	}
	
	/**
	 * Sub-page for the automatic removal of old issues. Every change is written to RHPApp
	 * immediately, with no separate save step.
	 */
	class AutoRemoveContainer extends ViewContainter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
	{
		public AutoRemoveContainer(Context context)
		{
			super(context);
			this.rootView = LayoutInflater.from( context).inflate( R.layout.sett_auto_remove_old_issues, null);
			this.backButton = rootView.findViewById( R.id.backBtn);
			this.backButton.setOnClickListener( this);
			this.autoRemoveSwitch = rootView.findViewById( R.id.settAutoRemoveOldIssuesSwitch);
			// The same stored flag drives the switch, the day layout and both step buttons, and
			// onCheckedChanged keeps them in step afterwards.
			this.autoRemoveSwitch.setChecked( RHPApp.get().oldIssuesAutoDeleteEnabled());
			this.autoRemoveSwitch.setOnCheckedChangeListener( this);
			this.daySettingsLayout = rootView.findViewById( R.id.settAutoRemoveOldIssuesDaySettingsLayout);
			this.daySettingsLayout.setEnabled( RHPApp.get().oldIssuesAutoDeleteEnabled());
			this.plusButton = this.rootView.findViewById( R.id.settAutoRemoveOldIssuesPlus);
			this.plusButton.setOnClickListener( this);
			this.plusButton.setEnabled( RHPApp.get().oldIssuesAutoDeleteEnabled());
			this.minusButton = this.rootView.findViewById( R.id.settAutoRemoveOldIssuesMinus);
			this.minusButton.setOnClickListener( this);
			this.minusButton.setEnabled( RHPApp.get().oldIssuesAutoDeleteEnabled());
			this.daysText = this.rootView.findViewById( R.id.settAutoRemoveOldIssuesDays);
			this.daysText.setText( formatDays( RHPApp.get().getOldIssuesAutoDeleteDays()));
		}
		
		/**
		 * Inserts the count into a string resource, so wording and plural text come from
		 * resources.
		 */
		private String formatDays(int days)
		{
			return getString(R.string.settAutoRemoveDaysCount, Integer.valueOf(days));
		}

		@Override
		public View getMainView()
		{
			return this.rootView;
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Turning the switch off greys out the day controls but keeps the stored day count.
			this.daySettingsLayout.setEnabled( isChecked);
			this.plusButton.setEnabled( isChecked);
			this.minusButton.setEnabled( isChecked);
			RHPApp.get().setOldIssuesAutoDeleteEnabled( isChecked);
		}
		
		/**
		 * Set by either step button and cleared when the page appears. It lets viewWillDisappear
		 * send a single analytics event per visit instead of one per tap.
		 */
		boolean daysChanged;
		
		@Override
		public void onClick(View view)
		{
			if(view == this.backButton)
			{
				getNavigationController().popViewController( true);
			}
			else if(view == this.plusButton)
			{
				// The text shows the value returned by the setter rather than the requested one.
				// Example: a stored 7 requests 8, and the label then shows whatever the setter
				// returned.
				int days = RHPApp.get().setOldIssuesAutoDeleteDays( RHPApp.get().getOldIssuesAutoDeleteDays() + 1);
				this.daysText.setText( formatDays( days));
				this.daysChanged = true;
			}
			else if(view == this.minusButton)
			{
				int days = RHPApp.get().setOldIssuesAutoDeleteDays( RHPApp.get().getOldIssuesAutoDeleteDays() - 1);
				this.daysText.setText( formatDays( days));
				this.daysChanged = true;
			}
		}
		
		View rootView;
		View backButton;
		
		SwitchCompat autoRemoveSwitch;
		View daySettingsLayout;
		View plusButton;
		View minusButton;
		TextView daysText;

		@Override
		public void viewWillAppear()
		{
			super.viewWillAppear();
			this.daysChanged = false;
			GA.trackScreen("NA_Einstellungen_Autom. Ausgaben löschen", getActivity());
			C1.get().trackEvent("NA_Einstellungen_Autom. Ausgaben löschen", C1.C1DocType.Settings, null);
		}

		@Override
		public void viewWillDisappear()
		{
			super.viewWillDisappear();
			// Reports the final day count once, only when a step button was pressed during this
			// visit.
			if(this.daysChanged)
			{
				GA.legacyTrackEvent("Tage beim autm. Löschen", "Einstellungen", String.valueOf(RHPApp.get().getOldIssuesAutoDeleteDays()));
			}
		}
	}
	
	/**
	 * Sub-page for linking devices through an app id. Each network action checks connectivity,
	 * shows a blocking progress dialog and runs a task with this page as listener. Each completion
	 * callback hides the dialog again.
	 */
	class AppIdContainer extends ViewContainter implements View.OnClickListener, AppIdRegisterTask.AppIdRegisterTaskListener, AppIdUnregisterTask.AppIdUnregisterTaskListener, AppIdUnregisterAllTask.AppIdUnregisterAllTaskListener
	{
		public AppIdContainer(Context context)
		{
			super(context);
			this.rootView = LayoutInflater.from( context).inflate(R.layout.sett_appid, null);
			this.backButton = this.rootView.findViewById( R.id.backBtn);
			this.backButton.setOnClickListener( this);
			this.currentAppIdText = this.rootView.findViewById( R.id.settAppIdCurrAppIdTextView);
			
			this.appIdEdit = this.rootView.findViewById( R.id.settAppIdEdit);
			
			this.registerButton = (View)this.rootView.findViewById( R.id.settAppIdRegisterButton);
			this.registerButton.setOnClickListener( this);
			this.sendByMailButton = (View)this.rootView.findViewById( R.id.settAppIdSendByMailButton);
			this.sendByMailButton.setOnClickListener( this);
			this.unregisterButton = (View)this.rootView.findViewById( R.id.settAppIdUnregisterButton);
			this.unregisterButton.setOnClickListener( this);
			this.unregisterAllButton = (View)this.rootView.findViewById( R.id.settAppIdUnregisterAllButton);
			this.unregisterAllButton.setOnClickListener( this);
		}

		@Override
		public View getMainView()
		{
			return this.rootView;
		}
		
		public void onClick(View v)
		{
			if(v == this.backButton)
			{
				getNavigationController().popViewController( true);
				// The id field may still hold focus, so the keyboard is hidden after leaving the
				// page.
				getMainActivity().hideKeyboard( this.rootView);
			}
			else if(v == this.sendByMailButton)
			{
				String subject = getMainActivity().getString( R.string.settAppIdSendByMailSubject);
				// The mail body is built from the stored app id, not from the edit field.
				String body = getMainActivity().getString( R.string.settAppIdSendByMailBody, Settings.get().getAppId());
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setType("message/rfc822");
				// The mailto: data is meant to limit the targets to mail apps. When none can
				// handle it, the ActivityNotFoundException shows a notice instead.
				intent.setData(Uri.parse("mailto:"));
				intent.putExtra( Intent.EXTRA_SUBJECT, subject);
				intent.putExtra( Intent.EXTRA_TEXT, body);
				 
				try
				{
					getMainActivity().startActivity( intent);
				}
				catch(ActivityNotFoundException anf)
				{
					getMainActivity().showMsgOkDialog( 0, R.string.noEmailAppFound, R.string.ok, null);
				}
			}
			else if(v == this.registerButton)
			{
				if(getMainActivity().noNetwork())
					return;
				String id = this.appIdEdit.getText().toString();
				// Ids shorter than 10 characters are rejected locally and no task starts. Example:
				// a 9-character entry only shows the too-short message.
				if(id.length() < 10)
				{
					getMainActivity().showMsgOkDialog( 0, R.string.settAppIdEnterIdTooShort, 0, null);
				}
				else
				{
					getMainActivity().showBlockingProgressDialog();
					AppIdRegisterTask t = new AppIdRegisterTask( id, this);
					t.execute( new Void[]{ null});
				}
			}
			else if(v == this.unregisterButton)
			{
				if(getMainActivity().noNetwork())
					return;
				// Asks for confirmation first. The task then unregisters the id currently stored
				// in Settings; the edit field is not used.
				AlertDialog.Builder ab = new AlertDialog.Builder( getMainActivity());
				ab.setMessage( R.string.settAppIdSureUnregisterDevice);
				ab.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						getMainActivity().showBlockingProgressDialog();
						AppIdUnregisterTask t = new AppIdUnregisterTask( Settings.get().getAppId(), AppIdContainer.this);
						t.execute( new Void[]{ null});
					}
				});
				ab.setNegativeButton( R.string.no, null);
				ab.create().show();
			}
			else if(v == this.unregisterAllButton)
			{
				if(getMainActivity().noNetwork())
					return;
				AlertDialog.Builder ab = new AlertDialog.Builder( getMainActivity());
				ab.setMessage( R.string.settAppIdSureUnregisterAllDevices);
				ab.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						getMainActivity().showBlockingProgressDialog();
						AppIdUnregisterAllTask t = new AppIdUnregisterAllTask( Settings.get().getAppId(), AppIdContainer.this);
						t.execute( new Void[]{ null});
					}
				});
				ab.setNegativeButton( R.string.no, null);
				ab.create().show();
			}
		}
		
		@Override
		public void appIdRegisterCompleted(Platform.AppIdRegisterDeviceResult result)
		{
			getMainActivity().hideBlockingProgressDialog();
			// A null result stands for a failed connection and gets its own message before the
			// status is checked.
			if(result == null)
			{
				getMainActivity().showMsgOkDialog( 0, R.string.errorConnectionFailed, R.string.OK, null);
				return;
			}
			
			if(result.status)
			{
				// Drops any pending keyboard composition before clearing, so stale composing text
				// does not come back.
				this.appIdEdit.clearComposingText();
				this.appIdEdit.setText( "");
				this.currentAppIdText.setText( result.appId);
				getMainActivity().showMsgOkDialog( 0, R.string.settAppIdDeviceRegisterSuccess, R.string.OK, null);
				// Tells doc-access listeners that entitlements may have changed after linking.
				App.get().fireDocAccessUpdated();
			}
			else
			{
				getMainActivity().showMsgOkDialog( 0, R.string.settAppIdDeviceRegisterFailed, R.string.OK, null);
			}
		}
		
		@Override
		public void appIdUnregisterAllCompleted(boolean success)
		{
			getMainActivity().hideBlockingProgressDialog();
			// The field is cleared whatever the outcome. A failure shows no message, and the
			// current-id label is left as it was.
			this.appIdEdit.clearComposingText();
			this.appIdEdit.setText( "");
			if(success)
			{
				getMainActivity().showMsgOkDialog( 0, R.string.settAppIdUnregisterAllDevicesSuccess, 0, null);
			}
		}
		
		@Override
		public void appIdUnregisterCompleted(boolean success)
		{
			getMainActivity().hideBlockingProgressDialog();
			this.appIdEdit.clearComposingText();
			this.appIdEdit.setText( "");
			if(success)
			{
				// After a successful unregister, the label is reread from Settings rather than set
				// to a fixed value.
				this.currentAppIdText.setText( Settings.get().getAppId());
				getMainActivity().showMsgOkDialog( 0, R.string.settAppIdUnregisterDeviceSuccess, 0, null);
				App.get().fireDocAccessUpdated();
			}
		}

		View rootView;
		View backButton;
		TextView currentAppIdText;
		EditText appIdEdit;
		View registerButton;
		View sendByMailButton;
		View unregisterButton;
		View unregisterAllButton;
	}
	
	/**
	 * Coupon entry page. The send button and the keyboard's send action both call the fragment's
	 * sendRedeemCoupon, and the result returns to couponRedeemTaskDone.
	 */
	class CouponContainer extends ViewContainter implements View.OnClickListener, TextView.OnEditorActionListener
	{
		public CouponContainer(Context context)
		{
			super(context);
			this.rootView = LayoutInflater.from( context).inflate(R.layout.sett_redeem_coupon, null);
			this.backButton = this.rootView.findViewById( R.id.backBtn);
			this.backButton.setOnClickListener( this);
			this.codeEdit = this.rootView.findViewById( R.id.couponRedeemAboCodeEdit);
			this.codeEdit.setOnEditorActionListener( this);
			this.sendButton = this.rootView.findViewById( R.id.couponRedeemSendButton);
			this.sendButton.setOnClickListener( this);
		}

		@Override
		public View getMainView()
		{
			return this.rootView;
		}

		@Override
		public void onClick(View view)
		{
			if(view == this.backButton)
			{
				getNavigationController().popViewController( true);
				getMainActivity().hideKeyboard( this.rootView);
			}
			else if(view == this.sendButton)
			{
				if(getMainActivity().noNetwork())
					return;
				sendRedeemCoupon( view);
			}
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			// Returning true consumes the send action; any other editor action gets default
			// handling.
			if(actionId == EditorInfo.IME_ACTION_SEND)
			{
				sendRedeemCoupon( v);
				return true;
			}
			return false;
		}
		
		@Override
		public void viewWillAppear()
		{
			super.viewWillAppear();
			GA.trackScreen("NA_Einstellungen_Aktivierungscode", getActivity());
			C1.get().trackEvent("NA_Einstellungen_Aktivierungscode", C1.C1DocType.Settings, null);
		}

		View rootView;
		View backButton;
		EditText codeEdit;
		View sendButton;
	}
	
	/**
	 * The main settings list. Pages opened inside the dialog are cached in fields and reused on
	 * later visits. Entries that open full-screen fragments first dismiss the dialog on tablets.
	 */
	class MainSettingsContainer extends ViewContainter implements View.OnClickListener, EvReceiver
	{

		@Override
		public View getMainView()
		{
			return this.rootView;
		}
		
		
		public MainSettingsContainer(Activity activity)
		{
			super(activity);
			this.rootView = LayoutInflater.from( activity).inflate( R.layout.settings_main, null);
			this.backButton = this.rootView.findViewById( R.id.backBtn);
			// On tablets this list is the stack root, so there is nothing to go back to.
			if(isTablet())
				this.backButton.setVisibility( View.GONE);
			this.backButton.setOnClickListener( this);
			this.userAccountButton = this.rootView.findViewById( R.id.settMainUserAccountBtn);
			this.userAccountButton.setOnClickListener( this);
			this.couponButton = this.rootView.findViewById( R.id.settMainCouponBtn);
			this.couponButton.setOnClickListener( this);
			this.appModeButton = this.rootView.findViewById( R.id.settMainAppModeBtn);
			this.appModeButton.setOnClickListener( this);
			this.regionButton = this.rootView.findViewById( R.id.settMainRegionBtn);
			this.regionButton.setOnClickListener( this);
			this.activeAbosButton = this.rootView.findViewById( R.id.settMainActiveAbosBtn);
			this.activeAbosButton.setOnClickListener( this);
			this.autoDownloadButton = this.rootView.findViewById( R.id.settMainAutoDownloadBtn);
			this.autoDownloadButton.setOnClickListener( this);
			this.pushButton = this.rootView.findViewById( R.id.settMainPushBtn);
			this.pushButton.setOnClickListener( this);
			this.sdCardButton = this.rootView.findViewById( R.id.settMainSdCardBtn);
			// The storage-location entry is shown, and given a listener, only when more than one
			// storage option exists.
			if(P4PStorageManager.get().multipleFileStorageOptionsAvailable())
			{
				this.sdCardButton.setVisibility( View.VISIBLE);
				this.sdCardButton.setOnClickListener( this);
			}
			else
				this.sdCardButton.setVisibility( View.GONE);
			this.autoRemoveButton = this.rootView.findViewById( R.id.settMainAutoremoveOldIssuesBtn);
			this.autoRemoveButton.setOnClickListener( this);
			this.appIdButton = this.rootView.findViewById( R.id.settMainAppIdBtn);
			this.appIdButton.setOnClickListener( this);
			this.restoreButton = this.rootView.findViewById( R.id.settMainRestoreBtn);
			this.restoreButton.setOnClickListener( this);
			this.helpButton = this.rootView.findViewById( R.id.settMainHelpBtn);
			this.helpButton.setOnClickListener( this);
			this.impressumButton = this.rootView.findViewById( R.id.settMainImpressumBtn);
			this.impressumButton.setOnClickListener( this);
			this.privacyButton = this.rootView.findViewById( R.id.settMainDatenschutzBtn);
			this.privacyButton.setOnClickListener( this);
			this.contactButton = this.rootView.findViewById( R.id.settMainKontaktBtn);
			this.contactButton.setOnClickListener( this);
			// Push settings are hidden on Kindle devices. Otherwise the listener set a few lines
			// above is assigned again.
			if(App.get().AMAZON_KINDLE())
				this.pushButton.setVisibility( View.GONE);
			else
				this.pushButton.setOnClickListener( this);
			this.helloMsgButton = this.rootView.findViewById( R.id.settMainHelloMsgBtn);
			this.helloMsgButton.setOnClickListener( this);
			this.inappMsgButton = this.rootView.findViewById( R.id.settMainInappMsgBtn);
			this.inappMsgButton.setOnClickListener( this);
			this.licensesButton = this.rootView.findViewById( R.id.settLicensesBtn);
			this.licensesButton.setOnClickListener( this);
			// Message-button visibility may depend on app initialisation, so the same setup is
			// repeated when evAppInitDone arrives. Failures during construction are ignored.
			EV.register( "evAppInitDone", this);
			
			try
			{
				getMainActivity().setupHelloMessageBtnVisibility( this.rootView, R.id.settMainHelloMsgBtn, View.GONE);
				getMainActivity().setupInappMessageBtnVisibility( this.rootView, R.id.settMainInappMsgBtn, View.GONE);
			}
			catch( Throwable t)
			{
			}
		}
		
		public boolean uiEvent( String eventId, Object data)
		{
			// Returns false once the fragment is detached, and does no view work then. Otherwise
			// it reports true.
			if(!isAdded())	return false;
			
			if(eventId.equalsIgnoreCase( "evAppInitDone"))
			{
				getMainActivity().setupHelloMessageBtnVisibility( this.rootView, R.id.settMainHelloMsgBtn, View.GONE);
				getMainActivity().setupInappMessageBtnVisibility( this.rootView, R.id.settMainInappMsgBtn, View.GONE);
			}
				
			return isAdded();
		}

		@Override
		public void viewWillAppear()
		{
			super.viewWillAppear();
			
			// On tablets the list is the long-lived root, so message-button visibility is
			// refreshed every time it appears.
			if(isTablet())
			{
				try
				{
					getMainActivity().setupHelloMessageBtnVisibility( this.rootView, R.id.settMainHelloMsgBtn, View.GONE);
					getMainActivity().setupInappMessageBtnVisibility( this.rootView, R.id.settMainInappMsgBtn, View.GONE);
				}
				catch( Throwable t)
				{
				}
			}
			
			GA.trackScreenView("Einstellungen", "Einstellungen");
			C1.get().trackEvent("NA_Einstellungen", C1.C1DocType.Settings, null);
		}
		
		public void onClick(View view)
		{
			if(view == this.backButton)
			{
				// Goes through the shared stack, the same path as the hardware back key.
				navigationContainer.onBackPressed();
			}
			else if(view == this.userAccountButton)
			{
				getMainActivity().showUserAccountSettings();
				GA.trackEvent("einstellungen_meinkonto", null);
			}
			else if(view == this.couponButton)
			{
				NavigationViewContainer nivComp = getNavigationController();
				// Reuses the cached coupon page, creating it on first use, and clears any code
				// typed on an earlier visit before showing it.
				if(this.couponContainer == null)
					this.couponContainer = new CouponContainer( getContext());
				this.couponContainer.codeEdit.setText( "");				
				nivComp.pushViewController( this.couponContainer == null ? this.couponContainer = new CouponContainer( getContext()) : this.couponContainer, true);
				GA.trackEvent("einstellungen_aktivierungscode", null);
			}
			else if(view == this.appModeButton)
			{
				// A full-screen fragment would sit behind the tablet dialog, so the dialog is
				// dismissed first.
				if(isTablet())
					getMainActivity().getSettingsFragment().dismiss();
				getMainActivity().showAppModeSetupFragment( false);	
				GA.trackEvent("einstellungen_bev_darstellung", null);
			}
			else if(view == this.regionButton)
			{
				if(isTablet())
					getMainActivity().getSettingsFragment().dismiss();
				getMainActivity().showRegionsFragment( false);
				GA.trackEvent("einstellungen_bev_lokalausgabe", null);
			}
			else if(view == this.activeAbosButton)
			{
				NavigationViewContainer nivComp = getNavigationController();
				if(this.activeAbosContainer == null)
					this.activeAbosContainer = new ActiveAbosContainer( getContext());
				// Rebuilds the rows before pushing, so a reused page shows current data.
				this.activeAbosContainer.refreshAbos();
				nivComp.pushViewController( this.activeAbosContainer == null ? this.activeAbosContainer = new ActiveAbosContainer( getContext()) : this.activeAbosContainer, true);
			}
			else if(view == this.autoDownloadButton)
			{
				if(isTablet())
					getMainActivity().getSettingsFragment().dismiss();
				getMainActivity().showAutoDownloadSettings( false);
			}
			else if(view == this.pushButton)
			{
				if(isTablet())
					getMainActivity().getSettingsFragment().dismiss();
				getMainActivity().showPushSettings( false);
				GA.trackEvent("einstellungen_push_benach_verwalten", null);
			}
			else if(view == this.sdCardButton)
			{
				P4PStorageManager.get().showStandardStorageOptionsDialog( getActivity());
				GA.trackEvent("einstellungen_speicherort", null);
			}
			else if(view == this.autoRemoveButton)
			{
				NavigationViewContainer nivComp = getNavigationController();
				if(this.autoRemoveContainer == null)
					this.autoRemoveContainer = new AutoRemoveContainer( getContext());
				nivComp.pushViewController( this.autoRemoveContainer == null ? this.autoRemoveContainer = new AutoRemoveContainer( getContext()) : this.autoRemoveContainer, true);
				GA.trackEvent("einstellungen_ausgabe_loeschen", null);
			}
			else if(view == this.appIdButton)
			{
				NavigationViewContainer nivComp = getNavigationController();
				if(this.appIdContainer == null)
					this.appIdContainer = new AppIdContainer( getContext());
				// The label is refreshed from Settings on every open, since an earlier visit may
				// have changed the id.
				this.appIdContainer.currentAppIdText.setText( Settings.get().getAppId());
				nivComp.pushViewController( this.appIdContainer == null ? this.appIdContainer = new AppIdContainer( getContext()) : this.appIdContainer, true);
			}
			else if(view == this.restoreButton)
			{
				if(getMainActivity().noNetwork())
					return;
				// The restore result arrives in p4pRestoreDone on the fragment, not in this
				// container.
				new P4PRestoreTask( SettingsFragment.this, getMainActivity()).execute( true);
				GA.trackEvent("einstellungen_einkauf_wiederherstellen", null);
			}
			else if(view == this.helpButton)
			{
				// Each help, legal or privacy page is opened by a configuration key, not a literal
				// address.
				getMainActivity().showInappWebView( "FaqUrl");
				GA.trackEvent("einstellungen_hilfe_tutorial", null);
			}
			else if(view == this.impressumButton)
			{
				getMainActivity().showInappWebView( "ImpressumUrl");
				GA.trackEvent("einstellungen_impressum", null);
			}
			else if(view == this.privacyButton)
			{
				getMainActivity().showInappWebView( "PrivacyUrl");
				GA.trackEvent("einstellungen_datenschutz", null);
			}
			else if(view == this.contactButton)
			{
				getMainActivity().launchFeedbackEmail();
				GA.trackEvent("einstellungen_kontakt", null);
			}
			else if(view == this.helloMsgButton)
			{
				getMainActivity().layoutShowAllHelloMessages( this.helloMsgButton);
			}
			else if(view == this.inappMsgButton)
			{
				getMainActivity().layoutShowAllInappMessages( this.inappMsgButton);
			}
			else if(view == this.licensesButton)
			{
				LicencesDialog.showLicences(getMainActivity());
				GA.trackEvent("einstellungen_open_source_lizenz", null);
			}
		}
		
		View rootView;
		View backButton;
		View userAccountButton;
		View couponButton;
		View activeAbosButton;
		View regionButton;
		View appModeButton;
		View autoDownloadButton;
		View sdCardButton;
		View pushButton;
		
		View autoRemoveButton;
		View appIdButton;
		View restoreButton;
	
		View helpButton;
		View impressumButton;
		View privacyButton;
		View contactButton;
		View inappMsgButton;
		View helloMsgButton;
		View licensesButton;
		
		CouponContainer couponContainer;
		ActiveAbosContainer activeAbosContainer;
		AutoRemoveContainer autoRemoveContainer;
		AppIdContainer appIdContainer;
	}
	
	/**
	 * Phone drawer menu and stack root. Most items switch the activity's fragment and close the
	 * drawer, while the settings item pushes the main list. The login button's text and visibility
	 * follow the active external subscription and are refreshed on appear and on
	 * evDocAccessUpdated.
	 */
	class NavigationMenuContainer extends ViewContainter implements View.OnClickListener, EvReceiver
	{
		public NavigationMenuContainer(Activity a)
		{
			super(a);
			this.rootView = LayoutInflater.from( a).inflate( R.layout.sett_app_nav, null);
			this.loginButton = (TextView)this.rootView.findViewById( R.id.menu_btn_login);
			this.loginButton.setOnClickListener( this);
			this.settingsButton = (TextView)this.rootView.findViewById( R.id.menu_btn_settings);
			this.settingsButton.setOnClickListener( this);
			this.titlePageButton = (TextView)this.rootView.findViewById( R.id.menu_btn_titlepage);
			this.titlePageButton.setOnClickListener( this);
			this.kioskButton = (TextView)this.rootView.findViewById( R.id.menu_btn_kiosk);
			this.kioskButton.setOnClickListener( this);
			this.downloadsButton = (TextView)this.rootView.findViewById( R.id.menu_btn_donwloads);
			this.downloadsButton.setOnClickListener( this);
			this.favoritesButton = (TextView)this.rootView.findViewById( R.id.menu_btn_favoriten);
			this.favoritesButton.setOnClickListener( this);
			this.themenButton = (TextView)this.rootView.findViewById( R.id.menu_btn_themenagent);
			this.themenButton.setOnClickListener( this);
			this.pfalztickerButton = (TextView)this.rootView.findViewById( R.id.menu_btn_pfalzticker);
			this.pfalztickerButton.setOnClickListener( this);
			this.freizeitButton = (TextView)this.rootView.findViewById( R.id.menu_btn_freizeit);
			this.freizeitButton.setOnClickListener( this);
			this.sonderthemenButton = (TextView)this.rootView.findViewById( R.id.menu_btn_sonderthemen);
			this.sonderthemenButton.setOnClickListener( this);
			this.prospekteButton = (TextView)this.rootView.findViewById( R.id.menu_btn_prospekte);
			this.prospekteButton.setOnClickListener( this);
			this.cardButton = (TextView)this.rootView.findViewById( R.id.menu_btn_card);
			this.cardButton.setOnClickListener( this);
			this.searchEdit = (EditText)this.rootView.findViewById( R.id.menu_search_edit);
			this.searchEdit.setOnEditorActionListener( new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Every editor action is consumed, but only the search action starts the
					// global search.
					if(actionId == EditorInfo.IME_ACTION_SEARCH)
					{
						getMainActivity().gotoGlobalSearchFragment( searchEdit);	
					}
					return true;
				}
			});
			this.searchButton = (View)this.rootView.findViewById( R.id.menu_search_button);
			this.searchButton.setOnClickListener( this);
			EV.register( "evDocAccessUpdated", this);
			updateLoginButton();
		}

		@Override
		public View getMainView()
		{
			return this.rootView;
		}

		public void onClick(View v)
		{
			if(v == this.loginButton)
			{
				// Without an active external subscription this opens login. With one, a
				// confirmation dialog leads to a full logout.
				if(RHPApp.get().getActiveExtAbo() == null)
				{
					getMainActivity().showLoginFragment( false);
				}
				else
				{
					new AlertDialog.Builder( SettingsFragment.this.getMainActivity())
							.setTitle(R.string.logoutConfirmationDialogTitle)
							.setMessage(getString(R.string.logoutConfirmationDialog))
							.setPositiveButton(getString(R.string.logoutConfirmationDialogConfirm),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialogInterface, int i) {
											RHPApp.get().getActiveExtAbo().fullLogout(getActivity());
										}
									})
							.setNegativeButton(getString(R.string.logoutConfirmationDialogCancel), null)
							.show();
				}
			}
			else if(v == this.settingsButton)
			{
				// Pushes the shared main list onto the menu's stack; the drawer stays open.
				navigationContainer.pushViewController( mainContainer, true);
				GA.trackEvent("menu_einstellungen", null);
			}
			else if(v == this.titlePageButton)
			{
				getMainActivity().gotoTitlePageFragment();
				getMainActivity().closeDrawerMenu();
				// Only this entry highlights itself here; the others get their highlight from
				// setup() on the next resume.
				selectItem( this.titlePageButton);
			}
			else if(v == this.kioskButton)
			{
				getMainActivity().gotoKioskFragment();
				getMainActivity().closeDrawerMenu();
				GA.trackEvent("menu_kiosk", null);
			}
			else if(v == this.downloadsButton)
			{
				getMainActivity().gotoDownloadsFragment();
				getMainActivity().closeDrawerMenu();
				GA.trackEvent("menu_downloads", null);
			}
			else if(v == this.favoritesButton)
			{
				getMainActivity().gotoFavFragment();
				getMainActivity().closeDrawerMenu();
				GA.trackEvent("menu_favoriten", null);
			}
			else if(v == this.themenButton)
			{
				getMainActivity().gotoThemenFragment();
				getMainActivity().closeDrawerMenu();
				GA.trackEvent("menu_themenagent", null);
			}
			else if(v == this.pfalztickerButton)
			{
				getMainActivity().gotoNewsTickerFragment();
				getMainActivity().closeDrawerMenu();
				GA.trackEvent("menu_pfalzticker", null);
			}
			else if(v == this.freizeitButton)
			{
				getMainActivity().gotoFreizeitSupplementFragment();
				getMainActivity().closeDrawerMenu();
				GA.trackEvent("menu_freizeit", null);
			}
			else if(v == this.sonderthemenButton)
			{
				getMainActivity().gotoSonderthemenSupplementFragment();
				getMainActivity().closeDrawerMenu();
				GA.trackEvent("menu_sonderthemen", null);
			}
			else if(v == this.prospekteButton)
			{
				getMainActivity().gotoProspekteSupplementFragment();
				getMainActivity().closeDrawerMenu();
				GA.trackEvent("menu_prospekte", null);
			}
			else if(v == this.cardButton)
			{
				getMainActivity().gotoCardFragment();
				getMainActivity().closeDrawerMenu();
				GA.trackEvent("menu_brimenex_card", null);
			}
			else if(v == this.searchButton)
			{
				getMainActivity().gotoGlobalSearchFragment( this.searchEdit);
			}
		}
		
		@Override
		public boolean uiEvent(String eventId, Object data)
		{
			// Once detached it returns false and leaves the views alone.
			if(!isAdded())	return false;
			
			if(eventId.equalsIgnoreCase("evDocAccessUpdated"))
			{
				updateLoginButton();
			}
				
			return isAdded();
		}
		
		@Override
		public void viewWillAppear()
		{
			super.viewWillAppear();
			updateLoginButton();
		}
		
		/**
		 * Text is chosen by whether an external subscription is active, and visibility by
		 * hideLoginOptions. It does nothing before the view exists or after the fragment is
		 * detached, and any throwable is ignored.
		 */
		protected void updateLoginButton()
		{
			if((this.loginButton == null) || !isAdded())	return;
			try
			{
				TextView tv = this.loginButton;
				if(RHPApp.get().getActiveExtAbo() == null)
					tv.setText( R.string.extAboLogin);
				else
					tv.setText( R.string.extAboLogout);
				
				if( RHPApp.get().hideLoginOptions())
				{
					this.loginButton.setVisibility( View.GONE);
				}
				else
					this.loginButton.setVisibility( View.VISIBLE);
			}
			catch( Throwable t)
			{
			}
		}
		
		/**
		 * Deactivates each of the twelve menu buttons except v, then activates v. Passing null
		 * clears them all. Example: selectItem(cardButton) leaves only cardButton activated.
		 */
		public void selectItem(View v)
		{
			if(this.titlePageButton != v)
				deactivate( this.titlePageButton);
			if(this.kioskButton != v)
				deactivate( this.kioskButton);
			if(this.downloadsButton != v)
				deactivate( this.downloadsButton);
			if(this.favoritesButton != v)
				deactivate( this.favoritesButton);
			if(this.themenButton != v)
				deactivate( this.themenButton);
			if(this.loginButton != v)
				deactivate( this.loginButton);
			if(this.settingsButton != v)
				deactivate( this.settingsButton);
			if(this.pfalztickerButton != v)
				deactivate( this.pfalztickerButton);
			if(this.freizeitButton != v)
				deactivate( this.freizeitButton);
			if(this.sonderthemenButton != v)
				deactivate( this.sonderthemenButton);
			if(this.prospekteButton != v)
				deactivate( this.prospekteButton);
			if(this.cardButton != v)
				deactivate( this.cardButton);
			if(v != null)
				v.setActivated( true);
		}
		
		/**
		 * Null-tolerant so selectItem can pass any button field unchecked.
		 */
		public void deactivate(View v)
		{
			if(v == null)
				return;
			
			v.setActivated( false);
		}
		
		View rootView;
		TextView loginButton;
		TextView settingsButton;
		TextView titlePageButton;
		TextView kioskButton;
		TextView downloadsButton;
		TextView favoritesButton;
		TextView themenButton;
		TextView pfalztickerButton;
		TextView freizeitButton;
		TextView sonderthemenButton;
		TextView prospekteButton;
		TextView cardButton;
		EditText searchEdit;
		View searchButton;
	}
	
	@Override
	public void couponRedeemTaskDone(Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> coupons)
	{
		// Success needs both a completed communication and at least one redeemed coupon.
		// Confirming the dialog pops the coupon page, which is the top of the stack.
		if(coupons.comStatus && coupons.result.size() > 0)
		{
			getMainActivity().showMsgOkDialog( 0, R.string.gutschein_code_completed, 0,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1)
					{
						navigationContainer.popViewController( true);
					}
				});
			App.get().fireDocAccessUpdated();
			GA.legacyTrackEvent("Aktivierungscode", "Einstellungen", null);
		}
		else
		{
			// A completed exchange with no coupons means the code was refused; a failed exchange
			// means a network error.
			getMainActivity().showMsgOkDialog( 0,coupons.comStatus ? R.string.gutschein_code_failed : R.string.networkErrorTryAgain, 0, null);
		}
	}
	
	public void sendRedeemCoupon(View v)
	{
		// Looks up the code field through the clicked view's root, so this works whether called
		// from the send button or from the field itself.
		String code = ((EditText)v.getRootView().findViewById( R.id.couponRedeemAboCodeEdit)).getText().toString();
		// Codes shorter than 8 characters never reach the task. Example: a 7-character code only
		// shows the too-short message.
		if(code.length() < 8)
		{
			getMainActivity().showMsgOkDialog( 0, R.string.gutschein_code_failed_too_short, 0, null);
			return;
		}
		
		RedeemCouponTask t = new RedeemCouponTask( getMainActivity(), this);
		t.execute( code);
	}

	@Override
	public void p4pRestoreDone(boolean success)
	{
		// Reports either outcome in a simple dialog, but notifies doc-access listeners only after
		// a successful restore.
		AlertDialog.Builder ab = new AlertDialog.Builder( getMainActivity());
		ab.setMessage( success ? R.string.abo_restore_comlpeted : R.string.abo_restore_failed);
		ab.setPositiveButton( android.R.string.ok, null);
		ab.create().show();
		if(success)
			App.get().fireDocAccessUpdated();
	}
}
