/*
 * Receives the manager's content broadcast, rebuilds the item list from the JSON array extra using
 * a resolver created from the given media and document id, and passes it to a weakly held
 * callback. Nothing is delivered without media or content.
 */
package com.obnomex.audio.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class P4PAudioContentReceiver extends BroadcastReceiver {
    public final static String P4P_AUDIO_CONTENT_RECEIVED = ".p4paudio.CONTENT_RECEIVED";
    public final static String EXTRAS_P4P_AUDIO_JSON_CONTENT = "p4paudio.content";

    public interface  P4PAudioContentReceived{
        void onContentReceived(List<P4PAudioItem> items);
    }

    /**
     * Weak reference so the receiver does not keep the callback alive; delivery stops once it is
     * cleared.
     */
    protected WeakReference<P4PAudioContentReceived> mCallback;
    protected P4PAudioItemContentResolver mContentResolver;

    public P4PAudioContentReceiver(P4PAudioContentReceived callback, PdfMedia media, int docId) {
        if(callback != null) mCallback = new WeakReference<>(callback);
        if(media != null) mContentResolver = new P4PAudioItemContentResolver(media, docId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Matched by suffix because the sender prefixes the action with the app package.
        if(intent.getAction().endsWith(P4P_AUDIO_CONTENT_RECEIVED)) {
            String content = intent.getExtras().getString(EXTRAS_P4P_AUDIO_JSON_CONTENT, null);
            if(content!=null && mContentResolver != null) {
                List<P4PAudioItem> items = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(content);
                    for(int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.optJSONObject(i);
                        // Array entries that are not objects are skipped; any parse error drops
                        // the whole batch without notice.
                        if(jsonObject != null) {
                            P4PAudioItem item = new P4PAudioItem(jsonObject, mContentResolver);
                            items.add(item);
                        }
                    }

                    if(mCallback.get() != null)
                        mCallback.get().onContentReceived(items);
                }catch(Throwable ignore) {}
            }
        }
    }
}
