package org.jalrenor.access.server.service.configuration;

import lombok.Value;

/**
 * Whether clients use the second project store.
 */
@Value
public class ProjectV2ClientEnabledSpec {

    boolean enabled;
}
