package com.obnomex.p4p;

import android.net.Uri;
import android.util.Log;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.google.gson.stream.JsonReader;
import com.obnomex.BuildTypeSettings;
import com.obnomex.events.EV;
import com.obnomex.util.HttpHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * The HTTP access of the app (every HttpHelper.Request* goes through here), on one shared OkHttp
 * client. Every request carries the app's User-Agent. The p4p* variants also add the standard
 * P4P parameters (UDID, app id, application id, device and app version, ...) to the URL.
 * <p>
 * A request is described by a {@link RequestBuilder}, built into a {@link Request} and executed
 * synchronously ({@link Request#execSync()}) or in the background ({@link Request#execAsync()},
 * which posts the event {@link #EV_ASYNC_REQ_DONE} with the request as source when done). The
 * body of the answer is read as text (default), as bytes, into a file or by a
 * {@link ResponseProcessor}.
 */
public class P4PHttp {

    public static final String TAG = "P4PHttp";

    /** Posted with the finished {@link Request} as source after {@link Request#execAsync()}. */
    public static final String EV_ASYNC_REQ_DONE = "P4PHttp_asyncReqDone";

    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain; charset=utf-8");
    public static final MediaType MEDIA_TYPE_OCTET = MediaType.parse("application/octet-stream");

    /**
     * A cached pool starts a thread whenever none is idle, so a slow async request never holds
     * back the others.
     */
    protected static final ExecutorService ASYNC_EXECUTOR = Executors.newCachedThreadPool();

    protected OkHttpClient mClient;

    protected final HashMap<String, OkHttpClient> mAuthorizedClients = new HashMap<String, OkHttpClient>();

    public P4PHttp() {
    }

    /**
     * The shared client: the timeouts of HttpHelper, no authentication.
     */
    public synchronized OkHttpClient getHttpClient() {
        // Built once and reused, so all plain requests share one connection pool.
        if (mClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(HttpHelper.HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                    .readTimeout(HttpHelper.HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                    .writeTimeout(HttpHelper.HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            BuildTypeSettings.addNetworkInterceptor(builder);
            mClient = builder.build();
        }
        return mClient;
    }

    /**
     * A client answering digest authentication challenges with usr/pass and pinning the
     * certificates of the content host. Cached per credential pair; it shares the connection pool
     * of the shared client.
     */
    public synchronized OkHttpClient getAuthorizedHttpClient(String usr, String pass) {
        // The newline keeps pairs apart whose parts would otherwise join to the same text, e.g.
        // ("ab","c") and ("a","bc").
        String key = (usr == null ? "" : usr) + '\n' + (pass == null ? "" : pass);
        OkHttpClient client = mAuthorizedClients.get(key);
        if (client != null)
            return client;

        // The constants are created on first need, because the pin host and pins are read from
        // them.
        if (P4PConsts.get == null)
            P4PConsts.create();

        CertificatePinner.Builder pins = new CertificatePinner.Builder()
                .add(P4PConsts.get.PROD_CERT1_HOST, P4PConsts.get.PROD_CERT1_PIN1)
                .add(P4PConsts.get.PROD_CERT1_HOST, P4PConsts.get.PROD_CERT1_PIN2)
                .add(P4PConsts.get.PROD_CERT1_HOST, P4PConsts.get.PROD_CERT1_PIN3);
        // Custom pins are added for the same host alongside the built-in ones.
        List<String> customPins = C.getCustomCertPins();
        if (customPins != null)
            for (String pin : customPins)
                pins.add(P4PConsts.get.PROD_CERT1_HOST, pin);

        // Derived from the shared client, so timeouts, the network interceptor and the connection
        // pool are shared.
        OkHttpClient.Builder builder = getHttpClient().newBuilder()
                .authenticator(new DigestAuthenticator(new Credentials(usr, pass)))
                .certificatePinner(pins.build());
        client = builder.build();
        mAuthorizedClients.put(key, client);
        return client;
    }

    protected String userAgent() {
        try {
            return C.get.getHttpUserAgent();
        } catch (Throwable t) {
            // Null means build() sets no User-Agent header.
            return null;
        }
    }

    /**
     * url with the standard P4P parameters added (those already in url are kept).
     */
    protected String withP4PParams(String url) {
        try {
            // On any failure the url is used unchanged, so the request still goes out without the
            // standard parameters.
            return App.get().p4pInstanceParams().setupP4PHttpStdParams(Uri.parse(url)).toString();
        } catch (Throwable t) {
            return url;
        }
    }

    // ------------------------------------------------------------------ request builders

    public RequestBuilder GET(String url) {
        return new RequestBuilder(this, "GET", url, null);
    }

    public RequestBuilder GET(String url, OkHttpClient client) {
        return new RequestBuilder(this, "GET", url, client);
    }

    public RequestBuilder POST(String url) {
        return new RequestBuilder(this, "POST", url, null);
    }

    public RequestBuilder POST(String url, OkHttpClient client) {
        return new RequestBuilder(this, "POST", url, client);
    }

    public RequestBuilder HEAD(String url) {
        return new RequestBuilder(this, "HEAD", url, null);
    }

    public RequestBuilder DELETE(String url, OkHttpClient client) {
        return new RequestBuilder(this, "DELETE", url, client);
    }

    public RequestBuilder p4pGET(String url) {
        return GET(withP4PParams(url));
    }

    public RequestBuilder p4pPOST(String url) {
        return POST(withP4PParams(url));
    }

    public RequestBuilder p4pHEAD(String url) {
        return HEAD(withP4PParams(url));
    }

    // ------------------------------------------------------------------ processing of answers

    /**
     * Reads the answer of a request; it must close the body. Problems are recorded with
     * {@link Response#setProcessingError(Throwable)}.
     */
    public interface ResponseProcessor {
        Response processResponse(Response res);
    }

    /**
     * A processor reading the answer as a stream of JSON.
     */
    public abstract static class GSONStreamProcessor implements ResponseProcessor {

        public abstract void processJson(JsonReader json) throws IOException;

        @Override
        public Response processResponse(Response res) {
            // The body is closed here in every case, because execSync leaves a successful CUSTOM
            // answer open for the processor.
            ResponseBody body = res.getOkHttpResponse().body();
            try {
                JsonReader reader = new JsonReader(new InputStreamReader(body.byteStream(), "UTF-8"));
                try {
                    processJson(reader);
                } finally {
                    reader.close();
                }
            } catch (Throwable t) {
                res.setProcessingError(t);
            } finally {
                body.close();
            }
            return res;
        }
    }

    protected enum Processing {
        STRING, BYTES, FILE, CUSTOM
    }

    // ------------------------------------------------------------------ RequestBuilder

    public static class RequestBuilder {

        protected final P4PHttp mHttp;
        protected final String mMethod;
        protected final String mUrl;
        protected final OkHttpClient mClient;

        protected final LinkedHashMap<String, String> mHeaders = new LinkedHashMap<String, String>();
        protected final LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
        protected final List<String[]> mFileParts = new ArrayList<String[]>();
        protected RequestBody mBody;

        protected Processing mProcessing = Processing.STRING;
        protected File mTargetFile;
        protected ResponseProcessor mProcessor;

        protected RequestBuilder(P4PHttp http, String method, String url, OkHttpClient client) {
            mHttp = http;
            mMethod = method;
            mUrl = url;
            mClient = client;
        }

        public RequestBuilder addHeader(String name, String value) {
            // Null names or values are dropped. A repeated name keeps the last value.
            if (name != null && value != null)
                mHeaders.put(name, value);
            return this;
        }

        public RequestBuilder setHeaders(Map<String, String> headers) {
            if (headers != null)
                for (Map.Entry<String, String> e : headers.entrySet())
                    addHeader(e.getKey(), e.getValue());
            return this;
        }

        /**
         * Form parameters of the body; several calls add up.
         */
        public RequestBuilder postParams(Map<String, String> params) {
            if (params != null)
                for (Map.Entry<String, String> e : params.entrySet())
                    if (e.getKey() != null)
                        mParams.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
            return this;
        }

        /**
         * Sends the form parameters and this file as multipart/form-data.
         */
        public RequestBuilder postDataFile(String key, File file) {
            if (key != null && file != null)
                mFileParts.add(new String[]{key, file.getAbsolutePath()});
            return this;
        }

        public RequestBuilder postDataJSON(JSONObject json) {
            mBody = RequestBody.create(MEDIA_TYPE_JSON, String.valueOf(json));
            return this;
        }

        public RequestBuilder postDataJSON(JSONArray json) {
            mBody = RequestBody.create(MEDIA_TYPE_JSON, String.valueOf(json));
            return this;
        }

        public RequestBuilder postPlainText(String text) {
            mBody = RequestBody.create(MEDIA_TYPE_PLAIN, text == null ? "" : text);
            return this;
        }

        public RequestBuilder processResponseAsString() {
            mProcessing = Processing.STRING;
            return this;
        }

        public RequestBuilder processResponseAsBytes() {
            mProcessing = Processing.BYTES;
            return this;
        }

        public RequestBuilder saveResponseAsFile(File file) {
            mProcessing = Processing.FILE;
            mTargetFile = file;
            return this;
        }

        public RequestBuilder processResponseWith(ResponseProcessor processor) {
            mProcessing = Processing.CUSTOM;
            mProcessor = processor;
            return this;
        }

        protected RequestBody buildBody() {
            // Precedence: file parts (sent with the form parameters) come first, then a body set
            // by postDataJSON or postPlainText, then form parameters alone. A set body is ignored
            // when file parts exist.
            if (!mFileParts.isEmpty()) {
                MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (Map.Entry<String, String> e : mParams.entrySet())
                    mb.addFormDataPart(e.getKey(), e.getValue());
                for (String[] part : mFileParts) {
                    File f = new File(part[1]);
                    mb.addFormDataPart(part[0], f.getName(), RequestBody.create(MEDIA_TYPE_OCTET, f));
                }
                return mb.build();
            }
            if (mBody != null)
                return mBody;
            if (!mParams.isEmpty()) {
                FormBody.Builder fb = new FormBody.Builder();
                for (Map.Entry<String, String> e : mParams.entrySet())
                    fb.add(e.getKey(), e.getValue());
                return fb.build();
            }
            return null;
        }

        /**
         * A new request from the current state of this builder.
         */
        public Request build() {
            okhttp3.Request.Builder rb = new okhttp3.Request.Builder().url(mUrl);

            String ua = mHttp.userAgent();
            // A User-Agent given through addHeader wins over the app's own one.
            if (ua != null && !mHeaders.containsKey(HttpHelper.HTTP_UA_HEADER))
                rb.header(HttpHelper.HTTP_UA_HEADER, ua);
            for (Map.Entry<String, String> e : mHeaders.entrySet())
                rb.header(e.getKey(), e.getValue());

            RequestBody body = buildBody();
            if ("GET".equals(mMethod)) {
                // GET and HEAD never send a body, even if one was set on the builder.
                rb.get();
            } else if ("HEAD".equals(mMethod)) {
                rb.head();
            } else if ("DELETE".equals(mMethod)) {
                rb.delete(body);
            } else {
                // POST and other methods get an empty body when none is set, since OkHttp requires
                // one for them.
                rb.method(mMethod, body != null ? body : RequestBody.create(null, new byte[0]));
            }

            // Without an explicit client the shared, unauthenticated one is used.
            OkHttpClient client = mClient != null ? mClient : mHttp.getHttpClient();
            return new Request(client, rb.build(), mProcessing, mTargetFile, mProcessor);
        }

        public Response execSync() {
            return build().execSync();
        }
    }

    // ------------------------------------------------------------------ Request

    public static class Request {

        protected final OkHttpClient mClient;
        protected final okhttp3.Request mRequest;
        protected final Processing mProcessing;
        protected final File mTargetFile;
        protected final ResponseProcessor mProcessor;

        protected volatile Response mLastResponse;

        protected Request(OkHttpClient client, okhttp3.Request request, Processing processing,
                          File targetFile, ResponseProcessor processor) {
            mClient = client;
            mRequest = request;
            mProcessing = processing;
            mTargetFile = targetFile;
            mProcessor = processor;
        }

        /**
         * @return the answer of the last execution, or null before the first one has finished
         */
        public Response getLastResponse() {
            return mLastResponse;
        }

        public String getUrl() {
            return mRequest.url().toString();
        }

        /**
         * Executes the request on the calling thread. Never throws: a failed communication gives a
         * response whose {@link Response#commOk()} is false.
         */
        public Response execSync() {
            Response res = new Response();
            okhttp3.Response okRes = null;
            try {
                // Any throw here, including an unknown host or a timeout, counts as failed
                // communication; the response then has code 0 and commOk false.
                okRes = mClient.newCall(mRequest).execute();
                res.mOkHttpResponse = okRes;
                res.mCode = okRes.code();
                res.mHeaders = okRes.headers();
                res.mCommOk = true;
            } catch (Throwable t) {
                res.mCommOk = false;
                res.mError = t;
                mLastResponse = res;
                return res;
            }

            boolean ok2xx = okRes.isSuccessful();
            try {
                if (!ok2xx) {
                    // the body of an error answer is kept as text, processors and files get none
                    ResponseBody b = okRes.body();
                    res.mContentStr = b != null ? b.string() : null;
                } else {
                    switch (mProcessing) {
                        case CUSTOM:
                            if (mProcessor != null) {
                                // A processor may return another Response; null keeps the
                                // original.
                                Response processed = mProcessor.processResponse(res);
                                if (processed != null)
                                    res = processed;
                            }
                            break;
                        case BYTES:
                            res.mContentBytes = okRes.body().bytes();
                            break;
                        case FILE:
                            writeToFile(okRes.body(), mTargetFile);
                            break;
                        case STRING:
                        default:
                            res.mContentStr = okRes.body().string();
                            break;
                    }
                }
            } catch (Throwable t) {
                res.setProcessingError(t);
            } finally {
                // On success a CUSTOM processor owns the body and must close it. Every other
                // answer is closed here.
                if (mProcessing != Processing.CUSTOM || !ok2xx) {
                    try {
                        okRes.close();
                    } catch (Throwable ignore) {
                    }
                }
            }

            mLastResponse = res;
            return res;
        }

        /**
         * Executes the request in the background; the event {@link #EV_ASYNC_REQ_DONE} with this
         * request as source follows when the answer is there.
         */
        public void execAsync() {
            ASYNC_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    execSync();
                    // Posted also after a failure, since execSync never throws; listeners read the
                    // outcome from getLastResponse().
                    EV.post(EV_ASYNC_REQ_DONE, Request.this);
                }
            });
        }

        protected static void writeToFile(ResponseBody body, File target) throws IOException {
            if (target == null)
                throw new IOException("no target file");
            File dir = target.getParentFile();
            if (dir != null && !dir.exists())
                dir.mkdirs();
            // The download goes to a ".part" file and is renamed only when complete, so target
            // never holds a partial download.
            File tmp = new File(target.getAbsolutePath() + ".part");
            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } finally {
                try {
                    out.close();
                } finally {
                    in.close();
                }
            }
            // The old copy is removed before the rename. If the rename then fails, the target is
            // gone and an IOException is thrown.
            if (target.exists() && !target.delete())
                throw new IOException("cannot replace " + target);
            if (!tmp.renameTo(target))
                throw new IOException("cannot write " + target);
        }
    }

    // ------------------------------------------------------------------ Response

    public static class Response {

        protected boolean mCommOk = false;
        protected int mCode = 0;
        /**
         * Empty rather than null, so headers() can be used even when the communication failed.
         */
        protected Headers mHeaders = Headers.of();
        protected okhttp3.Response mOkHttpResponse;
        protected String mContentStr;
        protected byte[] mContentBytes;
        protected Throwable mError;
        protected Throwable mProcessingError;

        /**
         * @return true if the server answered (whatever the status code)
         */
        public boolean commOk() {
            return mCommOk;
        }

        /**
         * @return true if the server answered with a 2xx code and the answer was read without error
         */
        public boolean success() {
            // A 2xx code alone is not enough: a failed read of the body also counts as failure.
            return mCommOk && mCode >= 200 && mCode < 300 && mProcessingError == null;
        }

        public int code() {
            return mCode;
        }

        public Headers headers() {
            return mHeaders;
        }

        public okhttp3.Response getOkHttpResponse() {
            return mOkHttpResponse;
        }

        public String getContentStr() {
            // Bytes are decoded as UTF-8 on first request and the text is cached.
            if (mContentStr == null && mContentBytes != null) {
                try {
                    mContentStr = new String(mContentBytes, "UTF-8");
                } catch (Throwable ignore) {
                }
            }
            return mContentStr;
        }

        public byte[] getContentBytes() {
            return mContentBytes;
        }

        /**
         * @return the failure of the communication or of reading the answer, or null
         */
        public Throwable getError() {
            // The communication failure takes precedence; a processing error shows only when the
            // server answered.
            return mError != null ? mError : mProcessingError;
        }

        public void setProcessingError(Throwable t) {
            mProcessingError = t;
            if (t != null)
                Log.w(TAG, "processing error", t);
        }
    }
}
