/*
 * Fetches in-app messages from the server in the background, merges them into the shared
 * InappMsgStore and reports the outcome to an optional listener. doInBackground posts the
 * application id and udid with HTTP credentials from P4PConsts and parses the first object of the
 * JSON array reply. When its status is ok, it builds InappMessage objects, adds new ones or
 * requeues known ones in the store, saves the store, then downloads HTML messages on the same
 * thread. The FetchResult goes to onPostExecute, or straight to the listener when runSynchronously
 * is used instead of execute.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.p4p.P4PConsts;
import com.obnomex.util.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class InappMsgFetchTask extends AsyncTask<String, Integer, InappMsgFetchTask.FetchResult> {
	private String url;
	private InappMsgStore store;
	private InappMsgListener listener;

	InappMsgFetchTask(InappMsgStore store, InappMsgListener listener, String url) {
		this.store = store;
		this.listener = listener;
		this.url = url;
	}

	@Override
	protected FetchResult doInBackground(String... params) {
		FetchResult result = new FetchResult();
		try {
			HashMap<String,String> postparams = new HashMap<>();
			postparams.put("applicationId", params[0]);
			postparams.put("udid", params[1]);
			P4PConsts consts = P4PConsts.get;
			HttpHelper.Response<String> response = HttpHelper.RequestPost(HttpHelper.getAuthorizedHttpClient(
					consts.INAPP_MSG_HTTP_USER, consts.INAPP_MSG_HTTP_PASS), url, postparams);
			if (response.httpOK()) {
				// Each message entry needs id, msg, format and type; one missing field throws
				// JSONException and fails the whole fetch, even after earlier entries were parsed.
				JSONArray respone_array = new JSONArray(response.getContent());
				JSONObject response_obj = respone_array.getJSONObject(0);
				String status = response_obj.getString("status");
				if (status.equalsIgnoreCase("ok")) {
					JSONArray jso_messages = response_obj.getJSONArray("messages");
					ArrayList<InappMessage> messages = new ArrayList<>();
					for (int i = 0; i < jso_messages.length(); i++) {
						JSONObject jso_msg = jso_messages.getJSONObject(i);
						int id = jso_msg.getInt("id");
						String msg = jso_msg.getString("msg");
						String format = jso_msg.getString("format");
						String type = jso_msg.getString("type");
						InappMessage message = new InappMessage(id, msg, format, type, jso_msg);
						messages.add(message);
					}

					result.setMessages(messages);
					result.setSuccess(true);

					// Known messages, found with hasMessage (List.contains, so InappMessage
					// equality), go to requeueForResend; others go through addMessage, which may
					// evict the lowest ids.
					for (InappMessage message: messages) {
						if (store.hasMessage(message)) {
							store.requeueForResend(message);
						} else {
							store.addMessage(message);
						}
					}

					store.save();

					// Download html messages immediately on this thread
					for(InappMessage m : messages) {
						// run() is called directly, not start(), so each HTML download finishes on
						// this worker thread before the result is returned; the type match is
						// case-sensitive.
						if(m.getType().equals("HTML")) {
							HtmlDownloadThread htmlDownloadThread= new HtmlDownloadThread(m);
							htmlDownloadThread.run();
						}
					}
				} else {
					response_obj.getString("error");
					result.setSuccess(false);
				}
			} else {
				result.setSuccess(false);
			}
		} catch (JSONException e) {
			result.setSuccess(false);
		} catch (Exception e) {
			result.setSuccess(false);
		}
		// The success flag is set to true once the messages are parsed and is reset to false by
		// any later exception; messages stay null on every failure
		// path.
		return result;
	}

	/**
	 * Calls doInBackground on the caller's thread and notifies the listener at once, so the
	 * network request blocks the caller and onPostExecute is never involved.
	 */
	void runSynchronously(String app, String udid) {
		FetchResult r = doInBackground(app, udid);
		if (listener != null) {
			listener.onInappMsgRecived(r.getMessages(), r.isSuccess());
		}
	}

	@Override
	protected void onPostExecute(FetchResult r) {
		if (listener != null) {
			listener.onInappMsgRecived(r.getMessages(), r.isSuccess());
		}
	}

	/**
	 * Carries the outcome from the worker to the listener; messages is set only after every entry
	 * has parsed.
	 */
	class FetchResult {
		private boolean success;
		private List<InappMessage> messages;

		FetchResult() {
		}

		List<InappMessage> getMessages() {
			return messages;
		}

		boolean isSuccess() {
			return success;
		}

		void setMessages(List<InappMessage> messages) {
			this.messages = messages;
		}

		void setSuccess(boolean success) {
			this.success = success;
		}
	}
}
