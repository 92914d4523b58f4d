package org.jalrenor.access.user;

/**
 * A user's multi-factor authentication: none, enrolled but not yet verified, or in force.
 */
public enum UserMFAStatus {
    NONE,
    PENDING,
    ENABLED
}
