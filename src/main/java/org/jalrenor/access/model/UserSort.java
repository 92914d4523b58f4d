package org.jalrenor.access.model;

/**
 * The order of a page of users; the cursor of a page is the value of this column in its last user.
 */
public enum UserSort {
    USERNAME,
    LAST_LOGIN_MILLIS
}
