/*
 * Writable token section; expiry values are seconds, and a default expiry of 0 means no expiry.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigToken;

public interface MutableConfigToken extends ConfigToken {

    void setAllowBasicAuth(Boolean allowBasicAuth);

    void setDefaultExpiry(Long defaultExpiry);

    void setMaxExpiry(Long maxExpiry);
}
