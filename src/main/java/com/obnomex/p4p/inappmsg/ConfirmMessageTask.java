/*
 * Sends a confirmation for one in-app message to the server in the background, then records the
 * outcome in the message store. doInBackground builds the POST form from the app id and udid
 * passed to execute plus the message id, lets the app add its standard parameters, and posts over
 * an authorized client. The message's confirmed and sync flags are set from the reply, the store
 * is updated and saved, and onPostExecute hands the message and a success flag to the listener on
 * the main thread.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PConsts;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpHelper.Response;

import java.util.HashMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConfirmMessageTask extends AsyncTask<String, Void, Object> {

    private InappMessage message;
    private InappMsgListener listener;
    private InappMsgStore store;
    private String url;

    private boolean resend = false;

    ConfirmMessageTask(InappMsgStore store, InappMsgListener listener,
                       InappMessage message, String url, boolean resend) {
        this.store = store;
        this.listener = listener;
        this.url = url;
        this.message = message;
        this.resend = resend;
    }

    @Override
    protected Object doInBackground(String... params) {
        ConfirmResult r = new ConfirmResult();

        try {
            HashMap<String, String> args = new HashMap<String, String>();
            // execute must be called with the application id first and the udid second; fewer
            // arguments throw and end up as a failure result.
            args.put("applicationId", params[0]);
            args.put("udid", params[1]);
            args.put("msgId", message.getId() + "");

            if (resend) {
                args.put("resend", "1");
            }

            App app = App.get();
            args = (HashMap<String, String>) app.p4pInstanceParams().setupP4PHttpStdParams(args);

            OkHttpClient client = HttpHelper.getAuthorizedHttpClient(
                    P4PConsts.get.INAPP_MSG_HTTP_USER,
                    P4PConsts.get.INAPP_MSG_HTTP_PASS);
            Response<String> commState = HttpHelper.RequestPost(client,
                    url, args);

            if (commState.httpOK()) {
                JSONArray a = new JSONArray(commState.getContent());
                JSONObject o = a.getJSONObject(0);

                // Any HTTP OK marks the message confirmed and synced, even when the status field
                // checked below is not ok.
                message.setConfirmed(true);
                message.setSync(true);

                // onPostExecute reports success as !getError(): "ok" is success, any other status
                // a failure.
                if (o.getString("status").equalsIgnoreCase("ok")) {
                    r.setError(false);
                } else {
                    o.getString("error");
                    r.setError(true);
                }

            } else {
                // A non-OK HTTP reply still counts as success for the listener; the message stays
                // confirmed locally but is flagged unsynced, so isSync keeps showing the
                // confirmation as not delivered.
                r.setError(false);

                message.setConfirmed(true);
                message.setSync(false);
            }

            // The store is saved on both the OK and non-OK path; exceptions skip saving and are
            // reported as failure.
            if (!store.hasMessage(message)) {
                store.addMessage(message);
            }

            store.save();

        } catch (JSONException e) {
            r.setError(true);
        } catch (Exception e) {
            r.setError(true);
        }

        return r;
    }

    @Override
    protected void onPostExecute(Object result) {
        ConfirmResult r = (ConfirmResult) result;

        if (listener != null) {
            listener.onInappMsgConfirmed(message, !r.getError());
        }
    }

    /**
     * Carries the outcome from the worker thread to onPostExecute; error starts out false.
     */
    class ConfirmResult {
        private boolean error;

        boolean getError() {
            return error;
        }

        void setError(boolean error) {
            this.error = error;
        }
    }
}
