package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * Whether users are told that their password expires, and how many days before.
 */
@Value
@Builder
public class NotificationsPasswordExpirySpec {

    Boolean enabled;
    Integer daysBefore;
}
