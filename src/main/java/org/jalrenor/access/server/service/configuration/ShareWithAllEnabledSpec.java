package org.jalrenor.access.server.service.configuration;

import lombok.Value;

/**
 * Whether resources may be shared with all projects.
 */
@Value
public class ShareWithAllEnabledSpec {

    boolean enabled;
}
