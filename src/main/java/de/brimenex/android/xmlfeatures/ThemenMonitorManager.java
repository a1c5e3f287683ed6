/*
 * Keeps the app's list of topic-monitor themes, stores it in a binary ".themes" file under the
 * storage directory and keeps it in step with a server whose address is the "TopicMonitor"
 * parameter of the main JSON. Every server operation (create, load the list, remove themes or
 * articles, download articles, sync article ids, activate) runs as a P4PAsyncTask on one
 * single-thread executor, so tasks run strictly in the order they are queued. Background parts do
 * HTTP and parsing, and the UI-thread callbacks hide progress dialogs and notify weakly held
 * listeners. Loading the list chains follow-up download and id-sync tasks. init must run before
 * get returns anything but null.
 */
package de.brimenex.android.xmlfeatures;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.gui.ProgressDialogProvider;

import de.brimenex.android.RHPApp;
import de.brimenex.android.c1sdk.RHPExternalAboC1;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemenMonitorManager
{

	/**
	 * Posted through EV together with the Theme whenever dispatchThemeUpdate reports a finished
	 * update.
	 */
	static public final String EV_THEME_UPDATED = "evThemeUpdated";
 	/**
 	 * Set only by init; get returns null until init has run, and a second init replaces the
 	 * instance.
 	 */
 	private static ThemenMonitorManager instance;
	
	/**
	 * Listeners are weak keys, so a listener that is no longer referenced elsewhere drops out
	 * without removeListener; the Void values carry nothing.
	 */
	private WeakHashMap<ThemenMonitorManagerListener,Void> listeners = new WeakHashMap<ThemenMonitorManagerListener,Void>();
	
	private File storageDir;
	/**
	 * Shared between the UI thread and the executor thread; it is replaced or edited under the
	 * manager's monitor in loadThemesFromServer and RemoveThemesTask, and saveThemes locks the
	 * same monitor.
	 */
	private List<Theme> themes;
	/**
	 * One worker thread, so a task queued from another task's onPostExecute starts only after all
	 * tasks queued before it have finished.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	
	
	
	public static void init(String storageDir){
		instance = new ThemenMonitorManager(storageDir);
	}
	/**
	 * Reads the saved themes, attaches each theme's stored articles from ArticleManager, then
	 * clears the pending activation flag; ArticleManager.get() must therefore be usable before
	 * init is called.
	 */
	private ThemenMonitorManager(String storageDir)
	{
		super();
		this.storageDir = new File(storageDir);
		// Creates the directory on first use so both this read and later saveThemes writes find
		// it.
		if ( !this.storageDir.exists() ) this.storageDir.mkdirs();
		themes = new ArrayList<Theme>();
		synchronized (this){
			themes.clear();
			FileInputStream fis = null;
			try{
				File themesFile = new File(this.storageDir,".themes");
				if ( themesFile.exists() ){
					fis = new FileInputStream(themesFile);
					DataInputStream dis = null;
					try{
						dis = new DataInputStream(fis);
						// Layout written by saveThemes: an int count followed by each theme's own
						// serialized form.
						int tcount = dis.readInt();
						for ( int i=0;i<tcount;i++ ){
							Theme theme = new Theme(dis);
							// Articles come from ArticleManager's store rather than from the
							// themes file, so the file holds only theme data.
							List<Article> articles = ArticleManager.get().getStoredArticles(theme);
							theme.reloadArticles(articles);
							// Any read error leaves the loop silently; themes read before the
							// error stay in the list and the rest are lost.
							themes.add(theme);
						}
					}
					catch(Throwable e){
					}
					finally{
						try{
							fis.close();
						}
						catch(Throwable e){}
						try{
							dis.close();
						}
						catch(Throwable e){}
					}
				}
			}
			catch(Throwable e){}
			
		}
		
		//## clear a pending activate/deactivate flag
		final SharedPreferences prefs = RHPApp.get().getSharedPreferences("prefs", android.content.Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		// Without this, a pending value left by an interrupted ActivateTask would make every later
		// ActivateTask with the same target return early.
		edit.remove("themenMonitorActivePending");
		edit.commit();
	}

	/**
	 * name and phrase travel as the task's two string parameters; the listener hears the outcome
	 * on the UI thread.
	 */
	public void createTheme(String name,String phrase,ProgressDialogProvider progressDialog,CreateNewThemeMonitorListener listener){
		new CreateThemeTask(progressDialog,listener).executeOnExecutor(executor, new String[]{name,phrase});
	}
	
	/**
	 * updated=false marks the theme as updating and calls themeUpdateStarted; updated=true clears
	 * the flag, calls themeUpdated and posts EV_THEME_UPDATED.
	 */
	private void dispatchThemeUpdate(Theme theme,boolean updated){
		theme.setUpdating(!updated);
		// Callbacks run over a copy of the keys, so a listener may add or remove listeners while
		// being called without disturbing the loop.
		ArrayList<ThemenMonitorManagerListener> cl = new ArrayList<ThemenMonitorManagerListener>();
		synchronized (listeners){
			for ( ThemenMonitorManagerListener l : listeners.keySet() ) cl.add(l);
			for ( ThemenMonitorManagerListener l : cl ) if ( updated ) l.themeUpdated(theme); else l.themeUpdateStarted(theme);
			if ( updated ){
				//## fire ev-post
				EV.post(EV_THEME_UPDATED, theme);
			}
		}
	}
	
	/**
	 * Overwrites the ".themes" file with the current list in the layout the constructor reads;
	 * errors are swallowed, so callers get no sign of a failed write.
	 */
	private synchronized void saveThemes(){
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		try{
			File themesFile = new File(this.storageDir,".themes");
			fos = new FileOutputStream(themesFile,false);
			dos = new DataOutputStream(fos);
			dos.writeInt(themes.size());
			for ( int i=0;i<themes.size();i++ ) themes.get(i).save(dos);
		}
		catch(final Throwable e){
		}
		finally {
			try{
				fos.close();
			}
			catch(Throwable e){}
			try{
				dos.close();
			}
			catch(Throwable e){}
		}
	}
	
	public synchronized void addListener(ThemenMonitorManagerListener listener){
		synchronized (listeners)
		{
			listeners.put(listener,null);
		}
	}
	
	private static String getBaseUrl(){
		String url = getTopicMonitorUrl();
		return url;
	}
	/**
	 * Returns null while App, its state or the main JSON is missing, or when the parameter is
	 * absent; request builders then put "null" in front of the query string.
	 */
	private static String getTopicMonitorUrl(){
		String url = null;
		if ( App.get() != null && App.get().getState() != null && App.get().getState().getMainJSON() != null ){
			Map<String, String> params = App.get().getState().getMainJSON().getParameters();
			url = params.get("TopicMonitor");
		}
		return url;
	}
	
	/**
	 * Runs only when app state, abo model and PDF places are all present: each theme reloads its
	 * bought articles and is reported as updated, then activation is queued unless the
	 * "themenMonitorActive" preference is already true.
	 */
	public void checkForActiveAbos(final AppState appState,final AboModel aboModel){
		if ( appState != null && aboModel != null && appState.getPdfPlaces() != null ){
			for ( Theme theme : themes ){
				theme.reloadBoughtArticles();
				dispatchThemeUpdate(theme, true);
			}
			final SharedPreferences prefs = RHPApp.get().getSharedPreferences("prefs", android.content.Context.MODE_PRIVATE);
			final boolean active = prefs.getBoolean("themenMonitorActive",false); 
			// The second argument is a date that ActivateTask does not keep, and activation
			// ignores it.
			if ( !active ) new ActivateTask(true,null).executeOnExecutor(executor, new Void[]{});
		}
	}
	
	/**
	 * Builds the set of PDF group ids the user may read, taken from the app's own abo and from an
	 * active external abo; for example groups 3 and 5 plus external groups 5 and 7 give the array
	 * 3, 5, 7 in set order.
	 */
	public JSONArray getRequestedPdfPlaces(){
		 JSONArray reqArray = new JSONArray();
		 // The HashSet removes duplicates, so a group granted by both sources appears once.
		 HashSet<Integer> groupIds = new HashSet<Integer>();
		 try{
			   List<PdfGroup> groupsWithAccess = App.get().abo().getGroupsWithAccess(App.get().getState().getPdfPlaces().getGroups());
			   
			   
			   int gc = groupsWithAccess.size();
			   for ( int i=0;i<gc;i++ ){
				   if ( !groupIds.contains(groupsWithAccess.get(i).getGroupId()) ) groupIds.add(groupsWithAccess.get(i).getGroupId());
			   }
			   
			   //## now add group-ids of external abo
			   Set<PdfGroup> extGroups = null;
			   RHPExternalAboC1 extAbo = RHPApp.get().getActiveExtAbo();
			   if ( extAbo != null )
			   {
				   extGroups = extAbo.getGroupsWithAccess();
			   	   if ( extGroups != null && extGroups.size() > 0 ){
					   for ( PdfGroup g : extGroups )
					   {
						   if ( !groupIds.contains(g.getGroupId()) ) groupIds.add(g.getGroupId());
					   }
				   }
			   }
			   //## now write groupIds to req.-array
			   for ( Integer grId : groupIds ){
				   reqArray.put(grId.intValue());
			   }
			   
		   }
		   catch(final Throwable e)
		   {
			   // Any failure, for example a missing state or PDF places, yields null, and the
			   // download and sync tasks then send no group filter.
			   reqArray = null;
		   }
		 return reqArray;
	}
	
	/**
	 * Linear search over the live list; returns null when no theme has the id.
	 */
	public Theme getThemeById(final int themeId){
		Theme theme = null;
		List<Theme> allThemes = getThemes();
		for (Theme t : allThemes){
			if (t.getThemeId() == themeId){
				theme = t;
				break;
			}
		}
		return theme;
	}

	/**
	 * remove articles from given theme.
	 */
	public void removeArticlesFromTheme(final Theme theme, final Collection<Article> articles,final ProgressDialogProvider progressDialog){
		new RemoveArticlesTask(theme, articles, progressDialog).executeOnExecutor(executor, new Void[]{});
	}
	
	/**
	 * Returns the live list, not a copy; loadThemesFromServer may swap in a new list, and a
	 * reference held from before keeps the old one.
	 */
	public List<Theme> getThemes() {
		return themes;
	}

	/**
	 * Sums each theme's unread count; an empty list gives 0.
	 */
	public int getTotalUnreadArticlesCount(){
		int count = 0;
		List<Theme> themes = getThemes();
		if ( themes != null && !themes.isEmpty() ) {
			for ( Theme theme : themes ) count += theme.getUnreadArticlesCount();
		}
		return count;
	}

	public void removeListener(ThemenMonitorManagerListener listener){
		synchronized (listeners)
		{
			if ( listeners.keySet().contains(listener) ) listeners.remove(listener);
		}
	}

	public void removeThemes(final ProgressDialogProvider progressDialog, List<Theme> themed) {
		// The list is turned into an array so the themes reach the task as its varargs parameters.
		new RemoveThemesTask(progressDialog).executeOnExecutor(executor, themed.toArray(new Theme[themed.size()]));
	}
	
	/**
	 * Reloads the theme list; after it finishes, LoadThemesTask queues article downloads and id
	 * checks as needed.
	 */
	public void update(ProgressDialogProvider progressDialog){
		new LoadThemesTask(progressDialog).executeOnExecutor(executor, new Void[]{});
	}
	
	/**
	 * Queues a download for one theme only; null is ignored.
	 */
	public void updateTheme(Theme theme) {
		if (theme != null){
			List<Theme> themes = new ArrayList<>();
			themes.add(theme);
			new DownloadArticlesTask(themes).executeOnExecutor(executor, new Void[]{});
		}
	}
	
	/**
	 * Returns null when there is no app id or no URL; otherwise a result whose comStatus is false
	 * on HTTP or parse failure, and whose result is the new list or null when the server sent no
	 * array.
	 */
	static Platform.PlatformResult<ArrayList<Theme>> loadThemesFromServer(ThemenMonitorManager manager){
		Platform.PlatformResult<ArrayList<Theme>> rc = null;
		
		String baseUrl = getBaseUrl();
		String appId = Settings.get().getAppId();
		
		// Without an app id nothing is requested and the stored list is left unchanged.
		if ( appId == null || appId.length() == 0 ) return rc;
		
		String url = null;
		try{
			url = String.format("%s?action=list&appid=%s", baseUrl,appId);
		}
		catch(Throwable e){
			url = null;
		}
		
		if ( url != null ){
			rc = new Platform.PlatformResult<ArrayList<Theme>>();
			try{
				HttpHelper.Response<String> response = HttpHelper.RequestGet(url);
				if ( response.httpOK() ){
					//## decode
					String content = response.getContent();
					// Only a body starting with '[' counts as a theme list; any other body clears
					// all local themes. An empty body throws here and ends up in the catch with
					// comStatus false.
					if ( content.trim().charAt(0) == '[' ){
						rc.result = new ArrayList<Theme>();
						JSONArray json = new JSONArray(content);
						Theme theme = null;
						// The old list is read and the new one installed under the manager's
						// monitor, the same lock saveThemes and RemoveThemesTask use.
						synchronized (manager){
							for ( int i=0;i<json.length();i++ ){
								theme = new Theme(json.getJSONObject(i));
								rc.result.add(theme);
								// Each freshly parsed theme is handed the previous list before
								// that list is replaced.
								theme.updateFromArray(manager.themes);
							}
							// The whole list is replaced, so themes the server no longer sends
							// disappear locally.
							manager.themes = rc.result;
							manager.saveThemes();
						}
					}
					else{
						//## remove all themes
						synchronized (manager){
							manager.themes.clear();
							manager.saveThemes();
						}
						rc.result = null;
					}
				}
				else{
					rc.comStatus = false;
				}
			}
			catch(final Throwable e){
				rc.comStatus = false;
				rc.result = null;
			}
			finally{
			}
		}
		return rc;
	}
	/**
	 * Tells every listener that the set of themes may have changed, using a copy of the keys as in
	 * dispatchThemeUpdate.
	 */
	static void notifyThemeListUpdated(ThemenMonitorManager manager) {
		ArrayList<ThemenMonitorManagerListener> cl = new ArrayList<ThemenMonitorManagerListener>();
		synchronized (manager.listeners){
			for ( ThemenMonitorManagerListener l : manager.listeners.keySet() ) cl.add(l);
			for ( ThemenMonitorManagerListener l : cl ) l.themeListUpdated();
		}
	}
	public static ThemenMonitorManager get() {
		return instance;
	}
	
	/**
	 * created is true only when the server said OK and the reloaded list is non-empty;
	 * alreadyExists is true only for an ERROR whose message contains "already exists"; any other
	 * reply leaves both false.
	 */
	private class CreateThemeResult {
		public boolean created;
		public boolean alreadyExists;
		CreateThemeResult(){
		}
	}
	private class CreateThemeTask extends P4PAsyncTask<String, Void, Platform.PlatformResult<CreateThemeResult>>{
		private ProgressDialogProvider progressDialog;
		private CreateNewThemeMonitorListener listener;
		CreateThemeTask(ProgressDialogProvider progressDialog,CreateNewThemeMonitorListener listener){
			this.progressDialog = progressDialog;
			this.listener = listener;
		}

		@Override
		protected Platform.PlatformResult<CreateThemeResult> doInBackground(final String... strings) {
			Platform.PlatformResult<CreateThemeResult> rc = null;
			String baseUrl = getBaseUrl();
			String name = null;
			String phrase = null;
			// With fewer than two strings, name and phrase stay null and the request is still
			// sent.
			if ( strings != null && strings.length >= 2 ){
				name = strings[0];
				phrase = strings[1];
			}
			final String appId = Settings.get().getAppId();
			if ( appId == null || appId.length() == 0 ) return rc;
			
			HashMap<String, String> paramMap = null;
			try{
				paramMap = new HashMap<String, String>();
				paramMap.put("action", "add");
				paramMap.put("name", name);
				paramMap.put("phrase", phrase);
				paramMap.put("appid", appId);
			}
			catch(Throwable e){
				baseUrl = null;
			}
			
			if ( baseUrl != null ){
				rc = new Platform.PlatformResult<CreateThemeResult>();
				try{
					// A POST to the bare base URL, with action, name, phrase and appid as form
					// parameters.
					HttpHelper.Response<String> response = HttpHelper.RequestPost(baseUrl, paramMap);
					if ( response.httpOK() ){
						//## decode
						String content = response.getContent();
						JSONObject json = new JSONObject(content);
						rc.result = new CreateThemeResult();
						
						//## check for errorMessage
						String status = json.optString("status", null);
						String errorMessage =  json.optString("errorMessage", null);
						if ( status != null && status.equalsIgnoreCase("OK") ){
							//## check if now the amount of themes is != 0
							Platform.PlatformResult<ArrayList<Theme>> themeRC = ThemenMonitorManager.loadThemesFromServer(ThemenMonitorManager.this);
							if ( themeRC != null && themeRC.comStatus && themeRC.result != null && themeRC.result.size() > 0 ){
								rc.result.created = true;
								rc.result.alreadyExists = false;
							}
							else{
								rc.result.created = false;
								rc.result.alreadyExists = false;
							}
						}
						else if ( status != null && status.equalsIgnoreCase("ERROR") && errorMessage != null && errorMessage.contains("already exists") ){
							rc.result.created = false;
							rc.result.alreadyExists = true;
						}
						else {
							rc.result.created = false;
							rc.result.alreadyExists = false;
						}
					}
					else{
						rc.comStatus = false;
					}
				}
				catch(final Throwable e){
					rc.comStatus = false;
					rc.result = null;
				}
			}
			return rc;
		}

		@Override
		protected void onPostExecute(Platform.PlatformResult<CreateThemeResult> result){
			super.onPostExecute(result);
			//## hide progress
			if ( progressDialog != null ) progressDialog.hideBlockingProgressDialog();
			// The listener is called in every case; failures report created=false and
			// alreadyExists=false.
			if ( result != null && result.comStatus && result.result != null && listener != null ){
				listener.createThemeFinished(result.result.created,result.result.alreadyExists);
			}
			else{
				if ( listener != null ) listener.createThemeFinished(false,false);
			}
			// Sent even after a failure, so listeners redraw the list in any case.
			notifyThemeListUpdated(ThemenMonitorManager.this);
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			if ( progressDialog != null ) progressDialog.showBlockingProgressDialog();
		}
	}
	/**
	 * Deletes the given articles from one theme on the server and, only if the server answers OK,
	 * from the theme itself.
	 */
	private class RemoveArticlesTask extends P4PAsyncTask<Void, Void, Platform.PlatformResult<Boolean>>{
		private Theme theme;
		private Collection<Article> articles;
		private ProgressDialogProvider progressDialog;
		
		public RemoveArticlesTask(Theme theme,Collection<Article> articles,ProgressDialogProvider progressDialog){
			this.theme = theme;
			this.articles = articles;
			this.progressDialog = progressDialog;
		}
		
		@Override
		protected Platform.PlatformResult<Boolean> doInBackground(Void ... voids) {
			Platform.PlatformResult<Boolean> rc = null;
			String baseUrl = getBaseUrl();
			final String appId = Settings.get().getAppId();
			// Without an app id, articles or theme, the task returns null and onPostExecute still
			// hides the dialog and reports the theme as updated.
			if ( appId == null || appId.length() == 0 ) return rc; 
			
			if ( articles == null || theme == null || articles.size() == 0 ) return rc;
			
			// Ids are joined with commas and the trailing comma dropped; ids "a" and "b" give
			// "a,b," and then "a,b".
			String docId = "";
			for ( Article articleToDelete : articles ){
				docId += articleToDelete.getArticleId() + ",";
			}
			
			//## remove last ","
			if ( docId.length() > 0 ) docId = docId.substring(0,docId.length() -1);
			else return rc;
			
			String url = null;
			try{
				url = String.format(Locale.GERMAN, "%s?action=delitem&folderId=%d&docId=%s", baseUrl,theme.getThemeId(),docId);
			}
			catch(Throwable e){}
			
			if ( url != null ){
				rc = new Platform.PlatformResult<Boolean>();
				try{
					HttpHelper.Response<String> response = HttpHelper.RequestGet(url);
					if ( response.httpOK() ){
						//## decode
						String content = response.getContent();
						JSONObject json = new JSONObject(content);
						
						//## check status
						String status = json.optString("status", null);
						if ( status != null && status.equalsIgnoreCase("OK") ){
							rc.result = true;
							// The local removal happens here on the executor thread, before
							// onPostExecute reports the theme.
							theme.removeArticles(articles);
						}
						else{
							rc.result = false;
						}
					}
					else{
						rc.comStatus = false;
					}
				}
				catch(final Throwable e){
					rc.comStatus = false;
					rc.result = null;
				}
				finally{
				}
			}
			
			return rc;
		}

		@Override
		protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
			super.onPostExecute(result);
			//## hide progress
			if ( progressDialog != null ) progressDialog.hideBlockingProgressDialog();
			//## notify listeners
			dispatchThemeUpdate(theme, true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if ( progressDialog != null ) progressDialog.showBlockingProgressDialog();
		}
		
		
	}
	/**
	 * Deletes themes one per request; each confirmed theme is published so the UI thread removes
	 * it and saves the list at once.
	 */
	private class RemoveThemesTask extends P4PAsyncTask<Theme, Theme, Platform.PlatformResult<Boolean>>{
		private ProgressDialogProvider progressDialog;
		RemoveThemesTask(ProgressDialogProvider progressDialog){
			this.progressDialog = progressDialog;
		}
		
		@Override
		protected Platform.PlatformResult<Boolean> doInBackground(final Theme... themes) {
			Platform.PlatformResult<Boolean> rc = null;
			
			String baseUrl = getBaseUrl();
			
			if ( themes != null ){
				rc = new Platform.PlatformResult<Boolean>();
				rc.result = true;
				Theme theme = null;
				for ( int i=0;i<themes.length;i++ ){
					theme = themes[i];
					String url = String.format(Locale.GERMAN, "%s?action=del&folderId=%d", baseUrl,theme.getThemeId());
					try{
						HttpHelper.Response<String> response = HttpHelper.RequestGet(url);
						if ( response.httpOK() ){
							//## decode
							String content = response.getContent();
							JSONObject json = new JSONObject(content);
							
							//## check status
							String status = json.optString("status", null);
							if ( status != null && status.equalsIgnoreCase("OK") ){
								//## update UI
								this.publishProgress(theme);
							}
							else{
								// A refused delete marks the whole result false but the loop goes
								// on with the next theme.
								rc.result = false;
							}
						}
						else{
							rc.comStatus = false;
							// An HTTP failure or an exception stops the loop; themes not yet tried
							// stay on the server and in the list.
							break;
						}
					}
					catch(final Throwable e){
						rc.comStatus = false;
						rc.result = null;
						break;
					}
				}
			}
			
			return rc;
		}

		@Override
		protected void onProgressUpdate(final Theme... values){
			if ( values != null ){
				synchronized (ThemenMonitorManager.this)
				{
					for ( int i=0;i<values.length;i++ ){
						Theme theme = values[i];
						themes.remove(theme);
					}
					saveThemes();
				}
			}
		}

		@Override
		protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
			super.onPostExecute(result);
			//## hide progress
			if ( progressDialog != null ) progressDialog.hideBlockingProgressDialog();
			//## notify listeners
			notifyThemeListUpdated(ThemenMonitorManager.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if ( progressDialog != null ) progressDialog.showBlockingProgressDialog();
		}
		
		
	}
	/**
	 * Loads the theme list and then decides per theme whether its articles must be downloaded or
	 * only checked against the server's ids.
	 */
	private class LoadThemesTask extends P4PAsyncTask<Void, Void, Platform.PlatformResult<ArrayList<Theme>>>{
		private ProgressDialogProvider progressDialog;
		
		public LoadThemesTask(ProgressDialogProvider progressDialog){
			this.progressDialog = progressDialog;
		}
		
		@Override
		protected Platform.PlatformResult<ArrayList<Theme>> doInBackground(Void... voids) {
			return loadThemesFromServer(ThemenMonitorManager.this);
		}

		@Override
		protected void onPostExecute(Platform.PlatformResult<ArrayList<Theme>> result) {
			super.onPostExecute(result);
			//## hide progress
			if ( progressDialog != null ) progressDialog.hideBlockingProgressDialog();
			//## notify listeners
			notifyThemeListUpdated(ThemenMonitorManager.this);
			
			//## load articles for all themes
			ArrayList<Theme> downloadAndCheckThemes = new ArrayList<Theme>();
			ArrayList<Theme> checkThemes = new ArrayList<Theme>();
			// This task has no list of its own, so this is the manager's list as just loaded.
			for ( Theme theme : themes ){
			    //## load articles for theme if needUpdate
			    if ( theme.needsUpdate() || theme.getArticles().size() == 0 ){
			        downloadAndCheckThemes.add(theme);
			        //## dispatch update-status to listeners
					dispatchThemeUpdate(theme, false);
			    }
			    else{
			    	if ( theme.needsUpdateDeleted() ){
				        checkThemes.add(theme);
				        //## dispatch update-status to listeners
						dispatchThemeUpdate(theme, false);
			    	}
			    }
			}
			if ( downloadAndCheckThemes.size() > 0 ){
				new DownloadArticlesTask(downloadAndCheckThemes).executeOnExecutor(executor, new Void[]{});
			}
			if ( checkThemes.size() > 0 ){
				new SyncArticleIdsTask(checkThemes).executeOnExecutor(executor, new Void[]{});
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if ( progressDialog != null ) progressDialog.showBlockingProgressDialog();
		}
	}
	
	/**
	 * Downloads articles for each theme in turn, merges them with the stored ones, lets the app
	 * filter them, caps them and stores the result.
	 */
	private class DownloadArticlesTask extends P4PAsyncTask<Void, Theme, Platform.PlatformResult<Boolean>>{
		private List<Theme> themes;
		
		public DownloadArticlesTask(List<Theme> themes){
			// Copied so later changes to the caller's list do not affect the loop or the index
			// lookups in onProgressUpdate.
			this.themes = new ArrayList<Theme>(themes);
		}
		
		@Override
		protected Platform.PlatformResult<Boolean> doInBackground(final Void ...  voids) {
			
			Platform.PlatformResult<Boolean> rc = null;;
			
			String baseUrl = getBaseUrl();
			
			 // executeOnExecutor passes an empty array, not null, so this branch runs.
			 if ( voids != null ){
				 rc = new Platform.PlatformResult<Boolean>();
				 rc.result = true;
				 
				 Theme theme = null;
				 for ( int i=0;i<themes.size();i++ ){
					 theme = themes.get(i);
					 
					 //## add filter for pdf-place-ids to the url
					 String url = String.format(Locale.GERMAN, "%s?action=get&folderId=%d", baseUrl,theme.getThemeId());
					 JSONArray reqArray = getRequestedPdfPlaces();
					 // Appended as JSON text without URL encoding; groups 3 and 7 give
					 // "&pdf_places_id=[3,7]".
					 if ( reqArray != null && reqArray.length() > 0 ) url += "&pdf_places_id=" + reqArray.toString(); 

					 //## check if timestamp of lastModifiedDate is not empty
					 try
					 {
						String lastModifiedDate = theme.getLastModifiedDateString();
						if ( lastModifiedDate != null && lastModifiedDate.length() > 0 ){
							// URL-encoded, so a space in the stored date becomes "+".
							lastModifiedDate = java.net.URLEncoder.encode(lastModifiedDate, "UTF-8");
							url += "&timestamp=" + lastModifiedDate;
						}
					 }
					 catch(Throwable e){}
					 
					 try{
						 HttpHelper.Response<String> response = HttpHelper.RequestGet(url);
						 if ( response.httpOK() ){
							//## decode
					 		String content = response.getContent();
							JSONArray jsonArray = new JSONArray(content);
							
							//## create list of articles
							ArrayList<Article> theArticles = new ArrayList<>();
							// Stored articles go first and new ones are added only if not already
							// present by equals, so repeated downloads do not duplicate articles.
							List<Article> currentArticles = ArticleManager.get().getStoredArticles(theme);
							if (currentArticles != null && currentArticles.size() > 0){
								for (Article a : currentArticles){
									if (!theArticles.contains(a)){
										theArticles.add(a);
									}
								}
							}
							//## create new article from json array
							Article article = null;
					 		for ( int y=0;y<jsonArray.length();y++ ){
								
								article = new Article(jsonArray.getJSONObject(y),theme);
								// Entries without a PDF document are dropped.
								if ( article.getPdfDocument() != null ){
									if ( !theArticles.contains(article) ){
										theArticles.add(article);
									}
								}
							}

							//## let the app filter the article list
					 		List<Article> allowedArticles = RHPApp.get().processArticlesList(theArticles);

					 		//## limit count of articles to 500
					 		if ( allowedArticles.size() > 500) allowedArticles = allowedArticles.subList(0, Math.min(allowedArticles.size(), 500));

					 		//## add the articles to the theme
					 		theme.reloadArticles(allowedArticles);
					 		
					 		//## store the articles for this theme
					 		ArticleManager.get().storeArticles(theme,allowedArticles,true);
					 		
							//## update UI
					 		this.publishProgress(theme);
					 		
						 }
						 else{
							 // HTTP failure marks the result but the loop still tries the
							 // remaining themes.
							 rc.comStatus = false;
						 }
					 }
					 catch(JSONException je){
						 // Bad JSON only sets result false and keeps comStatus; other exceptions
						 // clear both, and neither stops the loop.
						 rc.result = false;
					 }
					 catch(final Throwable e){
						 rc.comStatus = false;
						 rc.result = null;
					 }
				 }
			 }
			 
			return rc;
		}

		@Override
		protected void onProgressUpdate(final Theme... values){
			if ( values != null ) {
				for ( int i=0;i<values.length;i++ ){
					Theme theme = values[i];
					
					dispatchThemeUpdate(theme, true);
				}
				//## handle next theme
				if ( values.length > 0 ){
					Theme theme = values[values.length -1];
					int index = themes.indexOf(theme);
					if ( index != -1 ){
						if ( index + 1 < themes.size() ){
							Theme nextTheme = themes.get(index+1);
							dispatchThemeUpdate(nextTheme, false);
						}
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Platform.PlatformResult<Boolean> result)
		{
			super.onPostExecute(result);
			//## check if we need to update-check the article-ids
			ArrayList<Theme> updateThemes = new ArrayList<Theme>();
			for ( int i=0;i<themes.size();i++ ){
				Theme theme = themes.get(i);
				if ( theme.needsUpdateDeleted() ){
					updateThemes.add(theme);
					//## dispatch update-status to listeners
					dispatchThemeUpdate(theme, false);
				}
				else{
					//## dispatch update-status to listeners
					dispatchThemeUpdate(theme, true);
				}
			}
			//## check  article-ids for update
			if ( updateThemes.size() > 0 ){
				new SyncArticleIdsTask(updateThemes).executeOnExecutor(executor, new Void[]{});
			}
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Only the first theme is marked as started; onProgressUpdate marks each following
			// one.
			if ( themes.size() > 0 ){
				Theme theme = themes.get(0);
				dispatchThemeUpdate(theme, false);
			}
		}
	}

	/**
	 * Fetches only the article ids a theme holds on the server and removes stored articles whose
	 * id is no longer listed.
	 */
	private class SyncArticleIdsTask extends P4PAsyncTask<Void, Theme, Platform.PlatformResult<Boolean>>{
		private List<Theme> themes;
		
		public SyncArticleIdsTask(List<Theme> themes){
			this.themes = new ArrayList<Theme>(themes);
		}
		
		@Override
		protected Platform.PlatformResult<Boolean> doInBackground(final Void ...  voids) {
			
			Platform.PlatformResult<Boolean> rc = null;;
			
			String baseUrl = getBaseUrl();
			
			 if ( voids != null ){
				 rc = new Platform.PlatformResult<Boolean>();
				 
				 rc.result = true;
				 
				 Theme theme = null;
				 for ( int i=0;i<themes.size();i++ ){
					 theme = themes.get(i);
					 
					 // onlyid=true asks for the id list rather than full articles; the same group
					 // filter as in the download is added.
					 String url = String.format(Locale.GERMAN, "%s?action=get&folderId=%d&onlyid=true", baseUrl,theme.getThemeId());
					 //## add filter for pdf-places-ids to the url
					 JSONArray reqArray = getRequestedPdfPlaces();
					 if ( reqArray != null && reqArray.length() > 0 ) url += "&pdf_places_id=" + reqArray.toString(); 
					 
					 try{
						 HttpHelper.Response<String> response = HttpHelper.RequestGet(url);
						 if ( response.httpOK() ){
							//## decode
							String content = response.getContent();
							JSONArray jsonArray = new JSONArray(content);
							
							ArrayList<String> articleIds = new ArrayList<String>();
							String id = null;
							for ( int y = 0; y<jsonArray.length();y++ ){
								// Entries equal to "-1", including ones optString cannot supply,
								// are skipped.
								id = jsonArray.optString(y,"-1");
								if ( !id.equals("-1") ) articleIds.add(id);
							}
							
							List<Article> articles = ArticleManager.get().getStoredArticles(theme);
							
							if ( articles != null && articles.size() > 0 ){
								ArrayList<Article> articlesToRemove = new ArrayList<Article>();
								for ( Article article : articles ){
									// Ids are compared as strings, so a stored article is kept
									// only if its id equals a listed id exactly.
									if ( !articleIds.contains(article.getArticleId()) ){
										articlesToRemove.add(article);
									}
								}
								if ( articlesToRemove.size() > 0 ){
									// The theme and the stored list are both pruned, and storage
									// is rewritten only when something was removed.
									theme.removeMissingArticles(articlesToRemove);
									articles.removeAll(articlesToRemove);
									
									//#only store if anything changed
									ArticleManager.get().storeArticles(theme,articles,false);
								}
							}
					 
					 		publishProgress(theme);
				 		}
						else{
							rc.comStatus = false;
							// Unlike DownloadArticlesTask, an HTTP failure stops the loop here;
							// remaining themes are still reported as done by onPostExecute.
							break;
						}
					 }
					 catch(JSONException je){
						 // Bad JSON for one theme sets result false and goes on with the next
						 // theme.
						 rc.result = false;
					 }
				 	catch(final Throwable e){
					 	rc.comStatus = false;
					 	rc.result = null;
					 	break;
				 	}
				 }
			 }
			return rc;
		}

		@Override
		protected void onProgressUpdate(final Theme... values){
			if ( values != null ) {
				for ( int i=0;i<values.length;i++ ){
					Theme theme = values[i];
					
					dispatchThemeUpdate(theme, true);
				}
				//## handle the next theme for update
				if ( values.length > 0 ){
					Theme theme = values[values.length -1];
					int index = themes.indexOf(theme);
					if ( index != -1 ){
						if ( index + 1 < themes.size() ){
							Theme nextTheme = themes.get(index+1);
							dispatchThemeUpdate(nextTheme, false);
						}
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Platform.PlatformResult<Boolean> result){
			//## notify listeners
			super.onPostExecute(result);
			// Every theme is reported as done, including ones skipped after a failure, so no theme
			// is left showing as updating.
			for ( int i=0;i<themes.size();i++ ){
				Theme theme = themes.get(i);
				//## dispatch update-status to listeners
				dispatchThemeUpdate(theme, true);
			}
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			if ( themes.size() > 0 ){
				Theme theme = themes.get(0);
				dispatchThemeUpdate(theme, false);
			}
		}
	}
	
	/**
	 * Tells the server to activate the topic monitor for this app and records success in the
	 * "themenMonitorActive" preference; "themenMonitorActivePending" marks a request in flight.
	 */
	private class ActivateTask extends P4PAsyncTask<Void, Void, Platform.PlatformResult<Boolean>>{
		
		private boolean active;
		private Date date;
		
		public ActivateTask(boolean active,Date date){
			this.active = active;
			this.date = null;
		}
		
		@Override
		protected Platform.PlatformResult<Boolean> doInBackground(Void... voids) {
			Platform.PlatformResult<Boolean> rc = null;;
			
			String baseUrl = getBaseUrl();
			
			final String appId = Settings.get().getAppId();
			if ( appId == null || appId.length() == 0 ) return rc;
			
			final SharedPreferences prefs = RHPApp.get().getSharedPreferences("prefs", android.content.Context.MODE_PRIVATE);
			
			if ( prefs.contains("themenMonitorActivePending") ){
				// If a request for the same state is already pending, the task returns null and
				// onPostExecute leaves both preferences untouched.
				boolean isActive = prefs.getBoolean("themenMonitorActivePending", !active);
				if ( isActive == this.active ) return rc;
			}
			
			//## store current active-state as active-pending
			Editor edit = prefs.edit();
			// Written before the request so a second ActivateTask queued meanwhile sees the
			// pending value and returns early.
			edit.putBoolean("themenMonitorActivePending",this.active);
			edit.commit();
			
			String url = null;
			try{
				if ( this.active ){
					url = String.format(Locale.GERMAN,"%s?action=activate&appid=%s",baseUrl,appId);
				}
				else{
					if ( date != null ){
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.GERMAN);
						String dateParam = sdf.format(date);
						dateParam = java.net.URLEncoder.encode(dateParam, "UTF-8");
						url = String.format(Locale.GERMAN,"%s?action=deactivate&appid=%s&date=%s",baseUrl,appId,dateParam);
					}
				}
			}
			catch(Throwable e){
				url = null;
			}
			
			if ( url != null ){
				rc = new Platform.PlatformResult<Boolean>();
				
				try{
					HttpHelper.Response<String> response = HttpHelper.RequestGet(url);
					if ( response.httpOK() ){
						//## decode
						String content = response.getContent();
						JSONObject jo = new JSONObject(content);
						String status = jo.optString("status",null);
					
						if ( status != null && status.equalsIgnoreCase("OK") ){
							rc.result = true;
						}
						else{
							rc.result = false;
						}
					}
					else{
						rc.comStatus = false;
					}
				}
				catch(Exception e){
					rc.comStatus = false;
					rc.result = null;
				}
				finally{
				}
			}
			
			return rc;
		}

		@Override
		protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
			super.onPostExecute(result);
			
			//## update active-state in preferences
			if ( result != null ){
				SharedPreferences prefs = RHPApp.get().getSharedPreferences("prefs", Context.MODE_PRIVATE);

				Editor edit = prefs.edit();
				
				// The active preference changes only when the request went through and the server
				// said OK.
				if ( result.comStatus && result.result != null && result.result == true ){
					edit.putBoolean("themenMonitorActive", this.active);
				}

				// The pending flag is cleared after any finished request, failed ones included, so
				// a later call can try again.
				edit.remove("themenMonitorActivePending");
				
				edit.commit();
			}
		}
	}
}
