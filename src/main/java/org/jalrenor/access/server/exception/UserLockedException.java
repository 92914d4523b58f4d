/*
 * Unchecked, message only; unlike UserTempLockedException, it has no username or retry time.
 */
package org.jalrenor.access.server.exception;

public class UserLockedException extends RuntimeException {

    public UserLockedException(String message) {
        super(message);
    }
}
