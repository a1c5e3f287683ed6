package com.obnomex.p4p.model;

import android.net.Uri;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.VersionComparator;
import com.obnomex.util.download.zip.ZipDlManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code HelloMessage} class resembles all messages within the hello
 * structure. It supports normal, update, end of life, tutorial-info, and
 * firststart-info messages, each per language. Additionally, this class
 * provides information about the latest content in each language, so the
 * client may check for necessary content updates. The tutorial is downloaded
 * as a zip archive and extracted locally.
 */
public class HelloMessage {
	public static final String NORMAL_MESSAGE_KEY = "NORMAL_MESSAGE";
	public static final String UPDATE_MESSAGE_KEY = "UPDATE_MESSAGE";
	public static final String EOL_MESSAGE_KEY = "EOL_MESSAGE";
	public static final String TUTORIAL_MESSAGE_KEY = "TUTORIAL_MESSAGE";
	public static final String FIRST_START_MESSAGE_KEY = "FIRST_START_MESSAGE";
	
	public static final String TUTORIAL_MESSAGE_DEFAULT = "tutorial.html";

	/**
	 * Message information support class for {@see HelloMessage}.
	 */
	private static class MessageInfo {
		public String url;
		public Date modified;
		public String minVersion;

		public static MessageInfo parse(JSONObject js) throws JSONException {
			if (js == null)
				return null;

			MessageInfo mi = new MessageInfo();

			mi.url = js.optString("messageUrl", null);
			try {
				// A missing or malformed "messageModified" leaves modified null and does not
				// throw, since optString falls back to "" and that fails to parse.
				mi.modified = dateFormat.parse(js.optString("messageModified", ""));
			} catch (ParseException e) {
				mi.modified = null;
			}
			mi.minVersion = js.optString("minVersion", null);

			return mi;
		}
	}

	/**
	 * A SimpleDateFormat instance is not thread-safe, and this one is shared across all parses.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private HashMap<String, MessageInfo> tutorialMessages;
	private HashMap<String, MessageInfo> normalMessages;
	private HashMap<String, MessageInfo> updateMessages;
	private HashMap<String, MessageInfo> eolMessages;
	private HashMap<String, MessageInfo> firstStartMessages;

	/* Dynamics */
	private boolean showNormalMessage = false;
	private boolean showUpdateMessage = false;
	private boolean showEolMessage = false;
	private boolean showTutorialMessage = false;

	/**
	 * Returns true only when the download and full extraction both finish; any failure returns
	 * false, while the IOException in the signature comes only from the file setup steps before
	 * the try block.
	 */
	private boolean downloadAndUnzip(String src, File dest, File temp) throws IOException {
		boolean success = false;

		do {
			if (src == null)
				break;

			// buffer size
			byte[] buffer = new byte[1024 * 128];

			if (temp.exists()) {
				temp.delete();
			}

			// File.delete does not remove a directory that still has contents, so files from an
			// earlier tutorial can survive here and get overwritten by the new ones.
			if (dest.exists()) {
				dest.delete();
			}

			if (!dest.exists()) {
				dest.mkdirs();
			}

			FileOutputStream fos = null;
			InputStream in = null;

			try {
				if (!temp.exists()) {
					temp.createNewFile();
				}
				// Opened in append mode, which is why any old temp file is deleted first;
				// otherwise the new bytes would go after stale data.
				fos = new FileOutputStream(temp, true);

				OkHttpClient httpClient = HttpHelper.getAuthorizedHttpClient(C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD);
				Request request = new Request.Builder().url(src).header("User-Agent", C.get.getHttpUserAgent()).build();
				Response response = httpClient.newCall(request).execute();
				int status = response.code();
				if (status >= 400) {
					throw new Exception("Bad HTTP response-" + status + " " + response.message());
				}

				in = response.body().byteStream();

				for (int len = in.read(buffer); len > 0; len = in.read(buffer)) {
					// write
					fos.write(buffer, 0, len);

					try {
						Thread.sleep(5);
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				if (ZipDlManager.DBG)
					Log.e("Tutorial", "Error downloading zip", e);
				break;
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
					}
				}

				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}

			try {
				ZipFile zipfile = new ZipFile(temp);
				for (Enumeration<?> e = zipfile.entries(); e.hasMoreElements();) {
					ZipEntry entry = (ZipEntry) e.nextElement();
					if (entry.isDirectory()) {
						File dir = new File(dest, entry.getName());

						/* Concerns CWE-22: Path traversal */
						if (!(dir.getCanonicalPath() + File.separator).startsWith(dest.getCanonicalPath() + File.separator)) {
							throw new SecurityException("zt");
						}

						dir.mkdirs();
					} else {
						File zf = new File(dest.getPath() + "/" + entry.getName());

						/* Concerns CWE-22: Path traversal */
						if (!(zf.getCanonicalPath() + File.separator).startsWith(dest.getCanonicalPath() + File.separator)) {
							throw new SecurityException("zt");
						}

						// Parent directories are created because archives do not always list a
						// directory entry before the files inside it.
						File pj = zf.getParentFile();
						if (pj != null && !pj.exists()) {
							pj.mkdirs();
						}

						fos = new FileOutputStream(zf);
						InputStream is = zipfile.getInputStream(entry);
						int len = 0;
						while ((len = is.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
						fos.close();
					}
				}

				zipfile.close();
				temp.delete();
				success = true;
			} catch (Throwable t) {
				if (ZipDlManager.DBG)
					Log.e("Tutorial", "Error extracting zip", t);
				break;
			}
		} while (false);

		return success;
	}

	private File getTutorialDirectory() {
		File storageDir = App.get().getApplicationContext().getExternalFilesDir(null);
		return new File(storageDir, ".tutorial");
	}

	/**
	 * Only the block for the detected platform is read; for example, on a Kindle device only
	 * js["kindle"] is used, and its keys are language codes.
	 */
	private static void parseMessageMap(JSONObject js, HashMap<String, MessageInfo> messageMap) throws JSONException {
		if (js == null)
			return;

		String platform;
		JSONObject jsPlatformMessages;
		if (App.get().AMAZON_KINDLE()) {
			platform = "kindle";
		} else if (App.get().BLACKBERRY()) {
			platform = "blackberry";
		} else if (App.get().ANDROID_TABLET()) {
			platform = "androidTab";
		} else {
			platform = "androidSm";
		}
		jsPlatformMessages = js.optJSONObject(platform);
		if (jsPlatformMessages != null) {
			Iterator<String> keys = jsPlatformMessages.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				MessageInfo mi = MessageInfo.parse(jsPlatformMessages.optJSONObject(key));
				if (mi != null) {
					messageMap.put(key, mi);
				}
			}
		}
	}

	/**
	 * Creates and returns an instance, downloading the messages of the current
	 * language where they need an update.
	 *
	 * @param js hello messages json
	 * @param result if false, only the tutorial check is performed
	 * @return initialized instance
	 * @throws JSONException on malformed json
	 */
	public static HelloMessage fromJSON(JSONObject js, boolean result) throws JSONException {
		HelloMessage message = new HelloMessage();
		// When the hello request failed or sent no json, only the tutorial flag is computed, with
		// minVersion equal to the app version, and the stored message assets stay untouched.
		if (!result || js == null) {
			String appVer = Settings.getAppVersion(App.get());
			message.performCheckForTutorialMessage(appVer, appVer);
			return message;
		}
		
		message.normalMessages = new HashMap<String, HelloMessage.MessageInfo>();
		message.updateMessages = new HashMap<String, HelloMessage.MessageInfo>();
		message.eolMessages = new HashMap<String, HelloMessage.MessageInfo>();
		message.tutorialMessages = new HashMap<String, HelloMessage.MessageInfo>();
		message.firstStartMessages = new HashMap<String, HelloMessage.MessageInfo>();

		parseMessageMap(js.optJSONObject("Normal"), message.normalMessages);
		parseMessageMap(js.optJSONObject("Update"), message.updateMessages);
		parseMessageMap(js.optJSONObject("EOL"), message.eolMessages);
		parseMessageMap(js.optJSONObject("Tutorial"), message.tutorialMessages);
		parseMessageMap(js.optJSONObject("FirstStart"), message.firstStartMessages);

		MessageInfo mi;
		String url;
		Date modified;
		String minVer;
		String language = Settings.get().getCurrentLanguage();

		do {
			if (message.normalMessages != null && message.normalMessages.containsKey(language)) {
				mi = message.normalMessages.get(language);
				url = mi.url;
				modified = mi.modified;

				if (url != null && url.length() > 0) {
					// The message is shown only when newer content has been fetched; content
					// already stored with the same modified date does not raise the flag again.
					if (App.get().getTextAssetManager().needsUpdate(NORMAL_MESSAGE_KEY, modified, language)) {
						try {
							HttpHelper.Response<String> httpResult = HttpHelper.RequestGet(url);
							if (httpResult.commStatusOk()) {
								message.showNormalMessage = true;
								App.get().getTextAssetManager().update(NORMAL_MESSAGE_KEY, httpResult.getContent(), modified, language);
							}
						} catch (Exception e) {

						}
					}
				}
			} else {
				message.showNormalMessage = false;
				App.get().getTextAssetManager().resetAsset(NORMAL_MESSAGE_KEY);
			}
		} while (false);

		do {
			String appVer = Settings.getAppVersion(App.get());

			if (message.updateMessages != null && message.updateMessages.containsKey(language)) {
				mi = message.updateMessages.get(language);
				url = mi.url;
				modified = mi.modified;
				minVer = mi.minVersion;

				if (url != null && url.length() > 0
						&& App.get().getTextAssetManager().needsUpdate(UPDATE_MESSAGE_KEY, modified, language)) {
					try {
						HttpHelper.Response<String> httpResult = HttpHelper.RequestGet(url);
						if (httpResult.commStatusOk()) {
							App.get().getTextAssetManager().update(UPDATE_MESSAGE_KEY, httpResult.getContent(), modified, language);

							// 8: app version the update message was last shown for
							final String lastDisplayed = Settings.get().getString(8, null);
							if (VersionComparator.compare(minVer, appVer) == 0
									&& (lastDisplayed == null || VersionComparator.compare(lastDisplayed, appVer) > 0)) {
								message.showUpdateMessage = true;
							}
						}
					} catch (Exception e) {
					}
				} else if (App.get().getTextAssetManager().getText(UPDATE_MESSAGE_KEY) != null) {
					try {
						final String lastDisplayed = Settings.get().getString(8, null);
						if (VersionComparator.compare(minVer, appVer) == 0
								&& (lastDisplayed == null || VersionComparator.compare(lastDisplayed, appVer) > 0)) {
							message.showUpdateMessage = true;
						}
					} catch (Throwable tt) {
					    tt.printStackTrace();
					}
				}
			} else {
				message.showUpdateMessage = false;
				App.get().getTextAssetManager().resetAsset(UPDATE_MESSAGE_KEY);
			}
		} while (false);

		do {
			if (message.eolMessages != null && message.eolMessages.containsKey(language)) {
				mi = message.eolMessages.get(language);
				url = mi.url;
				modified = mi.modified;

				if (url != null && url.length() > 0) {
					if (App.get().getTextAssetManager().needsUpdate(EOL_MESSAGE_KEY, modified, language)) {
						try {
							HttpHelper.Response<String> httpResult = HttpHelper.RequestGet(url);
							if (httpResult.commStatusOk()) {
								message.showEolMessage = true;
								App.get().getTextAssetManager().update(EOL_MESSAGE_KEY, httpResult.getContent(), modified, language);
							}
						} catch (Exception e) {
						}
					}
				}
			} else {
				message.showEolMessage = false;
				App.get().getTextAssetManager().resetAsset(EOL_MESSAGE_KEY);
			}
		} while (false);

		do {
			File tutorialDir = message.getTutorialDirectory();

			// When the current language has no tutorial, the local copy is removed and minVer is
			// reset, so the later check uses the app version.
			if (message.tutorialMessages == null || !message.tutorialMessages.containsKey(language)) {
				/*
				 * No tutorial message is available
				 */
				url = null;
				modified = null;
				minVer = null;
				if (tutorialDir.exists()) {
					tutorialDir.delete();
				}
			} else {
				mi = message.tutorialMessages.get(language);
				url = mi.url;
				modified = mi.modified;
				minVer = mi.minVersion;

				if (url != null && modified != null) {
					if (url.length() > 0 && App.get().getTextAssetManager().needsUpdate(TUTORIAL_MESSAGE_KEY, modified, language)) {
						boolean isUpdated = false;
						try {
							File storageDir = App.get().getApplicationContext().getExternalFilesDir(null);
							File zipFileName = new File(storageDir, ".tempTutorial");
							isUpdated = message.downloadAndUnzip(url, tutorialDir, zipFileName);
							if (isUpdated == true) {
								// The URL itself is stored as the asset text, which records the
								// tutorial's modified date without keeping any HTML content.
								App.get().getTextAssetManager().update(TUTORIAL_MESSAGE_KEY, url, modified, language);
							}
						} catch (Exception e) {
						} finally {
							// A partial extraction is discarded so getTutorialMessagePath falls
							// back to the bundled asset rather than an incomplete directory.
							if (!isUpdated && tutorialDir.exists())
								tutorialDir.delete();
						}
					}
				} else {
					url = null;
					modified = null;
					if (tutorialDir.exists()) {
						tutorialDir.delete();
					}
				}
			}

		} while (false);

		// check the conditions for the tutorial view
		message.performCheckForTutorialMessage(Settings.getAppVersion(App.get()), minVer);

		do {
			if (message.firstStartMessages != null && message.firstStartMessages.containsKey(language)) {
				mi = message.firstStartMessages.get(language);
				url = mi.url;
				modified = mi.modified;

				if (url != null && url.length() > 0) {
					if (App.get().getTextAssetManager().needsUpdate(FIRST_START_MESSAGE_KEY, modified, language)) {
						try {
							HttpHelper.Response<String> httpResult = HttpHelper.RequestGet(url);
							if (httpResult.commStatusOk()) {
								App.get().getTextAssetManager().update(FIRST_START_MESSAGE_KEY, httpResult.getContent(), modified, language);
							}
						} catch (Exception e) {
						}
					}
				}
			} else {
				App.get().getTextAssetManager().resetAsset(FIRST_START_MESSAGE_KEY);					
			}
		} while (false);

		return message;
	}

	/**
	 * Returns the string representation of the end of life message.
	 *
	 * @return string representation of the message or null if not set
	 */
	public String getEolMessage() {
		return App.get().getTextAssetManager().getText(EOL_MESSAGE_KEY);
	}

	/**
	 * Returns the string representation of the first start message
	 *
	 * @return string representation of the message or null if not set
	 */
	public String getFirstStartMessage() {
		return App.get().getTextAssetManager().getText(FIRST_START_MESSAGE_KEY);
	}

	/**
	 * Returns the string representation of the normal message.
	 *
	 * @return string representation of the message or null if not set
	 */
	public String getNormalMessage() {
		return App.get().getTextAssetManager().getText(NORMAL_MESSAGE_KEY);
	}

	public String getTutorialMessagePath() {
		File tutorialDir = this.getTutorialDirectory();
		File f = new File(tutorialDir, "index.html");

		String str = null;

		// The extracted tutorial comes first; the bundled asset is the fallback, and null is
		// returned when neither one exists.
		do {
			if (f.exists()) {
				str = Uri.fromFile(f).toString();
				break;
			}

			try {
				InputStream is = App.get().getResources().getAssets().open(TUTORIAL_MESSAGE_DEFAULT);
				if (is != null) {
					is.close();
					is = null;
					str = "file:///android_asset/" + TUTORIAL_MESSAGE_DEFAULT;
					break;
				}
			} catch (Throwable t) {
			}
		} while (false);

		return str;
	}

	/**
	 * Returns the string representation of the update message.
	 *
	 * @return string representation of the message or null if not set
	 */
	public String getUpdateMessage() {
		return App.get().getTextAssetManager().getText(UPDATE_MESSAGE_KEY);
	}

	/**
	 * From the given minimum version and actual application version this method
	 * checks wether the tutorial should be displayed.
	 *
	 * @param appVersion  The current application version
	 * @param minVersion  The minimum version defined by the hello json or the
	 *                    actual application version if minversion is null
	 */
	public void performCheckForTutorialMessage(String appVersion, String minVersion) {
		/*
		 * Make sure we actually have a min version
		 */
		if (minVersion == null || minVersion.isEmpty()) {
			minVersion = appVersion;
		}

		// if there is no tutorial message return here.
		if (this.getTutorialMessagePath() == null) {
			this.showTutorialMessage = false;
			return;
		}

		String lastDisplayed;
		// 14: app version the tutorial was last shown for
		lastDisplayed = Settings.get().getString(14, null);

		// 1. Case A
		if (VersionComparator.compare(minVersion, appVersion) == 0
				&& (lastDisplayed == null || VersionComparator.compare(lastDisplayed, appVersion) > 0)) {
			this.showTutorialMessage = true;
			// 1. Case B or the first app start
		}
		// Independent of Case A: a first start, where no version is stored yet, or a stored
		// version above the current one shows the tutorial whatever the minVersion is.
		if (lastDisplayed == null || VersionComparator.compare(lastDisplayed, appVersion) > 0) {
			this.showTutorialMessage = true;
		}
	}

	/**
	 * Sets the showed flag for the end of life message.
	 */
	public void setEolMessageShowed() {
		this.showEolMessage = false;
	}

	/**
	 * Sets the showed flag for the normal message.
	 */
	public void setNormalMessageShowed() {
		this.showNormalMessage = false;
	}

	/**
	 * Sets the showed flag for the tutorial message.
	 */
	public void setTutorialMessageShowed() {
		this.showTutorialMessage = false;
		String appVersion = Settings.getAppVersion(App.get());
		// Storing the app version here is what stops performCheckForTutorialMessage from showing
		// the tutorial again for this version.
		Settings.get().setString(14, appVersion);
		Settings.get().save();
	}

	/**
	 * Sets the showed flag for the update message.
	 */
	public void setUpdateMessageShowed() {
		this.showUpdateMessage = false;
		String appVersion = Settings.getAppVersion(App.get());
		// Stores the version that fromJSON compares against key 8, so the update message is not
		// shown again for this version.
		Settings.get().setString(8, appVersion);
		Settings.get().save();
	}

	/**
	 * Returns the await flag for the end of life message.
	 *
	 * @return TRUE if flag is set to true, otherwise FALSE
	 */
	public boolean shouldShowEolMessage() {
		return this.showEolMessage;
	}

	/**
	 * Returns the await flag for the normal message.
	 *
	 * @return TRUE if flag is set to true, otherwise FALSE
	 */
	public boolean shouldShowNormalMessage() {
		return this.showNormalMessage;
	}

	/**
	 * Returns the await flag for the tutorial message.
	 *
	 * @return TRUE if flag is set to true, otherwise FALSE
	 */
	public boolean shouldShowTutorialMessage() {
		return this.showTutorialMessage;
	}

	/**
	 * Returns the await flag for the update message.
	 *
	 * @return TRUE if flag is set to true, otherwise FALSE
	 */
	public boolean shouldShowUpdateMessage() {
		return this.showUpdateMessage;
	}
}
