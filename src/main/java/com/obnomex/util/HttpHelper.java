/*
 * Static helpers for issuing HTTP requests through App.get().p4pHttp() and for building OkHttp
 * clients, plus two kinds of background threads. Each RequestXxx, UnzipJSONFile and downloadFile
 * helper builds a request, runs it synchronously on the calling thread, and copies the status
 * code, Last-Modified date and body into a Response; on failure only the error is stored. The
 * credential-based client factories share clientCache, so repeated calls with the same user and
 * password reuse one client. runConnectionTest and ConnectionTestThread share connectionTests,
 * which allows at most one polling thread per URL, while makeHit starts independent retrying
 * threads that report nothing back.
 */
package com.obnomex.util;


import android.util.Log;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.obnomex.BuildTypeSettings;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PConsts;
import com.obnomex.p4p.P4PHttp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.CertificatePinner;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Route;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static state and static methods; the two maps are shared by every caller in the
 * process.
 */
public class HttpHelper {
    //
    // ---------------------- constants -----------------------
    public static final String DBG_TAG = "HttpHelper";

    /**
     * These are read each time a client is built, so a change affects only clients built
     * afterwards; clients already in clientCache keep the timeouts they were built with.
     */
    public static int HTTP_CONNECTION_TIMEOUT_MILLIS = 30000;//30 seg
    public static int HTTP_READ_CONNECTION_TIMEOUT_MILLIS = 60 * 1000;//60 seg
    public static int HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS = 60 * 1000;//60 seg

    public static final String HTTP_UA_HEADER = "User-Agent";
    public static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type";
    /**
     * Every request helper below reads this header from a successful response and stores the
     * parsed date in Response.mLastModified.
     */
    public static final String HTTP_LAST_MODIFIED = "Last-Modified";

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType MEDIA_TYPE_OCTET = MediaType.parse("application/octet-stream");
    private static final MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain; charset=utf-8");

    //
    // ---------------------- variables -----------------------
    //
    private static HashMap<String, OkHttpClient> clientCache = new HashMap<String, OkHttpClient>();

    private static final CertificatePinner defaultCertificatePinner = new CertificatePinner.Builder().build();

    //
    // ------------------ response class -------------------
    //
    public static class Response<T> {

        /**
         * Stays 0 until a request succeeds, so 0 means no HTTP response was recorded.
         */
        protected int mHttpCode = 0;
        protected T mContent;
        protected Throwable mThrownError;
        /**
         * Starts true and changes only through setCommStatus; none of the helpers in this class
         * call it.
         */
        protected boolean mCommStatus = true;
        protected Date mLastModified;

        public boolean commStatusOk() {
            return mCommStatus;
        }

        public T getContent() {
            return mContent;
        }

        public int getHttpCode() {
            return mHttpCode;
        }

        public Date getLastModified() {
            return mLastModified;
        }

        public Throwable getThrownError() {
            return mThrownError;
        }

        /**
         * Needs exactly 200, so a successful 201 or 204 response gives false here even though the
         * request succeeded.
         */
        public boolean httpOK() {
            return mHttpCode == 200 && mCommStatus;
        }

        public void setCommStatus(boolean status) {
            mCommStatus = status;
        }

        public void setContent(T content) {
            mContent = content;
        }

        public void setHttpCode(int code) {
            mHttpCode = code;
        }
    }//end public static class Response

    //
    // ------------------ connection monitorization -----------------------
    //
    private static final HashMap<String, ConnectionTestThread> connectionTests = new HashMap<>();

    public interface HttpConnectionTestCallback {
        //
        // return a negative value to stop testing, 0 to test again immediately,
        // or a positive wait time in milliseconds before the next test
        //
        int onHttpConnectionTestResult(boolean ok, int httpCode);
    }//end

    /**
     * Sends a HEAD request to url in a loop and lets the callback decide after each result whether
     * to stop, repeat at once or wait first.
     */
    private static class ConnectionTestThread extends Thread {
        private boolean useHead = false;
        private String url;
        private HttpConnectionTestCallback callback;

        public ConnectionTestThread(String url, boolean useHead, HttpConnectionTestCallback cb) {
            this.url = url;
            this.useHead = useHead;
            this.callback = cb;
        }

        /**
         * Synchronized on the thread object, the same lock run() holds while calling the callback,
         * so a swap never happens in the middle of a callback call; setting null makes the loop
         * stop after its next request.
         */
        synchronized void setCallback(HttpConnectionTestCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            boolean keepGoing = true;
            while (keepGoing) {
                try {//HTTP REQUEST

                    P4PHttp.Response response;
                    // useHead true sends the request through p4pHEAD, false through HEAD.
                    if (useHead)
                        response = App.get().p4pHttp().p4pHEAD(url).execSync();
                    else
                        response = App.get().p4pHttp().HEAD(url).execSync();

                    boolean ok = response.commOk();
                    int code = response.code();

                    int sleep;

                    // Held while reading and calling the callback so runConnectionTest can replace
                    // it from another thread without a race.
                    synchronized (this) {
                        if (callback == null)
                            sleep = -1;
                        else
                            sleep = callback.onHttpConnectionTestResult(ok, code);
                    }

                    // Example: a return of 5000 waits five seconds before the next request, 0
                    // sends the next one at once, and -1 or a null callback ends the loop.
                    if (sleep < 0)
                        keepGoing = false;
                    else if (sleep > 0) {
                        // An interrupt during the wait is swallowed and the loop simply carries on
                        // with the next request.
                        try {
                            Thread.sleep(sleep);
                        } catch (Throwable ignored) {
                        }
                    }
                } catch (Throwable e) {
                    // Any throwable from the request or the callback ends the thread; removing the
                    // entry first lets a later runConnectionTest for this URL start a new thread.
                    synchronized (connectionTests) {
                        connectionTests.remove(url);
                    }
                    return;//Don't handle the exception! just return;
                }
            }//end while

            // Normal exit also deregisters, so the map never keeps a finished thread.
            synchronized (connectionTests) {
                connectionTests.remove(url);
            }
        }

    }//end class

    //
    // ----------- common http requests ---------------
    //

    public static boolean runConnectionTest(String url, boolean useHead, HttpConnectionTestCallback cb) {
        // Check, insert and start happen under one lock so two callers cannot both start a thread
        // for the same URL. Returns true when a new thread starts; when one is already running,
        // only its callback is replaced, the useHead argument is ignored, and false is returned.
        synchronized (connectionTests) {
            ConnectionTestThread already = connectionTests.get(url);
            if (already != null) {
                already.setCallback(cb);
                return false;
            } else {
                ConnectionTestThread t = new ConnectionTestThread(url, useHead, cb);
                connectionTests.put(url, t);
                t.start();
                return true;
            }
        }
    }

    /**
     * Sends a DELETE on the given client with an optional JSON body and extra headers; exceptions
     * thrown while building or executing propagate to the caller.
     */
    public static Response<String> RequestDelete(OkHttpClient client, String url, JSONObject data, HashMap<String, String> headers) throws Exception {

        Response<String> lstr = new Response<>();

        P4PHttp.RequestBuilder reqBuilder = App.get().p4pHttp().DELETE(url, client);

        if (data != null)
            reqBuilder = reqBuilder.postDataJSON(data);

        P4PHttp.Response response;

        // A null or empty map adds nothing; otherwise each entry becomes one added header.
        if (headers != null && headers.size() > 0) {

            for (String key : headers.keySet())
                reqBuilder = reqBuilder.addHeader(key, headers.get(key));
        }

        response = reqBuilder.execSync();

        // Only a successful response fills code, date and body; otherwise the error from the
        // response is kept and the other fields keep their defaults.
        if (response.success()) {
            lstr.setHttpCode(response.code());
            lstr.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            lstr.setContent(response.getContentStr());
        } else
            lstr.mThrownError = response.getError();

        return lstr;
    }

    /**
     * GET through p4pGET with no custom client, returning the body as a string.
     */
    public static Response<String> RequestGet(String url) throws Exception {

        Response<String> lstr = new Response<>();

        P4PHttp.Response response = App.get().p4pHttp().p4pGET(url).execSync();

        if (response.success()) {
            lstr.setHttpCode(response.code());
            lstr.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            lstr.setContent(response.getContentStr());
        } else
            lstr.mThrownError = response.getError();

        return lstr;
    }

    /**
     * useP4p picks p4pGET over plain GET; apart from that choice the result is filled exactly as
     * in the single-argument overload.
     */
    public static Response<String> RequestGet(String url, boolean useP4p) throws Exception {

        Response<String> lstr = new Response<>();

        P4PHttp.RequestBuilder builder;
        if (useP4p)
            builder = App.get().p4pHttp().p4pGET(url);
        else
            builder = App.get().p4pHttp().GET(url);

        P4PHttp.Response response = builder.build().execSync();
        if (response.success()) {
            lstr.setHttpCode(response.code());
            lstr.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            lstr.setContent(response.getContentStr());

        } else
            lstr.mThrownError = response.getError();

        return lstr;
    }

    /**
     * Same as RequestGet but on the caller's client, which carries its own timeouts, pins,
     * authenticator or cookies.
     */
    public static Response<String> RequestGet(OkHttpClient client, String url) throws Exception {

        Response<String> lstr = new Response<>();

        P4PHttp.Response response = App.get().p4pHttp().GET(url, client).execSync();

        if (response.success()) {
            lstr.setHttpCode(response.code());
            lstr.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            lstr.setContent(response.getContentStr());
        } else
            lstr.mThrownError = response.getError();

        return lstr;
    }

    /**
     * processResponseAsBytes makes the body available through getContentBytes instead of as a
     * string.
     */
    public static Response<byte[]> RequestGetBin(String url) throws Exception {

        Response<byte[]> result = new Response<>();

        P4PHttp.Response response = App.get().p4pHttp().p4pGET(url).processResponseAsBytes().execSync();

        if (response.success()) {
            result.setHttpCode(response.code());
            result.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            result.setContent(response.getContentBytes());
        } else
            result.mThrownError = response.getError();

        return result;
    }

    /**
     * Byte-body GET on the caller's client; result fields follow the same success and failure
     * rules as the string helpers.
     */
    public static Response<byte[]> RequestGetBin(OkHttpClient client, String url) throws Exception {

        Response<byte[]> result = new Response<>();

        P4PHttp.Response response = App.get().p4pHttp().GET(url, client)
                .processResponseAsBytes().execSync();

        if (response.success()) {
            result.setHttpCode(response.code());
            result.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            result.setContent(response.getContentBytes());
        } else
            result.mThrownError = response.getError();

        return result;
    }

    /**
     * Downloads a zip archive and returns the text of the JSON file inside it (the first entry
     * ending in ".json", else the first file entry), read as UTF-8. Code and Last-Modified are those
     * of the download; a download that succeeds but holds no readable file gives null content.
     */
    public static Response<String> UnzipJSONFile(String url) throws Exception {

        Response<String> result = new Response<>();

        P4PHttp.Response response = App.get().p4pHttp().p4pGET(url).processResponseAsBytes().execSync();

        if (response.success()) {
            result.setHttpCode(response.code());
            result.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            byte[] zipped = response.getContentBytes();
            String json = null;
            String firstFile = null;
            // The whole archive is already in memory, so the entries are read from a byte array
            // stream.
            java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zipped));
            try {
                java.util.zip.ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    // Directory entries have no data and are skipped, so they never count as the
                    // first file.
                    if (entry.isDirectory())
                        continue;
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                    // collects exactly one entry's bytes.
                    while ((n = zis.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                    String text = new String(out.toByteArray(), "UTF-8");
                    // Matching is case-insensitive. Example: entries readme.txt then
                    // data/Config.JSON give firstFile from readme.txt, then a match on
                    // Config.JSON, so its text is returned and any later entries are not read.
                    if (entry.getName().toLowerCase().endsWith(".json")) {
                        json = text;
                        break;
                    }
                    if (firstFile == null)
                        firstFile = text;
                }
            } finally {
                // Closed even when reading throws; the exception still leaves the method, because
                // it declares throws Exception.
                zis.close();
            }
            // An archive with no file entries leaves both values null, so content is null while
            // the code is still set.
            result.setContent(json != null ? json : firstFile);
        } else
            result.mThrownError = response.getError();

        return result;
    }

    /**
     * Fetches through RequestGet(url) and then edits the returned text.
     */
    public static Response<String> RequestGetHtml(String url) throws Exception {

        Response<String> result = RequestGet(url);

        if (result.mContent != null) {
            // replaceAll treats the first argument as a regex; it holds no special characters
            // here, so only the exact lowercase text charset=macintosh is rewritten, and the body
            // was already decoded as a string before this runs.
            result.mContent = result.mContent.replaceAll("charset=macintosh", "charset=utf-8");
        }
        return result;
    }

    /**
     * The header map goes to setHeaders as a whole, while the RequestPost and RequestDelete
     * overloads add headers one at a time with addHeader.
     */
    public static Response<String> RequestGetWithHeaders(OkHttpClient client, String url, HashMap<String, String> headers) throws Exception {

        Response<String> result = new Response<>();

        P4PHttp.RequestBuilder builder = App.get().p4pHttp().GET(url, client).setHeaders(headers);

        P4PHttp.Response response = builder.execSync();

        if (response.success()) {
            result.setHttpCode(response.code());
            result.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            result.setContent(response.getContentStr());
        } else
            result.mThrownError = response.getError();

        return result;
    }

    /**
     * Same as the overload above but on the default client from plain GET(url).
     */
    public static Response<String> RequestGetWithHeaders(String url, HashMap<String, String> headers) throws Exception {

        Response<String> result = new Response<>();

        P4PHttp.RequestBuilder builder = App.get().p4pHttp().GET(url).setHeaders(headers);

        P4PHttp.Response response = builder.execSync();

        if (response.success()) {
            result.setHttpCode(response.code());
            result.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            result.setContent(response.getContentStr());
        } else
            result.mThrownError = response.getError();

        return result;
    }

    /**
     * JSON-object POST through p4pPOST; data goes straight to postDataJSON with no null check,
     * unlike the header-taking overloads.
     */
    public static Response<String> RequestPost(String url, JSONObject data) throws Exception {

        Response<String> lstr = new Response<>();

        P4PHttp.Response response = App.get().p4pHttp().p4pPOST(url)
                .postDataJSON(data).execSync();

        if (response.success()) {
            lstr.setHttpCode(response.code());
            lstr.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            lstr.setContent(response.getContentStr());
        } else
            lstr.mThrownError = response.getError();

        return lstr;
    }

    /**
     * JSON-object POST on the caller's client.
     */
    public static Response<String> RequestPost(OkHttpClient client, String url, JSONObject data) throws Exception {

        Response<String> lstr = new Response<>();

        P4PHttp.Response response = App.get().p4pHttp().POST(url, client).postDataJSON(data).execSync();

        if (response.success()) {
            lstr.setHttpCode(response.code());
            lstr.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            lstr.setContent(response.getContentStr());
        } else
            lstr.mThrownError = response.getError();

        return lstr;

    }

    /**
     * A null data sends the POST without setting a JSON body; headers are added after the body so
     * they go out with the same request.
     */
    public static Response<String> RequestPost(OkHttpClient client, String url, JSONObject data, HashMap<String, String> headers) throws Exception {

        Response<String> lstr = new Response<>();

        P4PHttp.RequestBuilder reqBuilder = App.get().p4pHttp().POST(url, client);

        if (data != null)
            reqBuilder = reqBuilder.postDataJSON(data);

        P4PHttp.Response response;

        if (headers != null && headers.size() > 0) {

            for (String key : headers.keySet())
                reqBuilder = reqBuilder.addHeader(key, headers.get(key));
        }

        response = reqBuilder.execSync();

        if (response.success()) {
            lstr.setHttpCode(response.code());
            lstr.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            lstr.setContent(response.getContentStr());
        } else
            lstr.mThrownError = response.getError();

        return lstr;
    }

    /**
     * JSONArray version of the overload above, with the same rules for null data and headers.
     */
    public static Response<String> RequestPost(OkHttpClient client, String url, JSONArray data, HashMap<String, String> headers) throws Exception {

        Response<String> lstr = new Response<>();

        P4PHttp.RequestBuilder reqBuilder = App.get().p4pHttp().POST(url, client);

        if (data != null)
            reqBuilder = reqBuilder.postDataJSON(data);

        P4PHttp.Response response;

        if (headers != null && headers.size() > 0) {

            for (String key : headers.keySet())
                reqBuilder = reqBuilder.addHeader(key, headers.get(key));
        }

        response = reqBuilder.execSync();

        if (response.success()) {
            lstr.setHttpCode(response.code());
            lstr.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            lstr.setContent(response.getContentStr());
        } else
            lstr.mThrownError = response.getError();

        return lstr;
    }

    /**
     * Sends data as form parameters through postParams rather than as JSON.
     */
    public static Response<String> RequestPost(OkHttpClient client, String url, HashMap<String, String> data) throws Exception {

        Response<String> lstr = new Response<>();

        P4PHttp.Response response = App.get().p4pHttp().POST(url, client).postParams(data).execSync();

        if (response.success()) {
            lstr.setHttpCode(response.code());
            lstr.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            lstr.setContent(response.getContentStr());
        } else
            lstr.mThrownError = response.getError();

        return lstr;
    }

    /**
     * Form-parameter POST through p4pPOST on no custom client.
     */
    public static Response<String> RequestPost(String url, HashMap<String, String> data) throws Exception {

        Response<String> lstr = new Response<>();

        P4PHttp.Response response = App.get().p4pHttp().p4pPOST(url)
                .postParams(data).execSync();

        if (response.success()) {
            lstr.setHttpCode(response.code());
            lstr.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            lstr.setContent(response.getContentStr());
        } else
            lstr.mThrownError = response.getError();
        return lstr;
    }

    /**
     * The client comes from App.get().p4pHttp().getAuthorizedHttpClient, not from this class's
     * getAuthorizedHttpClient, so it does not go through clientCache here.
     */
    public static Response<String> RequestPost(String url, String usr, String pass, String data,
                                               String contentType) throws Exception {

        Response<String> lstr = new Response<>();
        OkHttpClient client = App.get().p4pHttp().getAuthorizedHttpClient(usr, pass);

        // The body is sent as plain text and the caller's contentType is added as a Content-Type
        // header on the same request.
        P4PHttp.Response response = App.get().p4pHttp().POST(url, client).postPlainText(data)
                .addHeader(HTTP_CONTENT_TYPE_HEADER, contentType).execSync();

        if (response.success()) {
            lstr.setHttpCode(response.code());
            lstr.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            lstr.setContent(response.getContentStr());
        } else
            lstr.mThrownError = response.getError();
        return lstr;
    }

    /**
     * Same plain-text POST but on a client supplied by the caller instead of one built from
     * credentials.
     */
    public static Response<String> RequestPost(OkHttpClient client, String url, String data,
                                               String contentType) throws Exception {

        Response<String> lstr = new Response<>();

        P4PHttp.Response response = App.get().p4pHttp().POST(url, client).postPlainText(data)
                .addHeader(HTTP_CONTENT_TYPE_HEADER, contentType).execSync();

        if (response.success()) {
            lstr.setHttpCode(response.code());
            lstr.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            lstr.setContent(response.getContentStr());
        } else
            lstr.mThrownError = response.getError();
        return lstr;
    }

    /**
     * POST with no body through p4pPOST.
     */
    public static Response<String> RequestPost(String url) throws Exception {

        Response<String> lstr = new Response<>();

        P4PHttp.Response response = App.get().p4pHttp().p4pPOST(url).execSync();

        if (response.success()) {
            lstr.setHttpCode(response.code());
            lstr.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            lstr.setContent(response.getContentStr());
        } else
            lstr.mThrownError = response.getError();
        return lstr;
    }

    /**
     * POST with no body on the caller's client.
     */
    public static Response<String> RequestPost(OkHttpClient client, String url) throws Exception {

        Response<String> lstr = new Response<>();

        P4PHttp.Response response = App.get().p4pHttp().POST(url, client).execSync();

        if (response.success()) {
            lstr.setHttpCode(response.code());
            lstr.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            lstr.setContent(response.getContentStr());
        } else
            lstr.mThrownError = response.getError();
        return lstr;
    }

    /**
     * Sends the form parameters together with the file under the fileKey field through p4pPOST.
     */
    public static Response<String> RequestPostWithFile(String url, HashMap<String, String> data,
                                                       String fileKey, File file) throws Exception {

        Response<String> lstr = new Response<>();

        P4PHttp.Response response = App.get().p4pHttp().p4pPOST(url)
                .postParams(data).postDataFile(fileKey, file).execSync();

        if (response.success()) {
            lstr.setHttpCode(response.code());
            lstr.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            lstr.setContent(response.getContentStr());
        } else
            lstr.mThrownError = response.getError();
        return lstr;
    }

    /**
     * Same parameter-and-file upload on the caller's client.
     */
    public static Response<String> RequestPostWithFile(OkHttpClient client, String url, HashMap<String, String> data,
                                                       String fileKey, File file) throws Exception {

        Response<String> lstr = new Response<>();

        P4PHttp.Response response = App.get().p4pHttp().POST(url, client)
                .postParams(data).postDataFile(fileKey, file).execSync();

        if (response.success()) {
            lstr.setHttpCode(response.code());
            lstr.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            lstr.setContent(response.getContentStr());
        } else
            lstr.mThrownError = response.getError();
        return lstr;
    }

    /**
     * Fire-and-forget: returns at once, tries up to three times, and treats 200 to 204 as success;
     * the outcome is only logged on failure.
     */
    public static void makeHit(String url) {
        new HitRequestThread(url, 3, new int[]{200, 201, 202, 203, 204}).start();
    }

    public static void makeHit(String url, int retries, int[] okCodes) {
        new HitRequestThread(url, retries, okCodes).start();
    }

    /**
     * Fetches the URL with HttpURLConnection directly, so no OkHttp client, interceptor or pinning
     * applies.
     */
    private static class HitRequestThread extends Thread {

        String url;
        int retries;
        int[] acceptedCodes;

        public HitRequestThread(String url, int retries, int[] acceptedCodes) {
            this.url = url;
            this.retries = retries;
            this.acceptedCodes = acceptedCodes;
        }

        @Override
        public void run() {
            boolean success = false;
            // Post-decrement: retries 3 gives attempts while it is 3, 2 and 1, so three tries; 0
            // or less gives none. An accepted code ends the loop early.
            while (!success && retries-- > 0) {
                try {
                    URL siteurl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) siteurl.openConnection();

                    conn.connect();
                    int rcode = conn.getResponseCode();
                    // Linear scan of the accepted codes; a match only sets the flag, and the body
                    // is still drained below.
                    for (int i = 0; i < acceptedCodes.length; i++)
                        if (rcode == acceptedCodes[i]) {
                            success = true;
                            break;
                        }
                    // The body is read into a scratch buffer and thrown away; for HTTP error codes
                    // getInputStream throws, which lands in the catch below.
                    byte[] buffer = new byte[1024];
                    InputStream in = conn.getInputStream();
                    while (in.read(buffer) > 0) ;
                    //
                    //Read response
                    //
                    in.close();
                    conn.disconnect();
                } catch (Throwable e) {
                    // Each failed attempt is logged and the next one starts at once, with no delay
                    // between tries.
                    Log.e(DBG_TAG, "HitRequest", e);
                }
            }
        }
    }//end class

    /**
     * Streams the body into destiny via saveResponseAsFile; content is always null for Void, so
     * success shows only as a nonzero code and the Last-Modified date.
     */
    public static Response<Void> downloadFile(OkHttpClient client, String url, File destiny) throws Exception {
        Response<Void> result = new Response<>();

        P4PHttp.Response response = App.get().p4pHttp().GET(url, client).saveResponseAsFile(destiny).execSync();

        if (response.success()) {
            result.setHttpCode(response.code());
            result.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
        } else
            result.mThrownError = response.getError();

        return result;
    }

    /**
     * Same file download, through p4pGET on no custom client.
     */
    public static Response<Void> downloadFile(String url, File destiny) throws Exception {
        Response<Void> result = new Response<>();

        P4PHttp.Response response = App.get().p4pHttp().p4pGET(url).saveResponseAsFile(destiny).execSync();

        if (response.success()) {
            result.setHttpCode(response.code());
            result.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
        } else
            result.mThrownError = response.getError();

        return result;
    }

    /**
     * Returns a new client derived from the given one; the argument itself is not changed, and
     * each call gets its own fresh cookie jar, so returned clients never share cookies.
     */
    public static OkHttpClient addBasicCookieJarToHttpClient(OkHttpClient client) {

        OkHttpClient.Builder newBuilder = client.newBuilder().cookieJar(new HostCookieJar());
        BuildTypeSettings.addNetworkInterceptor(newBuilder);
        OkHttpClient newClient = newBuilder.build();

        return newClient;
    }

    /**
     * Keeps cookies per host name only, ignoring path, expiry and domain attributes.
     */
    static class HostCookieJar implements CookieJar {
        final HashMap<String, List<Cookie>> cookiesByHost = new HashMap<>();

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            // Each save replaces the host's whole list. Example: one response sets cookie A and a
            // later one sets only B, so requests to that host then send only B.
            cookiesByHost.put(url.host(), cookies);
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> cookies = cookiesByHost.get(url.host());
            // Falls back to an empty list so OkHttp always gets a non-null list for hosts with no
            // stored cookies.
            return cookies != null ? cookies : new ArrayList<Cookie>();
        }
    }

    public static OkHttpClient getAuthorizedHttpClient(final String usr, final String pass) {

        // Digest clients use the bare user and password as key, while basic-auth clients add a
        // prefix, so the same credentials get a separate client per scheme.
        String key = usr + pass;

        OkHttpClient client = clientCache.get(key);
        if (client != null)
            return client;

        // newBuilder on a fresh default client starts the configuration from OkHttp defaults.
        final OkHttpClient aclient = new OkHttpClient();

        final DigestAuthenticator authenticator = new DigestAuthenticator(new Credentials(usr, pass));

        OkHttpClient.Builder httpClient = aclient.newBuilder();

        httpClient.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        httpClient.readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        httpClient.writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

        // Pins only PROD_CERT1_HOST, to three fixed pins; CertificatePinner checks only listed
        // hosts, so other hosts are unaffected.
        CertificatePinner.Builder certificatePinnerBuilder =
                new CertificatePinner.Builder()
                        .add(P4PConsts.get.PROD_CERT1_HOST, P4PConsts.get.PROD_CERT1_PIN1)
                        .add(P4PConsts.get.PROD_CERT1_HOST, P4PConsts.get.PROD_CERT1_PIN2)
                        .add(P4PConsts.get.PROD_CERT1_HOST, P4PConsts.get.PROD_CERT1_PIN3);

        List<String> customCertPins = C.getCustomCertPins();

        // Extra pins from C.getCustomCertPins() are added for the same host; a null or empty list
        // adds none.
        if (customCertPins != null && customCertPins.size() > 0) {
            for (String pin : customCertPins) {
                certificatePinnerBuilder.add(P4PConsts.get.PROD_CERT1_HOST, pin);
            }
        }

        CertificatePinner certificatePinner = certificatePinnerBuilder.build();

        httpClient.certificatePinner(certificatePinner);
        // DigestAuthenticator answers the server's authentication challenges with the given
        // credentials.
        httpClient.authenticator(authenticator);

        BuildTypeSettings.addNetworkInterceptor(httpClient);

        client = httpClient.build();

        // Stored only after the build is complete, so later calls with the same credentials return
        // this same instance.
        clientCache.put(key, client);

        return client;
    }

    /**
     * Same pinning, timeouts and caching as the digest variant, but answers authentication
     * challenges with HTTP Basic credentials.
     */
    public static OkHttpClient getAuthorizedHttpClientBasicAuth(final String usr, final String pass) {

        String key = "BasicHttpAuth-" + usr + pass;

        OkHttpClient client = clientCache.get(key);
        if (client != null)
            return client;

        OkHttpClient httpClient = new OkHttpClient();

        OkHttpClient.Builder builder = httpClient.newBuilder();

        builder.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

        CertificatePinner.Builder certificatePinnerBuilder =
                new CertificatePinner.Builder()
                        .add(P4PConsts.get.PROD_CERT1_HOST, P4PConsts.get.PROD_CERT1_PIN1)
                        .add(P4PConsts.get.PROD_CERT1_HOST, P4PConsts.get.PROD_CERT1_PIN2)
                        .add(P4PConsts.get.PROD_CERT1_HOST, P4PConsts.get.PROD_CERT1_PIN3);

        List<String> customCertPins = C.getCustomCertPins();

        if (customCertPins != null && customCertPins.size() > 0) {
            for (String pin : customCertPins) {
                certificatePinnerBuilder.add(P4PConsts.get.PROD_CERT1_HOST, pin);
            }
        }

        CertificatePinner certificatePinner = certificatePinnerBuilder.build();

        builder.certificatePinner(certificatePinner);
        // Credentials are sent only after a challenge, not on the first request. Example: a first
        // 401 has count 1 and is retried with the header, a second has count 2 and is retried, a
        // third reaches 3, returns null, and that 401 goes back to the caller.
        builder.authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, okhttp3.Response response) throws IOException {
                if (responseCount(response) >= 3) {
                    return null; // If we've failed 3 times, give up.
                }

                String credential = okhttp3.Credentials.basic(usr, pass);
                return response.request().newBuilder()
                        .header("Authorization", credential)
                        .build();
            }
        });

        BuildTypeSettings.addNetworkInterceptor(builder);

        client = builder.build();

        clientCache.put(key, client);

        return client;
    }

    /**
     * Builds a new client on each call with the shared timeouts and network interceptor but no
     * pinning, no authenticator and no caching.
     */
    public static OkHttpClient getHttpClient() {

        OkHttpClient httpClient = new OkHttpClient();

        OkHttpClient.Builder builder = httpClient.newBuilder();

        builder.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

        BuildTypeSettings.addNetworkInterceptor(builder);

        return builder.build();
    }

    /**
     * Counts the response and every earlier one in its priorResponse chain; a response with no
     * predecessor gives 1.
     */
    public static int responseCount(okhttp3.Response response) {
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }
}
