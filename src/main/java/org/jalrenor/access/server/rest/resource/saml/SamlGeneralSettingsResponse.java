/*
 * Immutable, builder-built reply with the enable flag and whether a certificate is present.
 */
package org.jalrenor.access.server.rest.resource.saml;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
public class SamlGeneralSettingsResponse {
    boolean enable;
    boolean certificateIsPresent;
}
