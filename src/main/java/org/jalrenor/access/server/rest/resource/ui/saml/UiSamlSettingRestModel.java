package org.jalrenor.access.server.rest.resource.ui.saml;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.Builder;

import org.hibernate.validator.constraints.URL;
import org.jalrenor.common.config.validation.NotUnicode;

/**
 * UI REST model of a single SAML setting.
 */
@Builder
public record UiSamlSettingRestModel(@NotUnicode
                                     @NotBlank(message = "is empty")
                                     @Pattern(regexp = "^[a-z][a-z0-9\\-]*$", message = "must start with a lowercase letter and only contain lowercase letters, digits and `-` character")
                                     String name,
                                     boolean enableIntegration,
                                     boolean verifyAudienceRestriction,
                                     @NotBlank(message = "is empty")
                                     @URL(message = "is not a valid URL")
                                     String loginUrl,
                                     @NotBlank(message = "is empty")
                                     @SamlLogoutUrl(message = "is not a valid URL")
                                     String logoutUrl,
                                     @NotBlank(message = "is empty")
                                     String certificate,
                                     @NotBlank(message = "is empty")
                                     String serviceProviderName,
                                     boolean autoUserCreation,
                                     boolean allowUserToAccessProfile,
                                     boolean useEncryptedAssertion,
                                     boolean autoRedirect,
                                     boolean syncGroups,
                                     String groupAttribute,
                                     String emailAttribute,
                                     String nameIdAttribute) {
}
