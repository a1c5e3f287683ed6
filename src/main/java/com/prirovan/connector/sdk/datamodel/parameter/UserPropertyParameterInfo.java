package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * One user property to store in a property category: its name and value.
 */
public class UserPropertyParameterInfo {

    private String name;
    private String value;

    /**
     * Name and value are stored as given, null included.
     */
    public UserPropertyParameterInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
