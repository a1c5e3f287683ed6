/*
 * Starts Android share intents for text, mail and images. A Bitmap is written to a file in the
 * external cache by BitmapShareTask, which shows a progress dialog meanwhile, and the resulting
 * Uri goes to the Uri overload of shareImage, which builds the chooser. A remote image for mail is
 * loaded by Glide as raw bytes; ShareImageMailTask writes them to a cache file and then calls
 * shareTextViaMailWithImage on the main thread. On Android 7.0 and later files are passed as
 * content Uris from a FileProvider whose authority is the package name plus ".fileprovider", so
 * the app must declare that provider.
 */
package com.obnomex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Utility for helping sharing items to different places.
 *
 */
public class ShareUtil {

    public static final String TAG = "ShareUtil";

    public static final String SHARE_IMG_MIME_PNG = "image/png";
    public static final String SHARE_IMG_MIME_JPEG = "image/jpeg";
    /**
     * Quality hint passed to Bitmap.compress, on the 0 to 100 scale.
     */
    public static final int IMG_COMPRESSION_LVL = 85;

    /**
     * Resolves the chooser title from a string resource and then works like the String overload;
     * the task runs asynchronously, so this returns before the file is written.
     */
    public static void shareImage(Activity activity, Bitmap bitmap, String mimeType, int chooserResId) {
        new BitmapShareTask(activity, bitmap, mimeType, activity.getString(chooserResId)).execute((Void) null);
    }

    public static void shareImage(Activity activity, Bitmap bitmap, String mimeType, String chooserTitle) {
        new BitmapShareTask(activity, bitmap, mimeType, chooserTitle).execute((Void) null);
    }

    /**
     * Html.fromHtml(...).toString() drops markup and styling, so receivers get a plain string;
     * shareText passes the styled Spanned instead.
     */
    public static void sharePlainText(Context ctx, String subject, String plainBody) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");

        if (subject != null) {
            share.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }

        share.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(plainBody).toString());
        ctx.startActivity(Intent.createChooser(share, ctx.getString(R.string.share_mail_choose_app)));
    }

    /**
     * Uses ACTION_SENDTO with mailto: data to aim at mail apps; any failure while building or
     * starting the intent is printed and swallowed, so the caller gets no signal.
     */
    public static void sharePlainTextViaMail(Context ctx, String subject, String plainText, String htmlText) {
        try {
            Intent share = new Intent(Intent.ACTION_SENDTO);
            share.setType("message/rfc822");
            share.setData(Uri.parse("mailto:"));

            // mail - subject
            if (subject != null) {
                share.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            // mail - body
            share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(plainText).toString());

            ctx.startActivity(Intent.createChooser(share, ctx.getString(R.string.share_mail_choose_app)));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Unlike sharePlainText, the body extra is the Spanned from Html.fromHtml, so receivers that
     * read it as a CharSequence keep links and styling.
     */
    public static void shareText(Context ctx, String subject, String plainBody) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");

        if (subject != null) {
            share.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }

        share.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(plainBody));
        ctx.startActivity(Intent.createChooser(share, ctx.getString(R.string.share_mail_choose_app)));
    }

    /**
     * Sends the body as a Spanned and, when htmlText is given, also the raw HTML as
     * EXTRA_HTML_TEXT for mail apps that render it.
     */
    public static void shareTextViaMail(Context ctx, String subject, String plainText, String htmlText) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        shareIntent.setType("text/plain");

        // mail - subject
        if (subject != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        // mail - body
        shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(plainText));

        if (null != htmlText) {
            shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
        }

        ctx.startActivity(Intent.createChooser(shareIntent, ctx.getString(R.string.share_mail_choose_app)));
    }

    /**
     * imagePath must be a local file path; the file is attached through EXTRA_STREAM.
     */
    public static void shareTextViaMailWithImage(Context ctx, String subject, String plainText, String htmlText, String imagePath)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        shareIntent.setType("text/plain");

        // mail - subject
        if (subject != null)
        {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        // mail - body
        shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(plainText));

        if (null != htmlText)
        {
            shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
        }

        // attachment
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            File f = new File(imagePath);
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx, (ctx.getPackageName() + ".fileprovider"), f));
        }
        else
        {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
        }

        ctx.startActivity(Intent.createChooser(shareIntent, ctx.getString(R.string.share_mail_choose_app)));
    }

    /**
     * Loads imagePath with Glide as raw bytes, bypassing both the memory and disk caches, then
     * hands the bytes to ShareImageMailTask; only onResourceReady starts a share, so a failed load
     * shares nothing.
     */
    public static void shareTextViaMailWithImageUrl(final Context ctx, final String subject, final String plainText, final String htmlText, String imagePath)
    {
        Glide.with(ctx)
                .as(byte[].class)
                .load(imagePath)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(new CustomTarget<byte[]>() {

                    // The bytes are passed on as soon as they arrive and not kept, so there is
                    // nothing to release here.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }

                    @Override
                    public void onResourceReady(@NonNull byte[] resource, @Nullable Transition<? super byte[]> transition)
                    {
                        new ShareImageMailTask(ctx, subject, plainText, htmlText).execute(resource);
                    }

                });
    }


    /**
     * Builds a chooser for ACTION_SEND and adds, as initial entries, one explicit
     * ACTION_ATTACH_DATA intent for each activity that handles ACTION_SENDTO with this MIME type.
     * Returns true once the chooser is started, and false after logging on any failure.
     */
    public static boolean shareImage(final Activity activity, Uri imageUri, String mimeType, String chooserTitle) {
        try {
            PackageManager packageManager = activity.getPackageManager();
            Intent it = new Intent(Intent.ACTION_SEND);
            Intent itChooser = new Intent(Intent.ACTION_SENDTO);

            it.setType(mimeType);
            it.putExtra(Intent.EXTRA_STREAM, imageUri);
            itChooser.setType(mimeType);
            itChooser.putExtra(Intent.EXTRA_STREAM, imageUri);

            final Intent openInChooser = Intent.createChooser(it, chooserTitle);

            // An empty result gives an empty initial-intent array, leaving only the normal
            // ACTION_SEND targets in the chooser.
            List<ResolveInfo> resInfo = packageManager.queryIntentActivities(itChooser, 0);
            Intent[] intentArray =  new Intent[resInfo.size()];
            for (int i = 0; i < resInfo.size(); i++) {
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;
                Intent chooserInt = new Intent();
                chooserInt.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                chooserInt.setAction(Intent.ACTION_ATTACH_DATA);
                chooserInt.setType(mimeType);
                chooserInt.putExtra(Intent.EXTRA_STREAM, imageUri);
                intentArray[i] = new Intent(chooserInt);
            }

            openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            activity.startActivity(openInChooser);
            return true;
        }catch (Throwable th) {
            Log.e(TAG, "FAILED shareImage( " + mimeType + ": " + imageUri + " )", th);
            return false;
        }

    }

    /**
     * Writes downloaded image bytes to a cache file off the main thread, then starts the mail
     * share from onPostExecute on the main thread.
     */
    static class ShareImageMailTask extends AsyncTask<byte[], Void, File>
    {
        Context context;
        private String subject;
        private String text;
        private String htmlText;

        public ShareImageMailTask(Context context, String subject, String text, String htmlText)
        {
            this.context = context;
            this.subject = subject;
            this.text = text;
            this.htmlText = htmlText;
        }

        @Override
        protected File doInBackground(byte[]... bytes)
        {
            File f, fout = null;
            FileOutputStream fos;

            try
            {
                // The same file name is used every time, so each share overwrites the previous
                // image, and the bytes are written as received whatever their format.
                f = new File(context.getExternalCacheDir() + "/shared_image_cache.jpg");
                fos = new FileOutputStream(f);
                fos.write(bytes[0]);
                fos.close();
                fout = f;
            } catch (IOException e)
            {
                // the image could not be cached, no file is returned
            }

            // Null when writing failed, which makes onPostExecute skip sharing.
            return fout;
        }

        @Override
        protected void onPostExecute(@Nullable File target)
        {
            if (target == null) {
                return;
            }
            shareTextViaMailWithImage(context, subject, text, htmlText, target.getAbsolutePath());
        }
    }

    /**
     * Compresses a bitmap into a new cache file in the background while a progress dialog is
     * shown, then passes the file's Uri to the chooser.
     */
    private static class BitmapShareTask extends AsyncTask<Void, Void, Uri> {

        protected Bitmap bitmap;
        protected String mimeType;
        protected ProgressDialog progressDialog;
        protected Activity activity;
        protected String chooserTitle;

        public BitmapShareTask(Activity activity, Bitmap bitmap, String mimeType, String chooserTitle) {
            super();
            this.bitmap = bitmap;
            this.mimeType = mimeType;
            this.activity = activity;
            this.chooserTitle = chooserTitle;
        }

        @Override
        protected Uri doInBackground(Void... voids) {
            FileOutputStream out = null;
            Uri imageUri = null;
            File file = null;
            try {
                File dir = App.get().getExternalCacheDir();
                if (!dir.exists()) { // make sure the directory exists
                    dir.mkdirs();
                }
                // The name is the resource string, a dash and the time in whole seconds:
                // 1234567890123 ms gives "-1234567890", then ".jpg" or ".png" by MIME type, so two
                // shares within the same second reuse one name.
                String fileName = activity.getString(R.string.pdf_share_document_cut_name) + "-" + (System.currentTimeMillis() / 1000);
                Bitmap.CompressFormat compressFormat = null;

                if (mimeType.equalsIgnoreCase(SHARE_IMG_MIME_JPEG)) {
                    compressFormat = Bitmap.CompressFormat.JPEG;
                    fileName += ".jpg";
                } else if (mimeType.equalsIgnoreCase(SHARE_IMG_MIME_PNG)) {
                    compressFormat = Bitmap.CompressFormat.PNG;
                    fileName += ".png";
                }

                file = new File(dir, fileName);
                out = new FileOutputStream(file);
                bitmap.compress(compressFormat, IMG_COMPRESSION_LVL, out);
                imageUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", file) :
                        Uri.fromFile(file); // Android 7.0 and later require a content URI
            } catch (Throwable t) {
                // A failure before the Uri is made leaves imageUri null, so onPostExecute shares
                // nothing.
                Log.e(TAG, "FAILED ImgShareTask( " + mimeType + ": " + imageUri + " )", t);
            } finally {
                // Close errors are ignored, including the case where the stream was never opened.
                try {
                    out.close();
                } catch (Throwable ignored) {
                }
            }

            return imageUri;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the dialog is showing while the
            // file is written.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(R.string.pdf_generating_page_to_share);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Uri result) {
            // The dialog is dismissed whether or not the file was written; sharing only follows
            // when a Uri was produced.
            if (progressDialog != null)
                progressDialog.dismiss();

            if (result != null)
                ShareUtil.shareImage(activity, result, mimeType, chooserTitle);
        }
    }

}
