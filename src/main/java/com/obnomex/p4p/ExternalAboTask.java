/*
 * Runs ExternalAbo.check() on a background thread and tells an optional listener when it starts
 * and, with the resulting status, when it finishes; a null abo yields INVALID without any check.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.ExternalAbo;

public class ExternalAboTask extends P4PAsyncTask<Void, Void,
        ExternalAbo.EXT_ABO_STATUS> {

    private ExternalAboTaskListener listener;

    private ExternalAbo externalAbo;

    public ExternalAboTask(final ExternalAbo externalAbo, final ExternalAboTaskListener listener) {
        this.externalAbo = externalAbo;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // A null listener is allowed; the check still runs.
        if (listener != null) {
            listener.externalAboTaskStarts(externalAbo);
        }
    }

    @Override
    protected ExternalAbo.EXT_ABO_STATUS doInBackground(Void... params) {
        if (externalAbo != null) {
            return externalAbo.check();
        } else {
            return ExternalAbo.EXT_ABO_STATUS.INVALID;
        }
    }

    @Override
    protected void onPostExecute(ExternalAbo.EXT_ABO_STATUS result) {
        if (listener != null) {
            listener.externalAboTaskDone(result, externalAbo);
        }

        // The listener hears the result before the base P4PAsyncTask post-execute handling runs.
        super.onPostExecute(result);
    }

    public interface ExternalAboTaskListener {
        void externalAboTaskStarts(final ExternalAbo item);

        void externalAboTaskDone(final ExternalAbo.EXT_ABO_STATUS result, final
        ExternalAbo item);
    }
}
