package org.jalrenor.access.server.model;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;

/**
 * An application registered to act for users: its client id, the template it was made from, where
 * users are sent back after authorizing it (redirectUri) and the scope of the tokens it gets. The
 * secret is the client's credential; it is stored encrypted and left out of what is read back.
 */
@Value
@Builder(toBuilder = true)
public class IntegrationEntity {
    String templateId;
    String name;
    String redirectUri;
    String scope;
    String description;
    String clientId;
    @ToString.Exclude
    String secret;
    boolean internal;
    boolean custom;
}
