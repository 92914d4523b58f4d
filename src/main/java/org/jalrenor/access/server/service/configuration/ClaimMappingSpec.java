package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * The claims that carry a user's email, name and groups.
 */
@Value
@Builder
public class ClaimMappingSpec {

    String email;
    String username;
    String groups;
}
