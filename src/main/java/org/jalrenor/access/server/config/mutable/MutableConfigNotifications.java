/*
 * Writable notifications section; the override narrows getPasswordExpiry so an update can reach
 * its setter.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigNotifications;

public interface MutableConfigNotifications extends ConfigNotifications {

    @Override
    MutableConfigNotificationsPasswordExpiry getPasswordExpiry();
}
