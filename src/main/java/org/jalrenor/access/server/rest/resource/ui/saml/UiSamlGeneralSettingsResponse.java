/*
 * Immutable reply with the SAML enable flag and certificate presence.
 */
package org.jalrenor.access.server.rest.resource.ui.saml;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class UiSamlGeneralSettingsResponse {
    boolean enable;
    boolean certificateIsPresent;
}
