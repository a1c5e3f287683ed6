package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Description of this device for the tracking service, as DeviceDataUtil collects it. The
 * service id goes into the request path; every field is also sent in the body.
 */
public class DeviceParameterInfo {

    private String service_id;
    private String app_id;
    private String store_id;
    private String device_id;
    private String device_class;
    private String os_type;
    private String os_version;
    private String device_model;
    private String device_manufacturer;
    private String app_version;
    private String locale;
    private String tracking_id;
    private String user_id;

    /**
     * The thirteen arguments are all strings and are stored unchecked, so swapping two of them
     * still compiles and sends wrong values.
     */
    public DeviceParameterInfo(String serviceId, String appId, String storeId, String deviceId, String deviceClass,
                               String osType, String osVersion, String deviceModel, String deviceManufacturer,
                               String appVersion, String locale, String trackingId, String userId) {
        this.service_id = serviceId;
        this.app_id = appId;
        this.store_id = storeId;
        this.device_id = deviceId;
        this.device_class = deviceClass;
        this.os_type = osType;
        this.os_version = osVersion;
        this.device_model = deviceModel;
        this.device_manufacturer = deviceManufacturer;
        this.app_version = appVersion;
        this.locale = locale;
        this.tracking_id = trackingId;
        this.user_id = userId;
    }

    /**
     * Only the service id has a getter, because it is also needed for the path; the other fields
     * serve only the body.
     */
    public String getServiceId() {
        return service_id;
    }
}
