package org.jalrenor.access.server.model;

import java.util.Map;

import lombok.Builder;

import org.jalrenor.access.server.service.token.OIDCTokenRequestEntityModel;

/**
 * Maps the ID tokens of an OIDC provider whose claims match to the token described by tokenSpec.
 * Mappings are tried by ascending priority (none: last); a null or "default" projectKey makes a
 * global mapping.
 */
@Builder(toBuilder = true)
public record IdentityMapping(String name,
                              String description,
                              Map<String, Object> claims,
                              OIDCTokenRequestEntityModel tokenSpec,
                              Integer priority,
                              String projectKey) {
}
