/*
 * Singleton that queues P4PLife requests such as push-open tracking, runs them on the reporting
 * executor with retries, and manages the user's channel switches through SwitchesState. addToQueue
 * pushes a request and schedules a QueueFlush at most once per throttle interval. QueueFlush swaps
 * out the deque under the lock, hands ready requests to RequestRunner and requeues the rest, while
 * RequestRunner requeues failures that still have trials left. The evAppInitDone event also
 * triggers a flush. SwitchesState sends GET and POST calls to the channels endpoint, learns of
 * their completion through the P4PHttp_asyncReqDone event, and notifies a weakly held listener.
 */
package com.obnomex.p4p.life;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class P4PLife implements EvReceiver {

	public static interface SwitchesStateListener {
		public void p4pLifeSwitchesStateUpdate(SwitchesState state);
	}

	/**
	 * Holds the server's channel settings and the pending changes; mServerResponse comes from
	 * whichever request last finished with a parseable body. The listener and progress provider
	 * are weak references, so this state does not keep those UI objects alive.
	 */
	public static class SwitchesState implements EvReceiver {
		public static final int UNDEFINED = -1;
		public static final int ON = 1;
		public static final int OFF = 0;

		protected WeakReference<SwitchesStateListener> mListener;
		protected WeakReference<ProgressDialogProvider> mProgressProvider;
		protected volatile P4PHttp.Request mGetStateRequest;
		protected volatile P4PHttp.Request mSetStateRequest;
		protected JSONObject mRequestedStateChanges;

		protected SwitchesState(SwitchesStateListener listener, ProgressDialogProvider progressProvider) {
			mListener = new WeakReference<SwitchesStateListener>(listener);
			mProgressProvider = new WeakReference<ProgressDialogProvider>(progressProvider);
			// Every finished P4PHttp async request now reaches uiEvent, which picks out its own by
			// comparing the source with the two request fields.
			EV.register("P4PHttp_asyncReqDone", this);
			mRequestedStateChanges = new JSONObject();
		}

		protected JSONObject mServerResponse;
		protected SimpleDateFormat mSdf = null;

		/**
		 * The set request is checked first because uiEvent nulls the get request once a set
		 * request completes, and the reverse for a get.
		 */
		public boolean commOk() {
			if (mServerResponse == null) {
				return false;
			} else {
				if (mSetStateRequest != null) {
					return (mSetStateRequest.getLastResponse() != null) &&
							mSetStateRequest.getLastResponse().success();
				} else {
					return (mGetStateRequest != null) &&
							(mGetStateRequest.getLastResponse() != null) &&
							mGetStateRequest.getLastResponse().success();
				}
			}
		}

		public String getApplicationId() {
			if (mServerResponse == null) {
				return null;
			} else {
				return mServerResponse.optString("application_id");
			}
		}

		public Date getCurrentDate() {
			if (mServerResponse == null) {
				return null;
			}

			try {
				Date d;
				if (mSdf == null) {
					// Expects a two-digit day and month and a four-digit year separated by dots; a
					// missing field gives an empty string, which fails to parse and returns null.
					mSdf = new SimpleDateFormat("dd.MM.yyyy");
				}
				d = mSdf.parse(mServerResponse.optString("currentDate"));
				return d;
			} catch (ParseException e) {
				return null;
			}
		}

		public String getErrorMsg() {
			if (mServerResponse == null) {
				return null;
			} else {
				// The null fallback makes an absent error field return null rather than an empty
				// string.
				return mServerResponse.optString("error", null);
			}
		}

		public int getState_INAPP() {
			if (mServerResponse == null) {
				return -1;
			} else {
				// UNDEFINED (-1) is returned both before any response and when inapp is missing or
				// not a number.
				return mServerResponse.optInt("inapp", UNDEFINED);
			}
		}

		/**
		 * Only starts the GET; the result arrives later through uiEvent, which then fills
		 * mServerResponse.
		 */
		public void loadCurrentState() {
			String udid = App.get().p4pInstanceParams().getUDID();
			String url = P4PLife.get().getApiBaseUrl() + "/channels" + "?udid=" + udid;

			mGetStateRequest = App.get().p4pHttp().p4pGET(url).processResponseAsString().build();
			mGetStateRequest.execAsync();
		}

		protected void requestFailed() {
			SwitchesStateListener l = mListener.get();
			if (l != null) {
				l.p4pLifeSwitchesStateUpdate(this);
			}
		}

		protected void requestSuccess() {
			SwitchesStateListener l = mListener.get();
			if (l != null) {
				l.p4pLifeSwitchesStateUpdate(this);
			}
		}

		/**
		 * Sends every change gathered by setState_INAPP as one JSON string in the channels
		 * parameter, rebinds the weak listener and progress provider, and shows a blocking dialog
		 * that uiEvent hides.
		 */
		public void saveState(SwitchesStateListener listener, ProgressDialogProvider progressProvider) {
			if (listener == null || progressProvider == null) {
				throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
			}

			String udid = App.get().p4pInstanceParams().getUDID();
			String applicationId = C.get.getApplicationId();
			String channels = mRequestedStateChanges.toString();
			String url = P4PLife.get().getApiBaseUrl() + "/channels";

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("udid", udid);
			params.put("application_id", applicationId);
			params.put("channels", channels);

			mListener = new WeakReference<SwitchesStateListener>(listener);
			mProgressProvider = new WeakReference<ProgressDialogProvider>(progressProvider);
			mSetStateRequest = App.get().p4pHttp().p4pPOST(url).postParams(params).processResponseAsString().build();
			mSetStateRequest.execAsync();
			progressProvider.showBlockingProgressDialog();
		}

		/**
		 * Records the change locally only and returns this for chaining: setState_INAPP(true)
		 * followed by saveState sends channels as {"inapp":1}.
		 */
		public SwitchesState setState_INAPP(boolean on) {
			try {
				mRequestedStateChanges.put("inapp", on ? ON : OFF);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return this;
		}

		public boolean statusOk() {
			if (commOk()) {
				// A response with no status counts as error.
				String status = mServerResponse.optString("status", "error");
				return status.equalsIgnoreCase("OK");
			} else {
				return false;
			}
		}

		@Override
		public boolean uiEvent(String evID, Object src) {
			boolean processed = false;
			// Events are handled only while both weak references still point to live objects;
			// otherwise nothing is updated and false is returned.
			processed = (mListener.get() != null && mProgressProvider.get() != null);
			ProgressDialogProvider pp = mProgressProvider.get();
			if (processed && src == mGetStateRequest) {
				mSetStateRequest = null;
				if (pp != null) {
					pp.hideBlockingProgressDialog();
				}
				P4PHttp.Response resp = mGetStateRequest.getLastResponse();
				// A failed request or an unparseable body falls to requestFailed; both paths call
				// the same listener method, so the listener must check commOk or statusOk.
				if (resp.success()) {
					try {
						mServerResponse = new JSONObject(resp.getContentStr());
						requestSuccess();
						return processed;
					} catch (Throwable t) {
					}
				}
				requestFailed();

			} else if (processed && src == mSetStateRequest) {
				mGetStateRequest = null;
				if (pp != null) {
					pp.hideBlockingProgressDialog();
				}
				P4PHttp.Response resp = mSetStateRequest.getLastResponse();
				if (resp.success()) {
					try {
						mServerResponse = new JSONObject(resp.getContentStr());
						requestSuccess();
						return processed;
					} catch (Throwable t) {
					}
				}
				requestFailed();
			}
			return processed;
		}

	}

	private static P4PLife _instance;

	/**
	 * The flush throttle of addToQueue.
	 */
	public static final int MIN_QUEUE_FLUSH_INTERVAL_MILLIS = 2000;

	/**
	 * Time of the last scheduled flush, read and written only inside the synchronized addToQueue.
	 */
	protected long mLastQueueFlush = 0;
	protected ScheduledExecutorService mExecutor;
	protected SwitchesState mCurrSS = null;
	protected Deque<P4PLifeRequest> mReqQueue;

	/**
	 * Track ids already queued, so repeated intents for one push are reported once.
	 */
	protected HashSet<String> mProcessedPushOpenTrackIds = new HashSet<>();

	protected P4PLife() {
		mExecutor = App.getP4PReportingTaskExecutor();
		mReqQueue = new ArrayDeque<P4PLifeRequest>();

		EV.register("evAppInitDone", this);
	}

	/**
	 * push inserts at the head and QueueFlush polls from the head, so the newest request is
	 * handled first. With the 2000 ms throttle, a request added 500 ms after a flush waits in the
	 * deque until a later addToQueue or the init event schedules the next flush.
	 */
	protected synchronized void addToQueue(P4PLifeRequest req) {
		mReqQueue.push(req);

		if (App.get().getTimestampMillis() - mLastQueueFlush > MIN_QUEUE_FLUSH_INTERVAL_MILLIS) {
			mLastQueueFlush = App.get().getTimestampMillis();

			mExecutor.execute(new QueueFlush());
		}
	}

	public String getApiBaseUrl() {
		try {
			// Any failure in the chain, such as missing app state, yields null instead of
			// throwing.
			return App.get().getState().getMainJSON().getP4PLifeApiUrl();
		} catch (Throwable t) {
		}
		return null;
	}

	public String getInAppMessagesConfirmUrl() {
		return getApiBaseUrl() + "/msg/inappmsg/confirm";
	}

	public String getInAppMessagesUrl() {
		return getApiBaseUrl() + "/msg/inappmsg/get";
	}

	public static P4PLife get() {
		// Created on first call; the constructor registers for evAppInitDone.
		if (_instance == null)
			_instance = new P4PLife();
		return _instance;
	}

	public void getSwitchesState(SwitchesStateListener listener, ProgressDialogProvider progressDialogProvider) {
		if (listener == null || progressDialogProvider == null) {
			throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
		}

		// Each call replaces mCurrSS with a fresh SwitchesState; if starting the request throws,
		// the listener is told at once and the state is dropped.
		mCurrSS = new SwitchesState(listener, progressDialogProvider);
		try {
			mCurrSS.loadCurrentState();

			progressDialogProvider.showBlockingProgressDialog();
		} catch (Throwable t) {
			mCurrSS.requestFailed();
			mCurrSS = null;
		}

	}

	/**
	 * Process intent related to push open. Important is that this method should process intent only once for each
	 * direct push message. One good place to call this method is in {@link Activity#onNewIntent(Intent)} method of activity,
	 * where intent belong to additional parameters of direct push for which user touch on notification. Typically these param
	 * should be in bundle with key "acction". Notice the name of key (acction, not action).
	 *
	 * @param context current context, mostly {@link Activity}.
	 * @param intent  intent with direct push parameters.
	 * @return true if the push parameters of the intent were read successfully.
	 */
	public boolean processPushOpen(Activity context, Intent intent) {
		if (intent == null) {
			return false;
		}

		boolean reactionPlanned = false;
		try {
			Bundle b = intent.getExtras();
			if (b == null) {
				return false;
			}

			String actionData = b.getString("acction");
			if (actionData == null) {
				return false;
			}

			// Returns true once the acction extra parses as JSON, even without a trackId or when
			// the id was already seen; malformed JSON makes it return false.
			String trackId = new JSONObject(actionData).optString(DirectPushOpenTrack.PARAM_TRACK_ID, null);
			if (trackId != null && !mProcessedPushOpenTrackIds.contains(trackId)) {
				mProcessedPushOpenTrackIds.add(trackId);
				addToQueue(new DirectPushOpenTrack(trackId));
			}
			reactionPlanned = true;
		} catch (Throwable e) {
		}
		return reactionPlanned;
	}

	@Override
	public boolean uiEvent(String evId, Object source) {
		if (evId.equals("evAppInitDone")) {
			mExecutor.execute(new QueueFlush());
			return true;
		} else {
			return false;
		}
	}

	protected class QueueFlush implements Runnable {
		@Override
		public void run() {
			try {
				// The local deque shadows the field; swapping in an empty deque under the lock
				// lets new and requeued requests gather for a later flush instead of looping back
				// into this one.
				Deque<P4PLifeRequest> mReqQueue;
				synchronized (P4PLife.this) {
					mReqQueue = P4PLife.this.mReqQueue;
					P4PLife.this.mReqQueue = new ArrayDeque<P4PLifeRequest>();
				}

				P4PLifeRequest req = mReqQueue.isEmpty() ? null : mReqQueue.pollFirst();
				while (req != null) {
					if (req.canExecute()) {
						Runnable runnable = new RequestRunner(req);
						mExecutor.execute(runnable);
					} else {
						// A request that is not ready goes back through addToQueue, which may
						// schedule another flush once the throttle interval has passed.
						P4PLife.this.addToQueue(req);
					}

					req = mReqQueue.isEmpty() ? null : mReqQueue.pollFirst();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	protected class RequestRunner implements Runnable {
		P4PLifeRequest req;

		RequestRunner(P4PLifeRequest req) {
			this.req = req;
		}

		@Override
		public void run() {
			try {
				// A failed request is requeued only while hasExecutionTrialsLeft allows; otherwise
				// it is dropped.
				if (!req.execute()) {
					if (req.hasExecutionTrialsLeft()) {
						P4PLife.this.addToQueue(req);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
