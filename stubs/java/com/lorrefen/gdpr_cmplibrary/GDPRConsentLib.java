/*
 * Stand-in for the consent management library com.lorrefen.gdpr_cmplibrary (the consent message
 * and privacy manager of the consent provider), which no registry serves. It keeps the consent the
 * user gives on this device, per account, property and auth id, and answers through the callbacks:
 * without a stored consent run() shows a plain message view with "accept all" and "reject all";
 * showPm() shows the same choice as privacy manager; a stored consent is reported at once.
 */
package com.lorrefen.gdpr_cmplibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrefen.gdpr_cmplibrary.exception.ConsentLibExceptionK;

import org.json.JSONObject;

public class GDPRConsentLib {

    public static final String PREFS_NAME = "lorrefen_gdpr_consent";

    public interface OnConsentUIReadyCallback {
        /**
         * The consent view is ready; the app shows it.
         */
        void run(View view);
    }

    public interface OnConsentUIFinishedCallback {
        /**
         * The user is done with the consent view; the app removes it.
         */
        void run(View view);
    }

    public interface OnConsentReadyCallback {
        void run(GDPRUserConsent consent);
    }

    public interface OnErrorCallback {
        void run(ConsentLibExceptionK error);
    }

    /**
     * The consent stored when this instance was built; no vendor is granted before the user
     * decided.
     */
    public final GDPRUserConsent userConsent;

    private final Context context;
    private final int accountId;
    private final String propertyName;
    private final int propertyId;
    private final String pmId;
    private final String authId;
    private final OnConsentUIReadyCallback onConsentUIReady;
    private final OnConsentUIFinishedCallback onConsentUIFinished;
    private final OnConsentReadyCallback onConsentReady;
    private final OnErrorCallback onError;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static class Builder {
        private final Context context;
        private final int accountId;
        private final String propertyName;
        private final int propertyId;
        private final String pmId;
        private String authId;
        private OnConsentUIReadyCallback onConsentUIReady;
        private OnConsentUIFinishedCallback onConsentUIFinished;
        private OnConsentReadyCallback onConsentReady;
        private OnErrorCallback onError;

        Builder(int accountId, String propertyName, int propertyId, String pmId, Context context) {
            this.accountId = accountId;
            this.propertyName = propertyName;
            this.propertyId = propertyId;
            this.pmId = pmId;
            this.context = context;
        }

        /**
         * The user's id with the consent provider; consents are kept apart per auth id.
         */
        public Builder setAuthId(String authId) {
            this.authId = authId;
            return this;
        }

        public Builder setOnConsentUIReady(OnConsentUIReadyCallback callback) {
            this.onConsentUIReady = callback;
            return this;
        }

        public Builder setOnConsentUIFinished(OnConsentUIFinishedCallback callback) {
            this.onConsentUIFinished = callback;
            return this;
        }

        public Builder setOnConsentReady(OnConsentReadyCallback callback) {
            this.onConsentReady = callback;
            return this;
        }

        public Builder setOnError(OnErrorCallback callback) {
            this.onError = callback;
            return this;
        }

        public GDPRConsentLib build() {
            return new GDPRConsentLib(this);
        }
    }

    /**
     * @param accountId    the provider account
     * @param propertyName the property (app) name with the provider
     * @param propertyId   the property id
     * @param pmId         the privacy manager id
     */
    public static Builder newBuilder(int accountId, String propertyName, int propertyId, String pmId, Context context) {
        return new Builder(accountId, propertyName, propertyId, pmId, context);
    }

    private GDPRConsentLib(Builder b) {
        this.context = b.context.getApplicationContext() != null ? b.context.getApplicationContext() : b.context;
        this.accountId = b.accountId;
        this.propertyName = b.propertyName;
        this.propertyId = b.propertyId;
        this.pmId = b.pmId;
        this.authId = b.authId;
        this.onConsentUIReady = b.onConsentUIReady;
        this.onConsentUIFinished = b.onConsentUIFinished;
        this.onConsentReady = b.onConsentReady;
        this.onError = b.onError;
        GDPRUserConsent stored = loadConsent();
        this.userConsent = stored != null ? stored : GDPRUserConsent.none();
    }

    /**
     * Reports the stored consent, or shows the consent message when there is none yet. The
     * callbacks run on the main thread, after this call returns.
     */
    public void run() {
        final GDPRUserConsent stored = loadConsent();
        if (stored != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onConsentReady != null) onConsentReady.run(stored);
                }
            });
        } else {
            showConsentView(false);
        }
    }

    /**
     * Shows the privacy manager, where the user can change the stored choice or keep it.
     */
    public void showPm() {
        showConsentView(true);
    }

    private void showConsentView(final boolean privacyManager) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    View view = buildConsentView(privacyManager);
                    if (onConsentUIReady != null) onConsentUIReady.run(view);
                } catch (Throwable t) {
                    reportError(new ConsentLibExceptionK("consent view could not be created", t));
                }
            }
        });
    }

    private String storeKey() {
        return "consent." + accountId + "." + propertyId + "." + (authId == null ? "" : authId);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored consent, or null when none was given yet
     */
    private GDPRUserConsent loadConsent() {
        String stored = prefs().getString(storeKey(), null);
        if (stored == null) {
            return null;
        }
        try {
            return GDPRUserConsent.fromJSON(new JSONObject(stored));
        } catch (Throwable t) {
            reportError(new ConsentLibExceptionK("stored consent could not be read", t));
            return null;
        }
    }

    /**
     * Stores the accept-all / reject-all choice and reports it.
     */
    private void decide(View view, boolean acceptAll) {
        GDPRUserConsent consent = new GDPRUserConsent(acceptAll, null, System.currentTimeMillis());
        try {
            prefs().edit().putString(storeKey(), consent.toJSON().toString()).apply();
        } catch (Throwable t) {
            reportError(new ConsentLibExceptionK("consent could not be stored", t));
            return;
        }
        finish(view, consent);
    }

    private void finish(View view, GDPRUserConsent consent) {
        if (onConsentUIFinished != null) onConsentUIFinished.run(view);
        if (onConsentReady != null) onConsentReady.run(consent);
    }

    private void reportError(final ConsentLibExceptionK error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onError != null) onError.run(error);
            }
        });
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    private View buildConsentView(boolean privacyManager) {
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(dp(24), dp(24), dp(24), dp(24));
        root.setClickable(true); // keeps touches from the screen below

        TextView title = new TextView(context);
        title.setText(privacyManager ? "Privatsphäre-Einstellungen" : "Ihre Privatsphäre");
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        root.addView(title);

        TextView text = new TextView(context);
        text.setTextColor(Color.DKGRAY);
        text.setPadding(0, dp(12), 0, dp(12));
        String msg = "Wir und unsere Partner verarbeiten Daten, um Inhalte zu verbessern und die Nutzung "
                + "auszuwerten. Sie können Ihre Einwilligung jederzeit in den Einstellungen ändern.";
        if (privacyManager) {
            GDPRUserConsent current = loadConsent();
            Boolean all = current == null ? null : current.getAllVendorsDecision();
            msg += all == null ? "\n\nBisher haben Sie keine Auswahl getroffen."
                    : all ? "\n\nAktuell: allen Partnern zugestimmt." : "\n\nAktuell: alle Partner abgelehnt.";
        }
        text.setText(msg);
        root.addView(text);

        Button accept = new Button(context);
        accept.setText("Alle akzeptieren");
        accept.setTag("acceptAll");
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decide(root, true);
            }
        });
        root.addView(accept, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button reject = new Button(context);
        reject.setText("Alle ablehnen");
        reject.setTag("rejectAll");
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decide(root, false);
            }
        });
        root.addView(reject, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (privacyManager) {
            Button close = new Button(context);
            close.setText("Schließen");
            close.setTag("close");
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GDPRUserConsent current = loadConsent();
                    finish(root, current != null ? current : GDPRUserConsent.none());
                }
            });
            root.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return root;
    }
}
