package org.jalrenor.access.rest.system;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

/**
 * The OAuth login settings: pairing of users, the user-info call, the token used, and the claims read.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class OauthConfig {

    boolean autoPairUsers;
    boolean skipUserInfoCall;
    boolean useAccessToken;
    boolean populateGroupsFromToken;
    ClaimMapping claimMapping;
}
