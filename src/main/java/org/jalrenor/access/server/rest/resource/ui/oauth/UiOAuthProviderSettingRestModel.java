/*
 * Snake-case JSON form of one OAuth provider as the admin UI sends and receives it, carrying Bean
 * Validation rules that the resource applies through @Valid on create and update. Fields without
 * constraints, such as secret, basicUrl, domain and the attribute names, may be null, and the
 * primitive booleans come out false when the JSON omits them.
 */
package org.jalrenor.access.server.rest.resource.ui.oauth;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.Builder;

import org.hibernate.validator.constraints.URL;
import org.jalrenor.common.config.validation.NotUnicode;

/**
 * The name must be non-blank and match the lowercase pattern, so "my-idp2" passes while "2idp",
 * "My-Idp" and "a_b" fail. The providerType pattern is case-insensitive, so "GitHub" or "OPENID"
 * pass, and the mapper hands the value on unchanged.
 */
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record UiOAuthProviderSettingRestModel(
        @NotBlank(message = "is empty")
        @Pattern(regexp = "^[a-z][a-z0-9\\-]*$",
                message = "must start with a lowercase letter and only contain lowercase letters, digits and `-` character")
        @NotUnicode String name,
        boolean enabled,
        @NotBlank(message = "is empty")
        @Pattern(regexp = "(?i)github|google|openid|cloudfoundry")
        String providerType,
        @NotBlank(message = "is empty") String id,
        String secret,
        @NotBlank(message = "is empty")
        @URL(message = "is not a valid URL")
        String apiUrl,
        @NotBlank(message = "is empty")
        @URL(message = "is not a valid URL")
        String authUrl,
        @NotBlank(message = "is empty")
        @URL(message = "is not a valid URL")
        String tokenUrl,
        String basicUrl,
        String domain,
        String usernameAttribute,
        String emailAttribute,
        boolean pkce,
        boolean useDefaultProxy,
        boolean autoUserCreation,
        boolean allowUserToAccessProfile
) {}
