package com.prirovan.connector.sdk.datamodel.parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Several user properties stored in one call, sent as {"properties": [...]}.
 */
public class MultipleUserPropertiesParameterInfo {

    private List<UserPropertyParameterInfo> properties;

    public MultipleUserPropertiesParameterInfo(UserPropertyParameterInfo... properties) {
        // The varargs array is copied into a new list, so later changes to a passed array do not
        // reach this body.
        this.properties = new ArrayList<>(Arrays.asList(properties));
    }
}
