/*
 * Immutable holder for the single enable flag sent when changing general SAML settings.
 */
package org.jalrenor.access.server.rest.resource.ui.saml;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class UiSamlGeneralSettingsRequest {
    boolean enable;
}
