/*
 * Immutable two-flag response value, created through its Lombok builder.
 */
package org.jalrenor.access.server.rest.resource.ui.saml;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class SamlGeneralSettingsResponse {
    boolean enable;
    /**
     * Lombok exposes this flag through the accessor isCertificateIsPresent().
     */
    boolean certificateIsPresent;
}
