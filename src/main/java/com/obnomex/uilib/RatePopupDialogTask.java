/*
 * Builds and shows the rating prompt when run, so it can be posted to the UI thread as a Runnable.
 * Each button dismisses the dialog and then passes the choice to a static RatePopup method: rate
 * opens the store, later postpones the prompt, and never consumes it.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obnomex.p4plib.R;

class RatePopupDialogTask implements Runnable {

    final Activity activity;

    RatePopupDialogTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String format = activity.getString(R.string.ratePopupTitle);
        String app_name = activity.getString(R.string.app_name);
        // An empty title resource leaves the dialog untitled; otherwise the title is used as a
        // format string with the app name as its argument.
        if(format.length() > 0) {
            builder.setTitle(String.format(format, app_name));
        }
        builder.setMessage(R.string.ratePopupMsg);
        builder.setPositiveButton(R.string.ratePopupRate, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                RatePopup.openStore(activity);
            }
        });
        // The later button is offered only when a positive delay is configured.
        if(RatePopup.delayMs > 0) {
            builder.setNeutralButton(R.string.ratePopupLater, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    RatePopup.postponeRating(activity);
                }
            });
        }
        builder.setNegativeButton(R.string.ratePopupNever, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                RatePopup.consumeRatingPrompt(activity);
            }
        });
        // Back presses and outside taps cannot close the dialog, so one of the buttons has to be
        // chosen.
        builder.setCancelable(false);
        builder.create().show();
    }
}
