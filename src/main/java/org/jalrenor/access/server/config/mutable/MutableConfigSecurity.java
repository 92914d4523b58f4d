/*
 * Writable security section: only anonymous access is set directly, while the overrides narrow
 * each nested getter to its writable view so an update changes those nested objects in place.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigSecurity;

public interface MutableConfigSecurity extends ConfigSecurity {

    void setAnonymousAccessEnabled(Boolean anonymousAccessEnabled);

    @Override
    MutableConfigAuthentication getAuthentication();

    @Override
    MutableConfigMultiFactorAuthentication getMultiFactorAuthentication();

    @Override
    MutableConfigTokenExpiryNotification getTokenExpiryNotification();

    @Override
    MutableConfigUserLockPolicy getUserLockPolicy();
}
