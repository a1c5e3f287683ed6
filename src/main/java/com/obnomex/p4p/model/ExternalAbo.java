/*
 * Base for externally checked abos that act as document-access filters. Each instance is
 * registered by id in the static smAbosById map and added to the app's AboModel as temporary doc
 * access. check() runs the subclass's performCheck with retries, then updates timestamps,
 * registration, persisted state and tracking. State is stored in AboModel as a binary blob under
 * key id+10000: two timestamps followed by the subclass's serialize data, which load() reads back
 * in the constructor. An abo counts as valid for a check interval after each success and for a
 * grace period after the first failed check.
 */
package com.obnomex.p4p.model;

import android.util.Log;
import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public abstract class ExternalAbo implements DocAccessFilter {

	public static final String TAG = "ExtAbo";

	/**
	 * With the flag false, stored state is loaded and, if found, this instance replaces any
	 * earlier one with the same id in both the registry and AboModel. With the flag true, nothing
	 * is loaded or registered until check() succeeds.
	 */
	public ExternalAbo(int id, boolean trackNewManualLoginEvent) {
		if (id < 0)
			throw new IllegalArgumentException("supplied id must be >= 0!");

		mAboId = id;
		mTrackNewManualLoginEvent = trackNewManualLoginEvent;
		// load valid abos
		if (!mTrackNewManualLoginEvent) {
			// restore the stored state of this abo
			if (load()) {
				synchronized (smAbosById) {
					ExternalAbo abo = smAbosById.get(mAboId);
					if (abo == null) {
						smAbosById.put(mAboId, this);
						App.get().abo().addTmpDocAccess(this);
					} else if (abo != this) {
						smAbosById.remove(mAboId);
						smAbosById.put(mAboId, this);
						App.get().abo().removeTmpDocAccess(abo);
						App.get().abo().addTmpDocAccess(this);
					}
				}
			}
		}
	}

	/**
	 * True for a login the user just made. trackLogin reports it as manual and then clears it, and
	 * trackAutomaticLogout reports nothing while it is set.
	 */
	protected boolean mTrackNewManualLoginEvent;

	/**
	 * Called from trackLogin() after a successful check,
	 * should be used only for tracking.
	 */
	protected abstract Date getExpireDate();

	protected abstract String getExternalAboUid();

	protected abstract boolean serialize(DataOutput out) throws IOException;
	protected abstract boolean deserialize(DataInput in) throws IOException;

	/**
	 * Registry of abos by id; every access in this class locks on the map itself.
	 */
	public static final SparseArray<ExternalAbo> smAbosById = new SparseArray<>();

	/**
	 * Null means unset, stored as 0 in the blob. lastFailedCheckTime marks the start of the
	 * offline grace period.
	 */
	private Date lastCheckTime = null;
	private Date lastFailedCheckTime = null;

	private int mAboId = 0;
	public String mLastCheckErrorMessage = null;

	public EXT_ABO_STATUS check() {
		mLastCheckErrorMessage = null;
		EXT_ABO_STATUS status = EXT_ABO_STATUS.FAILED_TO_CHECK;
		// Each FAILED_TO_CHECK attempt, including the last, is followed by a sleep, so with the
		// defaults three failures block the calling thread for about 15 seconds.
		for (int n = 0; n < getFailedToCheckMaxRetryCount(); n++) {
			status = performCheck();
			if (status != EXT_ABO_STATUS.FAILED_TO_CHECK) {
				break;
			}
			try {
				Thread.sleep(getFailedToCheckRetryIntervalMillis());
			} catch (Throwable ignored) {
			}
			Log.e(TAG, "check retry " + (n + 1));
		}
		switch (status) {
			case VALID:
				lastCheckTime = currTime();
				lastFailedCheckTime = null;
				synchronized (smAbosById) {
					ExternalAbo abo = smAbosById.get(mAboId);
					// Same replace-by-id rule as the constructor, so the registry and AboModel
					// keep only the newest instance for this id.
					if (abo == null) {
						smAbosById.put(mAboId, this);
					} else if (abo != this) {
						smAbosById.remove(mAboId);
						smAbosById.put(mAboId, this);
						App.get().abo().removeTmpDocAccess(abo);
					}
					App.get().abo().addTmpDocAccess(this);
				}
				save();
				App.get().fireDocAccessUpdated();
				trackLogin();
				break;

			case INVALID:
				remove();
				App.get().fireDocAccessUpdated();
				trackAutomaticLogout();
				break;

			case FAILED_TO_CHECK:
				// remember the first failed check after a successful one
				if (lastCheckTime != null && lastFailedCheckTime == null) {
					lastFailedCheckTime = currTime();
					save();
				}
				break;
		}
		return status;
	}

	/**
	 * Can be overridden to supply another time source.
	 *
	 * @return time of now
	 */
	protected Date currTime() {
		return Settings.get().getTime();
	}

	public String getLastCheckErrorMsg() {
		return mLastCheckErrorMessage;
	}

	public boolean needsCheck() {
		// True when never checked, when a failure is pending, when the clock went backwards
		// (negative diff), or once the interval, one day by default, has passed.
		if (lastCheckTime == null || lastFailedCheckTime != null)
			return true;
		long diff = currTime().getTime()-lastCheckTime.getTime();
		return (diff < 0 || diff > getCheckIntervalMillis());
	}

	public boolean isValid() {
		if (lastCheckTime == null) {
			return false;
		}
		{
			// we are in time window after last successful check
			long diff = currTime().getTime()-lastCheckTime.getTime();
			// With the defaults, a success 10 hours ago gives a diff of 36,000,000 ms, which is
			// below 86,400,000, so the abo is valid.
			if (diff > 0 && diff < getCheckIntervalMillis()) {
				return true;
			}
		}
		// isValid has side effects: past the interval with no recorded failure, it starts the
		// grace period now and persists it, so getValidAbos and getFirstValidAbo may write to
		// AboModel.
		if (lastFailedCheckTime == null) {
			lastFailedCheckTime = currTime();
			save();
			// the grace period for failed checks starts now
			return true;
		}
		{
			// we first had an unsuccessful check, we wait "max failed check interval" from the first unsuccessful check
			long diff = currTime().getTime()-lastFailedCheckTime.getTime();
			// For example, a failure recorded 8 days ago exceeds the 7-day default of 604,800,000
			// ms, so the abo is invalid.
			return (diff > 0 && diff < getMaxFailedCheckIntervalMillis());
		}
	}

	public String getAboDescription() {
		return null;
	}

	public List<String> getAboMultipleDescriptions() { return null; }

	public static boolean reportAboStatusToP4P(final int[] pdfPlaceIds, final String extAboType, final boolean aboStatus) {
		try {
			String udid = Settings.get().getUDID();
			String appId = Settings.get().getAppId();
			String appVersionName = C.get.APP_VERSION;
			String os = App.get().AMAZON_KINDLE() ? "Amazon-" : "Android-";
			os += C.get.getAndroidOsVersion();
			if (os.length() > 16)
				os = os.substring(0, 16);
			String scrInfo = ";" + C.get.getScreenProps();
			String device = "";
			// The device field is held to 32 chars. With a 10-char screen suffix, the model may
			// have up to 21 chars. An 8-char model gives 18 chars and leaves 14: a 6-char
			// manufacturer is prefixed whole (25 chars), while a 20-char one is cut to 13 chars
			// plus ';' (32 chars).
			int devicePartLength = 32 - scrInfo.length();
			if (android.os.Build.MODEL.length() < devicePartLength) {
				device = android.os.Build.MODEL + scrInfo;
				int remainingChars = 32 - device.length();
				if (remainingChars > android.os.Build.MANUFACTURER.length()) {
					device = android.os.Build.MANUFACTURER + ";" + device;
				} else if (remainingChars > 3) {
					device = android.os.Build.MANUFACTURER.substring(0, remainingChars - 1) + ";" + device;
				}
			} else {
				device = android.os.Build.MODEL.substring(0, devicePartLength) + scrInfo;
			}

			String language = Locale.getDefault().toString();
			String country = Settings.get().getCountryCode();

			String applicationId = C.get.getCompanyAppId();

			HashMap<String, String> params = new HashMap<>();
			params.put("udid", udid);
			params.put("country", country);
			params.put("language", language);
			params.put("device", device);
			params.put("os", os);
			params.put("app", appVersionName);
			params.put("application_id", applicationId);
			params.put("sys", C.get.getOsName());
			if (appId != null)
				params.put("appid", appId);

			JSONArray array = new JSONArray();
			for (int i = 0; i < pdfPlaceIds.length; i++) {
				array.put(pdfPlaceIds[i]);
			}
			// All place ids go in one parameter as a JSON array string, e.g. [3,7].
			params.put("pdf_place_id", array.toString());

			if (extAboType != null) {
				int aboTypeLimitLength = 12;
				if (extAboType.length() > aboTypeLimitLength) {
					params.put("abotype", extAboType.substring(0, aboTypeLimitLength));
				} else {
					params.put("abotype", extAboType);
				}
			}
			if (aboStatus) {
				params.put("status", "1");
			} else {
				params.put("status", "0");
			}
			// Any exception while building or sending the request is printed and reported as
			// false.
			return HttpHelper.RequestPost(App.get().getState().getMainJSON().getExternalAboServerUrl(), params).commStatusOk();
		} catch (Throwable ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Sub-class implementation. Should return result of check
	 * @return result of the check, either VALID, INVALID or FAILED_TO_CHECK
	 */
	protected abstract EXT_ABO_STATUS performCheck();

	/**
	 * Sub-class implementation. Return how often the abo gets checked
	 */
	public long getCheckIntervalMillis() {
		return 24*60*60*1000;
	}

	/**
	 * Sub-class implementation. Return how often to retry if check resulted in failure
	 */
	public int getFailedToCheckRetryIntervalMillis() {
		return 5*1000;
	}

	/**
	 * Sub-class implementation. Return how much time we can be offline and still be considered VALID
	 */
	public long getMaxFailedCheckIntervalMillis() {
		return 7*24*60*60*1000;
	}

	/**
	 * Sub-class implementation. How many times to retry check in case of failure
	 */
	public int getFailedToCheckMaxRetryCount() {
		return 3;
	}

	/** Utility method. Add all of the valid Abos to target AboModel.
	 */
	public static boolean addValidAbos(AboModel targetModel) {
        // Returns false and leaves the model untouched when no abo is valid.
        List<ExternalAbo> abos = ExternalAbo.getValidAbos();
        if (abos.isEmpty())
            return false;
        for (ExternalAbo eAbo : abos)
            targetModel.addTmpDocAccess(eAbo);
        return true;
    }

	/** Returns all ExternalAbos (whether valid or not)
	 */
	public static List<ExternalAbo> getAllAbos() {
		// Returns a snapshot copy, so callers iterate without holding the registry lock.
		List<ExternalAbo> out = new ArrayList<>();
		synchronized (smAbosById) {
			for (int i = 0; i < smAbosById.size(); i++) {
				ExternalAbo abo = smAbosById.get(smAbosById.keyAt(i));
				out.add(abo);
			}
		}
		return out;
	}

	/** Returns first valid ExternalAbo or null if none of ExternalAbos are valid
	 */
	public static ExternalAbo getFirstValidAbo() {
		List<ExternalAbo> out = new ArrayList<>();
		synchronized (smAbosById) {
			for (int i = 0; i < smAbosById.size(); i++) {
				ExternalAbo abo = smAbosById.get(smAbosById.keyAt(i));
				if (abo.isValid()) {
					return abo;
				}
			}
		}
		return null;
	}

	/** Returns all valid ExternalAbos
	 */
	public static List<ExternalAbo> getValidAbos() {
		List<ExternalAbo> out = new ArrayList<>();
		synchronized (smAbosById) {
			for (int i = 0; i < smAbosById.size(); i++) {
				ExternalAbo abo = smAbosById.get(smAbosById.keyAt(i));
				if (abo.isValid()) {
					out.add(abo);
				}
			}
		}
		return out;
	}

	public void remove() {
		synchronized (smAbosById) {
			// What is removed from AboModel is the instance registered under this id, which may
			// not be this object.
			ExternalAbo abo = smAbosById.get(mAboId);
			smAbosById.remove(mAboId);
			if (abo != null) {
				App.get().abo().removeTmpDocAccess(abo);
			}
			AboModel abom = App.get().abo();
			if (abom != null) {
				// Clears the persisted blob, so a later constructor's load() finds nothing and the
				// abo is not restored.
				abom.unsetBin(mAboId+10000);
				abom.save();
			}
		}
	}

	public void logout() {
		remove();
		App.get().fireDocAccessUpdated();
		trackManualLogout();
	}

	/**
	 * Synchronized on the instance. AboModel is saved right after the blob is set, and any failure
	 * returns false.
	 */
	public final synchronized boolean save() {
		try {
			AboModel abom = App.get().abo();
			int key = mAboId+10000;
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bos);
				// 0 stands for null, and load() reverses this. The subclass data must follow the
				// two longs in the same order that deserialize reads it.
				out.writeLong(lastCheckTime == null ? 0 : lastCheckTime.getTime());
				out.writeLong(lastFailedCheckTime == null ? 0 : lastFailedCheckTime.getTime());
				serialize(out);
				abom.setBin(key, bos.toByteArray());
			}
			return abom.save();
		} catch (Throwable ex) {
		}
		return false;
	}

	public final synchronized boolean load() {
		try {
			AboModel abom = App.get().abo();
			int key = mAboId+10000;
			{
				byte[] bb = abom.getBin(key);
				if (bb == null) {
					return false;
				}
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(bb));
				long tt = in.readLong();
				if (tt == 0) {
					lastCheckTime = null;
				} else {
					lastCheckTime = new Date(tt);
				}
				tt = in.readLong();
				if (tt == 0) {
					lastFailedCheckTime = null;
				} else {
					lastFailedCheckTime = new Date(tt);
				}
				deserialize(in);
			}
			return true;
		} catch (Throwable ex) {
		}
		return false;
	}

	protected void trackAutomaticLogout() {
		if (!mTrackNewManualLoginEvent) {
			App.get().p4pTracking().trackExternalAboLogout(false);
		}
	}

	protected void trackLogin() {
		JSONArray pdfPlaceIdsWithDocAccess = new JSONArray();
		try {
			List<PdfGroup> pdfPlaces = App.get().getState().getPdfPlaces().getGroups();
			for (PdfGroup pdfPlace: pdfPlaces) {
				// Collects the group ids of places whose latest document this abo's hasDocAccess
				// grants. A failure leaves a partial or empty array, and tracking still proceeds.
				if (hasDocAccess(pdfPlace.getLatestDoc())) {
					pdfPlaceIdsWithDocAccess.put(pdfPlace.getGroupId());
				}
			}
		} catch (Throwable ignored) {
		}
		Date expireDate = getExpireDate();
		String externalAboUid = getExternalAboUid();
		App.get().p4pTracking().trackExternalAboLogin(mTrackNewManualLoginEvent, pdfPlaceIdsWithDocAccess, expireDate, externalAboUid);
		// Later logins tracked by this instance are therefore reported as not manual.
		mTrackNewManualLoginEvent = false;
	}

	protected void trackManualLogout() {
		App.get().p4pTracking().trackExternalAboLogout(true);
	}

    public enum EXT_ABO_STATUS {VALID, INVALID, FAILED_TO_CHECK}
}
