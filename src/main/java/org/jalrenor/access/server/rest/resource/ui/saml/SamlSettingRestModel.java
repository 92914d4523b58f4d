/*
 * Immutable record carrying SAML integration settings for the REST UI, with a Lombok builder used
 * by the mapper; only autoUserCreation is boxed, so it alone may be null.
 */
package org.jalrenor.access.server.rest.resource.ui.saml;

import lombok.Builder;

@Builder
public record SamlSettingRestModel(
        boolean enableIntegration,
        boolean verifyAudienceRestriction,
        String loginUrl,
        String logoutUrl,
        String certificate,
        String serviceProviderName,
        Boolean autoUserCreation,
        boolean allowUserToAccessProfile,
        boolean useEncryptedAssertion,
        boolean autoRedirect,
        boolean syncGroups,
        String groupAttribute,
        String emailAttribute
) {
}
