package org.jalrenor.access.server.service.configuration;

import lombok.Value;

/**
 * Whether anonymous access is on.
 */
@Value
public class AnonymousAccessSpec {

    boolean enabled;
}
