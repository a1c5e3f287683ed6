/*
 * Background check for whether a trial subscription can be granted for a PdfGroup. It reads the
 * group's probe subscription product, asks the platform about it and, on a positive answer,
 * finalizes the trial with the group's latest document. Only the first parameter is used. On true,
 * onPostExecute posts evTrialAboActivated; a negative answer, a failed call or any exception
 * returns false and posts nothing.
 */
package de.brimenex.android;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfGroup;

public class TrialAboCheckTask extends P4PAsyncTask<PdfGroup, Void, Boolean> {

    @Override
    protected Boolean doInBackground(PdfGroup... params) {

        try {
            PdfGroup g = params[0];

            AboProduct prod = g.getProbeAboProduct(true);

            Platform.PlatformResult res = Platform.probeAboAvailable(g.getGroupId(), prod.getProductId());
            if (res.comStatus) {
                // once the platform answered, the check is not repeated
                RHPApp.get().trialAboCheckSetDone(true);
                // The answer is cast to ProbeAboResult, and its status decides whether the trial
                // is granted.
                if (((Platform.ProbeAboResult) res.result).status) {
                    App.get().finalizeProbeAboSuccess(g.getLatestDoc(), (Platform.ProbeAboResult) res.result, false);
                    return true;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            EV.post("evTrialAboActivated", null);
        }
    }
}
