/*
 * Lets an update switch password expiry emails on or off; the default is false.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigNotificationsPasswordExpiry;

public interface MutableConfigNotificationsPasswordExpiry extends ConfigNotificationsPasswordExpiry {

    void setEnabled(Boolean enabled);
}
