/*
 * Owns one InappMsgStore for a file and password and starts the network tasks that fill and
 * confirm it. startFetch runs an InappMsgFetchTask against url, either on the caller's thread or
 * as an AsyncTask. resendMessage and resendUnsynced launch ConfirmMessageTask instances against
 * confirmUrl that share the same store and listener.
 */
package com.obnomex.p4p.inappmsg;

import java.util.ArrayList;
import java.util.List;

class InappMsgManager {
	private InappMsgStore store;
	private String url;
	private String confirmUrl;

	InappMsgManager(String filename, byte[] passwd, String url, String confirmUrl, boolean loadLast, int maxMessages) {
		store = new InappMsgStore(filename, passwd, maxMessages);
		// Only when loadLast is true is the saved list read back here; otherwise the store's list
		// begins empty.
		if (loadLast) {
			store.load();
		}
		this.url = url;
		this.confirmUrl = confirmUrl;
	}

	void startFetch(InappMsgListener listener, String app, String udid,
					boolean sync) {
		InappMsgFetchTask task = new InappMsgFetchTask(store, listener, url);
		if (sync) {
			task.runSynchronously(app, udid);
		} else {
			task.execute(app, udid);
		}
	}

	void resendMessage(InappMsgListener listener, String app, String udid,
					   InappMessage msg, boolean sync) {
		msg.setResend(sync);
		ConfirmMessageTask task = new ConfirmMessageTask(store, listener, msg, confirmUrl, sync);
		task.execute(app, udid);
	}

	List<InappMessage> getMessages() {
		return store.getMessages();
	}

	List<InappMessage> getUnconfirmedMessages() {
		return store.getUnconfirmedMessages();
	}

	void resendUnsynced(InappMsgListener listener, String app, String udid) {
		// The cast holds because getConfirmedUnsynced builds an ArrayList; one task starts per
		// confirmed but unsynced message, each reusing that message's own resend flag.
		ArrayList<InappMessage> messages = (ArrayList<InappMessage>)store.getConfirmedUnsynced();
		for (InappMessage msg : messages) {
			ConfirmMessageTask task = new ConfirmMessageTask(store, listener, msg, confirmUrl, msg.resend());
			task.execute(app, udid);
		}
	}
}
