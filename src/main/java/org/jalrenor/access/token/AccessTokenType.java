/*
 * Kinds a credential value is sorted into by its form.
 */
package org.jalrenor.access.token;

public enum AccessTokenType {
    ACCESS_TOKEN,
    REFERENCE_TOKEN,
    NOT_VALID_TOKEN
}
