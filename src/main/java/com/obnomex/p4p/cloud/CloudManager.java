/*
 * Keeps an in-memory mirror of cloud key-value pairs and file entries, stores both in two
 * encrypted files under a base directory, and reconciles them with a remote service through
 * CloudSync tasks. One static instance is swapped by init() through a replaceable factory, and the
 * replaced instance is marked not live. Initialisation runs on a single-thread task executor: it
 * loads the kv file, then the file index, then saves and queues a delta sync, and any failure
 * queues a full reset instead. Sync results return through applySync, which updates both maps
 * under the instance lock, saves locally and posts an event. Because taskExecutor has one thread,
 * queued syncs, saves and merges run one at a time in submission order.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EV;
import com.obnomex.p4p.Settings;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CloudManager {
	static final public  String TAG = "CloudManager";
	/**
	 * Written as the first int of the kv file; loadLocalKVStoreState reads it and ignores it.
	 */
	static final public int KV_STORE_FILE_FORMAT_VERSION = 1;
	static final public int FILE_INDEX_FILE_FORMAT_VERSION = 1;
	/**
	 * Non-null only while initialisation is queued or running; initInstance checks it so the task
	 * is not queued twice.
	 */
	private InitTask initTask;
    /**
     * Set once InitTask finishes, whether loading succeeded or a reset sync was queued instead;
     * isInitialized reads it.
     */
    private boolean initDone = false;
	/**
	 * Cleared by init() when a newer instance replaces this one, which makes isActive() false.
	 */
	private boolean live = true;
	/**
	 * setFactory replaces this, and only later init() calls use the new factory.
	 */
	private static CloudManagerFactory factory = new CloudManagerFactory();
	private static CloudManager instance;
	
	/**
	 * Both maps are keyed by name or key and guarded by the instance lock; the public getters
	 * return copies.
	 */
	protected HashMap<String, CloudFile> mCloudFilesByName = new HashMap<>();
	protected HashMap<String, CloudKV> mValuesByName = new HashMap<>();
	
//------------------------ params & locations ------------------------
	protected final File mBaseDir;
	protected final File mKVStoreFile;					// ../base/kv
	protected final File mFileIndexFile;				// ../base/fi
	protected final String mSkey;						// key for local file encryption/decryption
	protected final String mSalt;						// MD5 Salt - to improve hashes;
	protected final String mServiceUrl; 				// service location http
	protected final String mContentUrl; 				// contentFolder location http
	protected final String mAppId;						// app id
	protected final String mSsoId;						// sso id
	/**
	 * "appId=A", or "appId=A&ssoId=S" when an ssoId is given; it is appended after "?" in request
	 * URLs.
	 */
	protected final String mAuthParams;				
	protected final String mKVStoreUrl;					// kv store service location
	protected final String mFileAddUrl;					// [mServiceUrl] + "add"
	protected final String mFileDeleteUrl;				// [mServiceUrl] + "del"
	protected final String mMergeToSsoUrl;				// [mServiceUrl] + "merge"
	protected final String mFileUrlPreffix;				// [mContentUrl] + md5(id + salt) + "/"
	protected final String mFileIndexUrl;				// [mFileUrlPreffix] + index.json
	
	/**
	 * Single thread, so init, syncs, merges and async saves never overlap and run in queue order.
	 */
	private ExecutorService taskExecutor;
	/**
	 * Cached pool, so each concurrent download can get its own thread.
	 */
	private ExecutorService downloadFilesExecutor;
//------------------------ ------------- --------------------------------

	protected CloudManager(File baseDir, String skey){
		// Sets every id and URL to an empty string; only the local paths and the key hold real
		// values.
		mBaseDir = baseDir;
		mKVStoreFile = new File(mBaseDir, "kv");
		mFileIndexFile = new File(mBaseDir, "fi");
		mSkey = skey;
		mSalt = "";
		mServiceUrl = "";
		mContentUrl = "";
		mAppId = "";
		mSsoId = "";
		mAuthParams = "";
		mKVStoreUrl = "";
		mFileAddUrl = "";
		mFileDeleteUrl = "";
		mMergeToSsoUrl = "";
		mFileUrlPreffix = "";
		mFileIndexUrl = "";
		taskExecutor = Executors.newSingleThreadExecutor();
		downloadFilesExecutor = Executors.newCachedThreadPool();
	}


	protected CloudManager(File baseDir, String salt, String skey, String serviceUrl, String contentUrl, String appId, String ssoId){
		mBaseDir = baseDir;
		mKVStoreFile = new File(mBaseDir, "kv");
		mFileIndexFile = new File(mBaseDir, "fi");
		mSalt = salt;
		mSkey = skey;
		mServiceUrl = serviceUrl; 				// service location http
		mContentUrl = contentUrl; 				// contentFolder location http
		mAppId = appId;
		mSsoId = ssoId;
		// With appId "A" and a null ssoId this gives "appId=A"; with ssoId "S" it gives
		// "appId=A&ssoId=S".
		mAuthParams = "appId="+mAppId + (ssoId == null ? "" : "&ssoId="+ssoId);
		mKVStoreUrl = mServiceUrl + "kvstore";
		mFileAddUrl = mServiceUrl + "add";
		mFileDeleteUrl = mServiceUrl + "del";
		mMergeToSsoUrl = mServiceUrl + "merge";
		// Hashes the ssoId, or the appId when ssoId is null, plus the salt, so each user or app
		// gets its own content folder, e.g. "c/" + md5("S" + salt) + "/".
		mFileUrlPreffix = mContentUrl + Settings.calculateMD5((mSsoId == null ? mAppId : mSsoId) + mSalt) + "/";
		mFileIndexUrl = mFileUrlPreffix + "index.json";
		taskExecutor = Executors.newSingleThreadExecutor();
		downloadFilesExecutor = Executors.newCachedThreadPool();
	}
	
	//Inner classes

	private class InitTask implements Runnable{
		/**
		 * The kv store and the index must load before syncSaveAndUpdate, which writes both maps
		 * back; otherwise the files would be overwritten with empty data. If anything fails, such
		 * as unreadable files on first run, the error is reported and a full reset sync is queued.
		 * initDone is set and the event is posted once the sync is queued, not after it has
		 * finished.
		 */
		@Override
		public void run() {
			try{
				loadLocalKVStoreState();
				loadLocalFileIndex();
				syncSaveAndUpdate();
			}catch(Throwable ex){
				CloudError.initError(CloudManager.this, ex);
				syncResetToServerState();
			}
			initDone = true;
			EV.post("evCloudManagerInitialized", CloudManager.this);
			initTask = null;
		}
	}

	private class MergeToSsoTask implements Runnable {
		MergeToSsoTask(CloudManager anonymousCloudManager) {
		}

		@Override
		public void run() {
			String context = "MergeToSsoTask";
			try{
				// Sends a GET to the merge endpoint with the auth params as the query string.
				HttpHelper.Response r = HttpHelper.RequestGet(mMergeToSsoUrl + "?" + getUrlAuthParams());
				if(!r.commStatusOk()){
					CloudError.mergeToSsoError(CloudManager.this, context, "commStatus NOT Ok", r.getThrownError());
				}else{
					JSONObject jo = new JSONObject((String) r.getContent());
					// getString throws when errorCode is absent; the catch below reports that as
					// "run() Error".
					String errorCode = jo.getString("errorCode");
					String msg = jo.optString("error","No Error Msg");
					if(errorCode.equalsIgnoreCase("ERROR")){
						CloudError.mergeToSsoError(CloudManager.this, context + ": " + errorCode, msg, r.getThrownError());
					}
				}
			}catch(Throwable ex){
				CloudError.mergeToSsoError(CloudManager.this, context, "run() Error", ex);
			}
		}
	}

	//Static methods

	static public CloudManager get() {
		// Null until the first init() call.
		return instance;
	}

	static public void setFactory(CloudManagerFactory factory) {
		CloudManager.factory = factory;
	}

	//Methods

	static public void init() {
		// The new instance is built from the old one before the old one is marked not live.
		final CloudManager oldInstance = instance;
		instance = factory.createAndInitCloudManager(oldInstance);
		if (oldInstance != null)
			oldInstance.live = false;
	}

	static public boolean isInitialized() {
		// Reads the field once, so a concurrent init() cannot swap it between the null check and
		// the initDone read.
		final CloudManager mgr = instance;
		return mgr != null && mgr.initDone;
	}
	
	/**
	 * Op type 0 replaces each map wholesale with remote content, but only for the parts actually
	 * downloaded, and starts a download for every remote file. Op type 2 applies only deltas.
	 * saveLocal runs after any op type, and the event is posted only for the final states 2 and 3.
	 */
	synchronized void applySync(CloudSync aCloudSync) {
		switch(aCloudSync.getOpType()){
		case 0: { //init
			if(aCloudSync.valuesDownloaded()){
				// Cleared only after a successful download, so a failed download keeps the local
				// values.
				mValuesByName.clear();
				for(CloudKV kv : aCloudSync.getAllRemoteValues()){
					mValuesByName.put(kv.key(), kv);
				}
			}
			if(aCloudSync.fileIndexDownloaded()){
				mCloudFilesByName.clear();
				for(CloudFile cf : aCloudSync.getFilesRemotelyAdded()){
					mCloudFilesByName.put(cf.getName(), cf);
					cf.downloadAsync();
				}
			}
			break;
		}
		case 2: { //sync
			// only deltas allowed
			if(aCloudSync.valuesSent() && aCloudSync.valuesDownloaded()){
				for(CloudKV kv : aCloudSync.getAllRemoteValues()){
					mValuesByName.put(kv.key(), kv);
				}
				for(CloudKV kv : aCloudSync.getRemotelyRemovedValues()){
					mValuesByName.remove(kv.key());
				}
			}
			if(aCloudSync.filesUploaded()){
				for(CloudFile cf : aCloudSync.getFilesLocallyAdded()){
					mCloudFilesByName.put(cf.getName(), cf);
				}
			}
			if(aCloudSync.filesDeleted()){
				for(CloudFile cf : aCloudSync.getFilesLocallyDeleted()){
					// Locally deleted entries leave the map only if the server has confirmed them
					// as synced.
					if(cf.isSync())
						mCloudFilesByName.remove(cf.getName());
				}
			}
            if(aCloudSync.fileIndexDownloaded()) {
                // Remote deletions run before additions, so a name both deleted and re-added ends
                // up present.
                for (CloudFile cf : aCloudSync.getFilesRemotelyDeleted()) {
                    mCloudFilesByName.remove(cf.getName());
                }
                for (CloudFile cf : aCloudSync.getFilesRemotelyAdded()) {
                    mCloudFilesByName.put(cf.getName(), cf);
                    cf.downloadAsync();
                }
                for (CloudFile cf : aCloudSync.getFilesRemotelyModified()) {
                    mCloudFilesByName.put(cf.getName(), cf);
                    cf.downloadAsync();
                }
            }
			break;
		}
		} //switch
		saveLocal();
		if(aCloudSync.getState() == 2 || aCloudSync.getState() == 3) //only on succ & fail
			EV.post("evCloudManagerSync", aCloudSync);
	}
	
	public  String getAppId() {
		return mAppId;
	}
	
	synchronized public  HashMap<String, CloudFile> getCloudFilesByName() {
		// Copies under the lock, so callers can iterate while syncs keep changing the map.
		final HashMap<String, CloudFile> ret = new HashMap<String, CloudFile>(mCloudFilesByName);
		return ret;
	}
	
	public  ExecutorService getDownloadFilesExecutor() {
		return downloadFilesExecutor;
	}
	
	public  String getFileAddUrl() {
		return mFileAddUrl;
	}
	
	synchronized public CloudFile getFileByName(String fName) {
		return mCloudFilesByName.get(fName);
	}
	
	public  String getFileDeleteUrl() {
		return mFileDeleteUrl;
	}
	
	public  String getFileIndexUrl() {
		return mFileIndexUrl;
	}
	
	public File getFileOnDisk(String fName) {
		return new File(mBaseDir, fName);
	}

	public String getFileUrl(String fName){
		// For example, the prefix "c/h/" with "a.png" gives "c/h/a.png".
		return this.mFileUrlPreffix + fName;
	}

	synchronized public List<CloudFile> getFiles() {
		final List<CloudFile> ret = new ArrayList<CloudFile>(mCloudFilesByName.values());
		return ret;
	}

	public String getKVStoreUrl() {
		return mKVStoreUrl;
	}
	
	public String getSsoId() {
		return mSsoId;
	}
	
	public ExecutorService getTaskExecutor() {
		return taskExecutor;
	}
	
	public String getUrlAuthParams() {
		return mAuthParams;
	}
	
	synchronized public CloudKV getValue(String key) {
		return mValuesByName.get(key);
	}

	synchronized public List<CloudKV> getValues() {
		final List<CloudKV> ret = new ArrayList<CloudKV>(mValuesByName.values());
		return ret;
	}
	
	synchronized public HashMap<String, CloudKV> getValuesByName() {
		final HashMap<String, CloudKV> ret = new HashMap<String, CloudKV>(mValuesByName);
		return ret;
	}

	public void initInstance() {
		// Queues the task at most once; calls made while it is pending or after it has finished do
		// nothing.
		if (!initDone && initTask == null) {
			initTask = new InitTask();
			taskExecutor.execute(initTask);
		}
	}
	
	public boolean isActive() {
		// True only for the current instance, and only if it has not been replaced.
		return live && instance == this;
	}
	
	protected synchronized void loadLocalFileIndex() throws Exception {
		// Each record holds the name, last-modified millis (Long.MIN_VALUE for null), the sync,
		// downloaded and deleted flags, and the metadata JSON; it must match saveFileIndexLocal
		// field for field. The map is not cleared, so records override existing entries by name.
		InputStream is = FilesUtil.openCryptedFileInputStream(mFileIndexFile, mSkey);
		DataInputStream dis = new DataInputStream(is);

		dis.readInt(); // not used fileFormatVersion;
		int count = dis.readInt();

		for(int i = 0; i < count; i++){
			String name = dis.readUTF();
			long ll = dis.readLong();
			Date lm = ll == Long.MIN_VALUE ? null : new Date(ll);
			boolean sync = dis.readBoolean();
			boolean downloaded = dis.readBoolean();
			boolean deleted = dis.readBoolean();
			String metaString = dis.readUTF();
			JSONObject metaObj  = new JSONObject(metaString);
			CloudFile cf = new CloudFile(this, name, lm, metaObj, sync);
			cf.setDownloaded(downloaded);
			// A record saved as deleted stays in the map, but its delete is applied again.
			if(deleted)
				cf.delete();
			mCloudFilesByName.put(cf.getName(), cf);
		}

		dis.close();
		is.close();
	}

	protected synchronized void loadLocalKVStoreState() throws Exception {
		// Unlike the file index, the map is cleared first, so only the file's contents remain.
		mValuesByName.clear();
		InputStream is = FilesUtil.openCryptedFileInputStream(mKVStoreFile, mSkey);
		DataInputStream dis = new DataInputStream(is);

		dis.readInt(); // not used fileFormatVersion;
		int count = dis.readInt();

		for(int i = 0; i < count; i++){
			String k = dis.readUTF();
			String v = dis.readUTF();
			CloudKV ppv = new CloudKV(this, k, v);
			// The sync flag comes first, then the deleted flag, in the same order that
			// saveKVStoreLocal writes them.
			ppv.setSync(dis.readBoolean());
			if(dis.readBoolean())
				ppv.delete();
			mValuesByName.put(k, ppv);
		}

		dis.close();
		is.close();
	}

	public void mergeToSso(CloudManager anonymousCloudManager) {
		// Without an ssoId there is nothing to merge into.
		if(mSsoId == null)
			return;
		getTaskExecutor().execute( new MergeToSsoTask(anonymousCloudManager));
	}

	synchronized public void putFile(CloudFile aCloudFile) {
		mCloudFilesByName.put(aCloudFile.getName(), aCloudFile);
	}

	synchronized public CloudKV putKV(String k, String v) {
		// Replaces any existing value with the same key with a fresh CloudKV.
		CloudKV ppv = new CloudKV(this, k, v);
		mValuesByName.put(k, ppv);
		return ppv;
	}
	
	synchronized public void putKV(CloudKV ppv) {
		mValuesByName.put(ppv.key(), ppv);
	}
	
	protected synchronized void saveFileIndexLocal() throws Exception{
		if(!mBaseDir.exists())
			mBaseDir.mkdirs();

		OutputStream os = FilesUtil.openCryptedFileOutputStream(mFileIndexFile, mSkey);
		DataOutputStream dos = new DataOutputStream(os);
		dos.writeInt(FILE_INDEX_FILE_FORMAT_VERSION);
		// The count is written before the records so the loader knows how many to read; record
		// order follows HashMap iteration and carries no meaning.
		dos.writeInt(mCloudFilesByName.size());

		for(CloudFile cf : mCloudFilesByName.values()){
			dos.writeUTF(cf.getName());
			dos.writeLong(cf.getLastModified() == null ? Long.MIN_VALUE : cf.getLastModified().getTime());
			dos.writeBoolean(cf.isSync());
			dos.writeBoolean(cf.isDownloaded());
			dos.writeBoolean(cf.isDeleted());
			dos.writeUTF(cf.getMetadataObj().toString());
		}

		dos.flush();
		dos.close();
	}
	
	protected void saveFileIndexLocalAsync() throws Exception{
		// Runs after any syncs already queued; failures are only printed and do not go through
		// CloudError.
		getTaskExecutor().execute( new Runnable(){
			@Override
			public void run() {
				try{
					saveFileIndexLocal();
				}catch(Throwable ex){
					ex.printStackTrace();
				}
			}
		});
	}
	
	protected synchronized void saveKVStoreLocal() throws Exception{
		if(!mBaseDir.exists())
			mBaseDir.mkdirs();

		// Same layout that loadLocalKVStoreState reads: version, count, then key, value, sync,
		// deleted.
		OutputStream os = FilesUtil.openCryptedFileOutputStream(mKVStoreFile, mSkey);
		DataOutputStream dos = new DataOutputStream(os);
		dos.writeInt(KV_STORE_FILE_FORMAT_VERSION);
		dos.writeInt(mValuesByName.size());

		for(CloudKV cv : mValuesByName.values()){
			dos.writeUTF(cv.key());
			dos.writeUTF(cv.val());
			dos.writeBoolean(cv.isSync());
			dos.writeBoolean(cv.isDeleted());
		}

		dos.flush();
		dos.close();
	}
	
	public synchronized boolean saveLocal(){
		try{
			if(!mBaseDir.exists())
				mBaseDir.mkdirs();
			// The kv file is written first, so if the index write fails the kv file is already
			// updated while the method returns false.
			saveKVStoreLocal();
			saveFileIndexLocal();
			return true;
		}catch(Throwable ex){
			CloudError.saveLocalError(CloudManager.this,ex);
			return false;
		}
	}
	
	public synchronized void syncResetToServerState() {
		// Op type 0 replaces local state with the server's once the sync applies; it runs after
		// any tasks already queued.
		CloudSync cSync = new CloudSync(this, 0);
		taskExecutor.execute(cSync);
	}
	
	public synchronized void syncSaveAndUpdate() {
		// Saves first so the files on disk match memory before the delta sync (op type 2) is
		// queued.
		saveLocal();
		CloudSync cSync = new CloudSync(this, 2);
		taskExecutor.execute(cSync);
	}
}
