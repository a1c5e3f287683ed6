/*
 * Models one in-app message: an integer id, the message text, a format, a type, local confirmed
 * and sync flags, and optional JSON parameters. serialize and writeToParcel write the same layout:
 * id, text, format, type, then the two flags. When parameters exist, the whole JSON object is
 * stored in place of the text. Both readers parse that text back as JSON and take the message text
 * from its msg field, falling back to plain text when it does not parse. Identity and hashing use
 * only the id, and HTML content lives under the service's content directory in a folder named by
 * the id.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;


public class InappMessage implements Parcelable {

    public static final String TYPE_HTML = "HTML";
    public static final String TYPE_PLAIN_TEXT = "PLAIN";
    public static final String TYPE_COUPON = "COUPON";

    public static final String DOWNLOADED_HTML_FILENAME = "index.html";

    private int mId;
    private String mMessgeText;
    private String mFormat;
    private String mType;
    private boolean mConfirmed;
    private boolean mSync;

    private JSONObject mJsonParams;
    private File htmlFile;

    /**
     * The folder is the service content directory plus the id, for example .../.inappmsgs/42/, so
     * InappMsgService.init must already have set that directory.
     */
    public File getDownloadedHtmlMsgDir() {
        return new File(InappMsgService.get().getDownloadedMsgContentDir().getAbsolutePath()
                + "/" + mId + "/");
    }

    /**
     * @return null if the file is not downloaded yet (in that case the download of an
     * HTML message is triggered as well)
     */
    public String getDownloadedHtmlMsgFileUrl() {
        // The path is built once and cached; later calls only check whether the file exists.
        if (htmlFile == null) {
            htmlFile = new File(InappMsgService.get().getDownloadedMsgContentDir().getAbsolutePath()
                    + "/" + mId + "/" + InappMessage.DOWNLOADED_HTML_FILENAME);
        }

        if (htmlFile.exists()) {
            return "file://" + htmlFile.getAbsolutePath();
        }

        // Only HTML messages start a download, and each call made while the file is missing starts
        // another thread. Other types simply return null here; coupon pages are written by
        // InappMessageCouponTask instead.
        if (getType().equals(InappMessage.TYPE_HTML)) {
            HtmlDownloadThread t = new HtmlDownloadThread(this);
            t.start();
        }

        return null;
    }

    public String getFormat() {
        return mFormat;
    }

    public Integer getId() {
        return mId;
    }

    public String getMessgeText() {
        return mMessgeText;
    }

    public int getResendAfterHours() {
        if (mJsonParams == null) {
            return -1;
        }

        // Returns -1 when no resend delay is given: no params, a missing key, or a value that is
        // not numeric.
        return mJsonParams.optInt("resendAfterHours", -1);
    }

    public String getStrParam(String name, String defVal) {
        if (mJsonParams == null) {
            return defVal;
        }

        return mJsonParams.optString(name, defVal);
    }

    public String getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Depends only on the id, matching equals: id 5 gives 31 * 1 + 5 = 36.
        result = prime * result + mId;
        return result;
    }

    public boolean isConfirmed() {
        return mConfirmed;
    }

    public boolean isSync() {
        return mSync;
    }

    public boolean resend() {
        if (mJsonParams == null) {
            return false;
        }

        return mJsonParams.optBoolean("resend", false);
    }

    /**
     * Only has an effect when params exist; otherwise the error is swallowed and nothing is
     * stored. A stored flag survives serialize and writeToParcel because the JSON object is
     * written in place of the text.
     */
    public void setResend(boolean resend) {
        try {
            mJsonParams.put("resend", resend);
        } catch (Throwable t) {

        }
    }

    @Override
    public String toString() {
        return new StringBuilder("InappMessage [mId=").append(mId).append(", mMessgeText=")
                .append(mMessgeText).append(", mFormat=").append(mFormat).append(", mType=")
                .append(mType).append(", mConfirmed=").append(mConfirmed).append(", mSync=")
                .append(mSync).append("]").toString();
    }

    InappMessage(DataInput in) throws IOException {
        mId = in.readInt();
        mMessgeText = in.readUTF();

        try {
            // If the stored text is JSON, its msg field becomes the message text. When parsing
            // fails, the text stays as read and params stay null. When the JSON lacks msg, the
            // params are kept but the text remains the raw JSON.
            mJsonParams = new JSONObject(mMessgeText);
            mMessgeText = mJsonParams.getString("msg");
        } catch (Throwable t) {

        }

        mFormat = in.readUTF();
        mType = in.readUTF();

        mConfirmed = in.readBoolean();
        mSync = in.readBoolean();
    }

    InappMessage(int id, String messgeText, String format, String type,
                 JSONObject jsonParams) {
        super();

        mId = id;
        mMessgeText = messgeText;
        mFormat = format;
        mType = type;

        mConfirmed = false;
        mSync = false;
        mJsonParams = jsonParams;
    }

    void serialize(DataOutput out) throws IOException {
        out.writeInt(mId);
        // Must keep the same order in which the DataInput constructor reads the fields back.
        out.writeUTF(mJsonParams != null ? mJsonParams.toString() : mMessgeText);
        out.writeUTF(mFormat);
        out.writeUTF(mType);

        out.writeBoolean(mConfirmed);
        out.writeBoolean(mSync);
    }

    void setConfirmed(boolean confirmed) {
        mConfirmed = confirmed;
    }

    void setSync(boolean sync) {
        mSync = sync;
    }

    void setType(String type) {
        this.mType = type;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // The exact class is checked, so a subclass with the same id is not equal.
        if (InappMessage.class != obj.getClass()) {
            return false;
        }

        InappMessage other = (InappMessage) obj;

        if (mId != other.mId) {
            return false;
        }

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mJsonParams != null ? mJsonParams.toString() : mMessgeText);
        dest.writeString(mFormat);
        dest.writeString(mType);

        dest.writeByte((byte) (mConfirmed ? 1 : 0));
        dest.writeByte((byte) (mSync ? 1 : 0));
    }

    InappMessage(Parcel in) {
        mId = in.readInt();
        mMessgeText = in.readString();

        try {
            mJsonParams = new JSONObject(mMessgeText);
            mMessgeText = mJsonParams.getString("msg");
        } catch (Throwable t) {

        }

        mFormat = in.readString();
        mType = in.readString();

        // Flags travel as single bytes, 1 for true and 0 for false.
        mConfirmed = in.readByte() == 1 ? true : false;
        mSync = in.readByte() == 1 ? true : false;
    }

    public static final Parcelable.Creator<InappMessage> CREATOR = new Parcelable.Creator<InappMessage>() {
        @Override
        public InappMessage createFromParcel(Parcel in) {
            return new InappMessage(in);
        }

        @Override
        public InappMessage[] newArray(int size) {
            return new InappMessage[size];
        }
    };
}
