/*
 * Immutable OAuth login settings built with Lombok's builder; the nested claim mapping may be left
 * null.
 */
package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * The OAuth login settings.
 */
@Value
@Builder
public class OauthConfigurationSpec {

    boolean autoPairUsers;
    boolean skipUserInfoCall;
    boolean useAccessToken;
    boolean populateGroupsFromToken;
    ClaimMappingSpec claimMapping;
}
