package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * The most global environments, and the most environments of one project.
 */
@Value
@Builder
public class EnvironmentsConfigSpec {

    Integer globalEnvironmentsLimit;
    Integer projectEnvironmentsLimit;
}
