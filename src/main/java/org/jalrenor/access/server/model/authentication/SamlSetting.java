package org.jalrenor.access.server.model.authentication;

import java.util.List;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;

/**
 * A SAML identity provider: where its users log in and out, the certificate that its responses are
 * signed with, and how a logged-in user is read and created. serviceProviderName is this server's
 * entity id at the provider, the audience that its assertions name.
 */
@Builder(toBuilder = true)
public record SamlSetting(String name,
                          boolean enableIntegration,
                          boolean verifyAudienceRestriction,
                          String loginUrl,
                          String logoutUrl,
                          String certificate,
                          String serviceProviderName,
                          boolean autoUserCreation,
                          boolean allowUserToAccessProfile,
                          boolean useEncryptedAssertion,
                          boolean autoRedirect,
                          boolean syncGroups,
                          String groupAttribute,
                          String emailAttribute,
                          String nameIdAttribute,
                          List<String> ldapGroupSettings) {

    /**
     * The same setting with its text values trimmed (null stays null).
     */
    public SamlSetting trimStringValues() {
        return toBuilder()
                .name(StringUtils.trim(name))
                .loginUrl(StringUtils.trim(loginUrl))
                .logoutUrl(StringUtils.trim(logoutUrl))
                .certificate(StringUtils.trim(certificate))
                .serviceProviderName(StringUtils.trim(serviceProviderName))
                .groupAttribute(StringUtils.trim(groupAttribute))
                .emailAttribute(StringUtils.trim(emailAttribute))
                .nameIdAttribute(StringUtils.trim(nameIdAttribute))
                .ldapGroupSettings(ldapGroupSettings == null ? null : ldapGroupSettings.stream().map(StringUtils::trim).toList())
                .build();
    }
}
