/*
 * Account states of a user; getName gives each in lower case, like "locked".
 */
package org.jalrenor.access.model;

public enum UserStatus {
    ENABLED,
    DISABLED,
    LOCKED;

    public String getName() {
        return name().toLowerCase();
    }
}
