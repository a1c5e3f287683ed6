package com.prirovan.connector.sdk.datamodel;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * A C1 user as the session and registration calls return it. The field names are the JSON names
 * on the wire.
 */
public class User {

    private String id;
    private String login_alias;

    public String getId() {
        return id;
    }

    public String getLogin_alias() {
        return login_alias;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
