/*
 * Wraps an alert dialog that asks the user for one line of text and reports the outcome through a
 * callback. A static factory inflates the given layout, wires the message text, and registers this
 * object as the listener for both buttons and for cancellation. The caller then shows it, either
 * right away or after a delay. The callback receives the entered text on the positive button, or
 * null on the negative button or on cancel.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.p4plib.R;

public class GetStringDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
    public interface Callback{
        /**
         * @param result null if canceled
         */
        public void onUserStringResult(GetStringDialog getStringDialog, String result);
    }
    /**
     * These fields are set only by the factory, since the constructor is private.
     */
    private AlertDialog alertDialog;
    private Callback callback;
    private EditText editText;
    private TextView messageText;

    private GetStringDialog(){}
    /**
     * The layout must contain views with ids gsdEditText and gsdMessageText, or the message setup
     * fails. The dialog is built but not shown.
     */
    public static GetStringDialog create(final Context ctx, int layoutResId, String title, String message, String positiveButtonCaption, String negativeButtonCaption, Callback callback){
        GetStringDialog gsd = new GetStringDialog();
        gsd.callback = callback;
        AlertDialog.Builder ab = new AlertDialog.Builder(ctx);
        ViewGroup layout = (ViewGroup) LayoutInflater.from(ctx).inflate(layoutResId, null, false);
        gsd.editText = layout.findViewById(R.id.gsdEditText);
        gsd.messageText = layout.findViewById(R.id.gsdMessageText);
        gsd.messageText.setText(message);
        ab.setView(layout);
        ab.setPositiveButton(positiveButtonCaption, gsd);
        ab.setNegativeButton(negativeButtonCaption, gsd);
        ab.setTitle(title);
        ab.setOnCancelListener(gsd);
        gsd.alertDialog = ab.create();
        return gsd;
    }

    public EditText getEditText() {
        return editText;
    }

    public boolean isShowing(){
        return alertDialog.isShowing();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Null marks a cancel, so a callback can tell it apart from an empty string entered by the
        // user.
        callback.onUserStringResult(GetStringDialog.this, null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which){
            case DialogInterface.BUTTON_NEGATIVE:
                // The negative button is routed through the cancel handler so it reports null, the
                // same as a back press or outside touch.
                onCancel(dialog);
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // The text is returned as typed, so it may be empty. Other button ids are ignored.
                String result = editText.getText().toString();
                callback.onUserStringResult(GetStringDialog.this, result);
        }
    }

    public void setMessage(CharSequence msg) {
        messageText.setText(msg);
    }

    public void show(final Activity activity) {
        // Posting to the UI thread lets this be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialog.show();
            }
        });
    }

    public void show(final Activity activity, final int delayMs) {
        // A background thread waits and then posts the show to the UI thread. The sleep's
        // exception is swallowed, so an interrupt makes the dialog appear early rather than never.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Thread.sleep(delayMs);
                } catch(Throwable t){
                    //do nothing
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alertDialog.show();
                    }
                });
            }
        }).start();
    }
}
