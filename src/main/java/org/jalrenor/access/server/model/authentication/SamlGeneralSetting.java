package org.jalrenor.access.server.model.authentication;

import lombok.Builder;
import lombok.Value;

/**
 * Whether SAML login is on at all, and whether the server's certificate for encrypted assertions
 * has been made.
 */
@Value
@Builder(toBuilder = true)
public class SamlGeneralSetting {
    boolean enable;
    boolean certificateIsPresent;
}
