/*
 * Immutable, builder-built request body holding one flag, mapped into a SamlGeneralSetting.
 */
package org.jalrenor.access.server.rest.resource.saml;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
public class SamlGeneralSettingsRequest {
    boolean enable;
}
