package org.jalrenor.access.server.rest.resource.saml;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.util.List;

import lombok.Builder;

import org.hibernate.validator.constraints.URL;
import org.jalrenor.access.server.rest.resource.ui.saml.SamlLogoutUrl;
import org.jalrenor.common.config.validation.NotUnicode;

/**
 * REST representation of a SAML setting
 */
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record SamlSettingRestModel(@NotUnicode
                                   @NotBlank(message = "is empty")
                                   @Pattern(regexp = "^[a-z][a-z0-9\\-]*$", message = "must start with a lowercase letter and only contain lowercase letters, digits and `-` character")
                                   String name,
                                   boolean enableIntegration,
                                   boolean verifyAudienceRestriction,
                                   @NotBlank(message = "is empty") @URL(message = "is not a valid URL") String loginUrl,
                                   @NotBlank(message = "is empty") @SamlLogoutUrl(message = "is not a valid URL") String logoutUrl,
                                   @NotBlank(message = "is empty") String certificate,
                                   @NotBlank(message = "is empty") String serviceProviderName,
                                   boolean autoUserCreation,
                                   boolean allowUserToAccessProfile,
                                   boolean useEncryptedAssertion,
                                   boolean autoRedirect,
                                   boolean syncGroups,
                                   String groupAttribute,
                                   String emailAttribute,
                                   String nameIdAttribute,
                                   List<String> ldapGroupSettings
) {
}
