package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * One opt-in of a user to set: its key and whether it is granted.
 */
public class ModifyUserOptinParameterInfo {

    private String key;
    /**
     * This is a primitive, so it always has a value; false means the opt-in is not granted.
     */
    private boolean value;

    public ModifyUserOptinParameterInfo(String key, boolean value) {
        this.key = key;
        this.value = value;
    }
}
