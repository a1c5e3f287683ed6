package com.prirovan.connector.sdk.model.entity;

/**
 * Base of the entities used by the user management calls.
 */
public abstract class ManagerEntity<T extends Enum<T>> extends Entity<T> {

    /**
     * Account state changes that updateUserAccountState can request.
     */
    public enum UserState {
        /**
         * Constants carry no wire value; only their names tell the states apart.
         */
        ACTIVATE, DEACTIVATE, LOCK, UNLOCK
    }
}
