package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a login through an OAuth provider ("google" or "apple"). For Apple the user id takes
 * the place of the signature, and the names are sent along.
 */
public class OAuthLoginParameterInfo {

    private String provider;
    private String signature;
    private String token;
    private String tracking_id;
    private String origin;
    private String ip;
    private String first_name;
    private String last_name;

    public OAuthLoginParameterInfo(String provider, String signature, String token, String trackingId, String origin, String ip) {
        // This form leaves first_name and last_name null. Only the eight-argument form carries
        // names.
        this(provider, signature, token, trackingId, origin, ip, null, null);
    }

    /**
     * Nothing here checks the provider against the fields, so an Apple login must be passed the
     * user id as the signature.
     */
    public OAuthLoginParameterInfo(String provider, String signature, String token, String trackingId, String origin, String ip, String firstName, String lastName) {
        this.provider = provider;
        this.signature = signature;
        this.token = token;
        this.tracking_id = trackingId;
        this.origin = origin;
        this.ip = ip;
        this.first_name = firstName;
        this.last_name = lastName;
    }
}
