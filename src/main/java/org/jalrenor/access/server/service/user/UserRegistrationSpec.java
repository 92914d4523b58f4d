package org.jalrenor.access.server.service.user;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * Completes an invited user's registration: the invitation's token and the chosen password.
 */
@Getter
@Builder(builderClassName = "Builder")
public class UserRegistrationSpec {
    private final String registrationToken;
    private final String password;
    private final Map<String, CustomDatumSpec> customData;
    private final boolean isSSO;
}
