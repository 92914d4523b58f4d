/*
 * Immutable single-flag request value; Lombok generates its constructor, getter and builder.
 */
package org.jalrenor.access.server.rest.resource.ui.saml;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class SamlGeneralSettingsRequest {
    boolean enable;
}
