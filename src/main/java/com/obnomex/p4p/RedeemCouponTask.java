/*
 * Redeems one coupon code in the background and lets the app process any returned redemption
 * results. It then hands the raw platform result to an optional listener. An optional blocking
 * progress dialog is shown before the work starts and hidden after it ends.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.ProgressDialogProvider;

import java.util.Vector;

public class RedeemCouponTask extends P4PAsyncTask<String, Void, Platform.PlatformResult<Vector<Platform.CouponRedeemResult>>> {

    public static final String DBG_TAG = "CouponRedeemTask";

    private ProgressDialogProvider progressProvider;
    private CouponRedeemResultListener resultListener;

    public RedeemCouponTask(ProgressDialogProvider progressProvider, CouponRedeemResultListener resultListener) {
        this.progressProvider = progressProvider;
        this.resultListener = resultListener;
    }

    @Override
    protected void onPreExecute() {
        if (progressProvider != null) {
            progressProvider.showBlockingProgressDialog();
        }
    }

    @Override
    protected Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> doInBackground(String... couponCodes) {

        // Only the first code is redeemed, so execute must receive at least one argument.
        Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> ret = Platform.couponRedeem(couponCodes[0]);

        // Failed communication or an empty result list skips app processing, but the result still
        // reaches the listener.
        if (ret.comStatus && ret.result.size() > 0) {
            App.get().processCouponResult(ret.result);
        }

        return ret;

    }


    @Override
    protected void onPostExecute(Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> result) {

        if (progressProvider != null) {
            progressProvider.hideBlockingProgressDialog();
        }

        if (resultListener != null) {

            resultListener.couponRedeemTaskDone(result);

        }

    }

    /**
     * Receives the result unchanged, including failed or empty ones, so implementations check
     * comStatus and the list themselves.
     */
    public interface CouponRedeemResultListener {

        public void couponRedeemTaskDone(Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> result);

    }

}
