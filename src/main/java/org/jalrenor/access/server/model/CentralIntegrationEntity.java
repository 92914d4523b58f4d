package org.jalrenor.access.server.model;

import lombok.Builder;
import lombok.Value;

/**
 * A request to bind this server to a central integration: the template (type) and the caller's
 * state, which goes back to the integration with the redirect.
 */
@Value
@Builder
public class CentralIntegrationEntity {
    String type;
    String state;
}
