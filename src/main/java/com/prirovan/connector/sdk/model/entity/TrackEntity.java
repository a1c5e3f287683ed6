/*
 * Collects tracking parameters and turns them into a JSON object. Event names every parameter key
 * and says whether it is mandatory. getParams walks all Event constants in declaration order,
 * checks the mandatory ones against the inherited mParamMap, renames a few keys, converts
 * coordinates to integers and finally adds the app id. Action, Entitlement and PaymentType supply
 * the fixed strings that the matching Event.initValue overloads accept, and each Event constant
 * keeps the last value given to it.
 */
package com.prirovan.connector.sdk.model.entity;

import android.text.TextUtils;

import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.util.ModelPrinter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackEntity<T extends Enum<T>> extends Entity<T> {

    /**
     * Written into the "appid" key by getParams. It starts empty and keeps the last value passed
     * to the two-argument getParams.
     */
    private String appId = "";

    private String mType;
    private String mUserStatus;
    private String mStatus;
    private String mTemplateId;
    private String mInfo;
    private String mTemplateSet;
    private Long mMaxCount;
    private Long mCount;
    private JSONArray mProductIds;
    private String mTrackingId;


    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getUserStatus() {
        return mUserStatus;
    }

    public void setUserStatus(String userStatus) {
        mUserStatus = userStatus;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getTemplateId() {
        return mTemplateId;
    }

    public void setTemplateId(String templateId) {
        mTemplateId = templateId;
    }

    public String getInfo() {
        return mInfo;
    }

    public void setInfo(String info) {
        mInfo = info;
    }

    public String getTemplateSet() {
        return mTemplateSet;
    }

    public void setTemplateSet(String templateSet) {
        mTemplateSet = templateSet;
    }

    public Long getMaxCount() {
        return mMaxCount;
    }

    public void setMaxCount(Long maxCount) {
        mMaxCount = maxCount;
    }

    public Long getCount() {
        return mCount;
    }

    public void setCount(Long count) {
        mCount = count;
    }

    public JSONArray getProductIds() {
        return mProductIds;
    }

    public void setProductIds(JSONArray productIds) {
        mProductIds = productIds;
    }

    public String getTrackingId() {
        return mTrackingId;
    }

    public void setTrackingId(String trackingId) {
        mTrackingId = trackingId;
    }

    public JSONObject getParams(Class<T> trackVariables, String appId) throws PreferencesException{
        // Stored on the instance rather than passed along, so later calls to the one-argument
        // overload reuse this app id.
        this.appId = appId;
        return getParams(trackVariables);
    }

    /**
     * Builds a fresh JSONObject on each call. The first missing mandatory Event, in declaration
     * order, aborts with a MANDATORY PreferencesException naming it in lower case, for example
     * "content_id", and no partial object is returned.
     */
    public JSONObject getParams(Class<T> trackVariables) throws PreferencesException{

        JSONObject eventParam = new JSONObject();

        for(Event event : Event.values()){

            if(event.isMandatory() && !mParamMap.containsKey(event)){
                throw new PreferencesException(PreferencesException.Occasion.MANDATORY, event.toString().toLowerCase(), null);
            }

            try {
                // Keys default to the lower-cased constant name, so DOC_TYPE becomes "doc_type".
                // URL, REFERRER and TEASER_URL are then renamed to "_u", "_r" and "url".
                String eventName = event.toString().toLowerCase();

                if(event.equals(Event.URL))
                    eventName = "_u";
                if(event.equals(Event.REFERRER))
                    eventName = "_r";
                if (event.equals(Event.TEASER_URL))
                    eventName = "url";

                // Coordinates go out as integers and are left out when empty or absent. A value
                // that does not parse as an int, such as "52.52", is sent as 0 instead of failing.
                if (event.equals(Event.LATITUDE) || event.equals(Event.LONGITUDE)) {
                    if (!TextUtils.isEmpty(mParamMap.get(event))) {
                        try {
                            eventParam.put(eventName, Integer.parseInt(mParamMap.get(event)));
                        } catch (NumberFormatException e) {
                            eventParam.put(eventName, 0);
                        }
                    }
                } else {
                    // org.json's put removes the key when the value is null, so optional events
                    // absent from mParamMap do not appear in the output.
                    eventParam.put(eventName, mParamMap.get(event));
                }

            } catch (JSONException e) {
                // A JSONException from any put is reported as the same MANDATORY exception, even
                // for an optional event.
                throw new PreferencesException(PreferencesException.Occasion.MANDATORY, event.toString().toLowerCase(), null);
            }
        }

        try {
            // appid is added after every event has passed, and is the empty string unless the
            // two-argument overload set it. A failure here is only printed, and the object is
            // still returned.
            eventParam.put("appid", appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return eventParam;
    }

    /**
     * Exactly seven constants are mandatory: URL, ACTION, ORIGIN, CONTENT_ID, CMS_ID, DOC_TYPE and
     * CHANNEL. getParams visits the constants in the order declared here.
     */
    public enum Event{
        URL(true), REFERRER(false), ACTION(true), ORIGIN(true), CONTENT_ID(true), CMS_ID(true), DOC_TYPE(true), CHANNEL(true),
        SUBCHANNEL(false), SUBSUBCHANNEL(false), HEADING(false), KICKER(false), KID(false), WID(false), CONVERSION(false),
        ENTITLEMENT(false), ENTITLEMENTID(false), ADSTATE(false), ACCESSTYPE(false), SITE(false), TAG(false), SESSION_ID(false),
        LATITUDE(false), LONGITUDE(false), ELEMENTID(false), STOREID(false), ABTESTID(false), ABTESTVARIANTID(false), PAYMENTTYPE(false),
        GLOBALVARIANT(false), LENGTH(false), AUTOPLAY(false), POSITION(false), OFFERIDS(false), VARIANTIDS(false), DISRUPTERIDS(false),
        BUTTON(false), ERRORIDS(false), LOGINTYPE(false), OFFERID(false), PATH(false), POSITION_X(false), POSITION_Y(false), STORE(false),
        TEASER_URL(false), VARIANTID(false), VOUCHERCODE(false);;

        private boolean mMandatory;
        private String mValue;

        Event(boolean mandatory){
            mMandatory = mandatory;
        }

        public String getValue(){
            return mValue;
        }

        /**
         * Every initValue overload writes mValue on a shared enum constant, so the value is
         * visible to all users of that constant until the next call.
         */
        public Event initValue(String value){
            mValue = value;
            return this;
        }

        public boolean isMandatory(){
            return mMandatory;
        }

        /**
         * Takes effect only on ACTION, for example PAGE_VIEW gives "pageview". On any other
         * constant mValue is left unchanged and this is still returned.
         */
        public Event initValue(Action value) {
            if(this == Event.ACTION)
                mValue = value.getValue();
            return this;
        }

        /**
         * Same rule for ENTITLEMENT only, so PAID gives "paid".
         */
        public Event initValue(Entitlement value) {
            if(this == Event.ENTITLEMENT)
                mValue = value.getValue();
            return this;
        }

        /**
         * Same rule for PAYMENTTYPE only, so SEPA_DEBIT gives "sepa_debit".
         */
        public Event initValue(PaymentType value) {
            if(this == Event.PAYMENTTYPE)
                mValue = value.getValue();
            return this;
        }

        public Event initValue(double value) {
            if (this == Event.LATITUDE || this == Event.LONGITUDE) {
                // Scales by 10000 and truncates toward zero: 52.52 gives "525200" and 1.23456
                // gives "12345". Other constants take the plain decimal text, so 3.0 becomes
                // "3.0".
                mValue = String.valueOf((int) (value * 10000));
            } else {
                return initValue(String.valueOf(value));
            }
            return this;
        }

        public Event initValue(boolean value) {
            // true becomes "true"; the int overload below turns 7 into "7".
            return initValue(String.valueOf(value));
        }

        public Event initValue(int value) {
            return initValue(String.valueOf(value));
        }

        public Event initValue(List<String> value) {
            // Joins with commas and no spaces, so ["a", "b"] becomes "a,b" and an empty list gives
            // the empty string.
            return initValue(TextUtils.join(",", value));
        }
    }

    /**
     * Wire values for the ACTION event, applied through Event.initValue(Action). Most drop the
     * underscores of the constant name, while TEASER_CLICK keeps its underscore.
     */
    public enum Action{
        APP_START("app_start"),
        APP_STOP("app_stop"),
        APP_FOREGROUND("app_foreground"),
        APP_BACKGROUND("app_background"),
        PAGE_VIEW("pageview"),
        PAGE_COMPLETE("pagecomplete"),
        VIDEO_START("videostart"),
        VIDEO_CONTENT_START("videocontentstart"),
        VIDEO_END("videoend"),
        VIDEO_POSITION("videoposition"),
        REGISTRATION_PAGE_SUBMIT("registrationpagesubmit"),
        REGISTRATION_PAGE_LOGIN("registrationpagelogin"),
        LOGIN_PAGE_SUBMIT("loginpagesubmit"),
        LOGIN_PAGE_EXTERNAL_LOGIN("loginpageexternallogin"),
        OFFER_PAGE_SUBMIT("offerpagesubmit"),
        PAYWALL_BUY("paywallbuy"),
        PAYWALL_VOUCHER_SUBMIT("paywallvouchersubmit"),
        PAYWALL_VOUCHER_ERROR("paywallvouchererror"),
        PAYWALL_USER_PRINT_SUBSCRIPTION("paywalluseprintsubscription"),
        PAYWALL_PRINT_SUBSCRIPTION_SUBMIT("paywallprintsubscriptionsubmit"),
        PAYWALL_BANK_CONNECTION("paywallbankconnection"),
        PAYWALL_BANK_CONNECTION_SUBMIT("paywallbankconnectionsubmit"),
        TEASER_CLICK("teaser_click"),
        PURCHASE_COMPLETE("purchasecomplete"),
        AD_CLICK("adclick"),
        AD_IMPRESSION("adimpression");
        private String value;

        Action(String value){
            this.value = value;
        }

        public String getValue(){
            return value;
        }
    }

    public enum Entitlement{
        FREE("free"),
        PAID("paid"),
        METERED("metered");

        private String value;

        Entitlement(String value){
            this.value = value;
        }

        public String getValue(){
            return value;
        }
    }

    public enum PaymentType{
        BANK_TRANSFER("bank_transfer"),
        SEPA_DEBIT("sepa_debit"),
        ACCOUNT_DEBIT("account_debit"),
        CREDIT_CARD("credit_card"),
        INVOICE_EMAIL("invoice_email");

        private String value;

        PaymentType(String value){
            this.value = value;
        }

        public String getValue(){
            return value;
        }
    }

    /**
     * Maps each status to its lowercase wire string through getValue.
     */
    public enum StreamStatus{
        ACTIVE("active"),
        CREATED("created"),
        INACTIVE("inactive"),
        UNKNOWN_DEVICE("unknown_device"),
        UNKNOWN("unknown");

        private String value;

        StreamStatus(String value){
            this.value = value;
        }

        public String getValue(){
            return value;
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
