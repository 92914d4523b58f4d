package org.jalrenor.access.server.rest.resource.oauth;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.Builder;

import org.hibernate.validator.constraints.URL;
import org.jalrenor.common.config.validation.NotUnicode;

/**
 * This Model is used for representing the JSON REST model of one OAuth setting
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Builder
public record OAuthProviderSettingRestModel(@NotUnicode
                                            @NotBlank(message = "is empty")
                                            @Pattern(regexp = "^[a-z][a-z0-9\\-]*$",
                                                    message = "must start with a lowercase letter and only contain lowercase letters, digits and `-` character")
                                            String name,
                                            boolean enabled,
                                            @NotBlank(message = "is empty")
                                            @Pattern(regexp = "(?i)github|google|openid|cloudfoundry")
                                            String providerType,
                                            @NotBlank(message = "is empty")
                                            String clientId,
                                            @NotBlank(message = "is empty")
                                            String clientSecret,
                                            @NotBlank(message = "is empty")
                                            @URL(message = "is not a valid URL")
                                            String apiUrl,
                                            @NotBlank(message = "is empty")
                                            @URL(message = "is not a valid URL")
                                            String authUrl,
                                            @NotBlank(message = "is empty")
                                            @URL(message = "is not a valid URL")
                                            String tokenUrl,
                                            @NotBlank(message = "is empty")
                                            @URL(message = "is not a valid URL")
                                            String basicUrl,
                                            String domain,
                                            @NotBlank(message = "is empty")
                                            String usernameAttribute,
                                            String emailAttribute,
                                            boolean pkce,
                                            boolean useDefaultProxy,
                                            boolean autoUserCreation,
                                            boolean allowUserToAccessProfile) {

    // These constraints repeat those on the record component so that validators inspecting getters
    // apply the same rules. Keep both copies in step. For example, "okta-1" passes, while "1okta"
    // and "Okta" fail.
    @NotUnicode
    @NotBlank(message = "is empty")
    @Pattern(regexp = "^[a-z][a-z0-9\\-]*$", message = "must start with a lowercase letter and only contain lowercase letters, digits and `-` character")
    public String name() {
        return name;
    }

    /**
     * Possible values are github, google, openid and cloudfoundry (case insensitive). EXAMPLE: "github"
     */
    @NotBlank(message = "is empty")
    @Pattern(regexp = "(?i)github|google|openid|cloudfoundry")
    public String providerType() {
        // Bean Validation matches the whole value, so "github2" fails. (?i) lets "GitHub" pass,
        // and the mapper stores it unchanged in the case that was sent.
        return providerType;
    }

    /**
     * The client id as provided by OAuth provider
     */
    @NotBlank(message = "is empty")
    public String clientId() {
        return clientId;
    }

    /**
     * The secret value as provided by OAuth provider
     */
    @NotBlank(message = "is empty")
    public String clientSecret() {
        // Read responses never carry this value back. The mapper replaces any non-blank stored
        // secret with a fixed mask.
        return clientSecret;
    }

    /**
     * The URL to use when requesting claims. EXAMPLE: "https://api.github.com/user"
     */
    @NotBlank(message = "is empty")
    @URL(message = "is not a valid URL")
    public String apiUrl() {
        return apiUrl;
    }

    /**
     * The URL of the service that an end-user will be
     * redirected to, in order to grant authorization to Access. EXAMPLE: "https://github.com/login/oauth/authorize"
     */
    @NotBlank(message = "is empty")
    @URL(message = "is not a valid URL")
    public String authUrl() {
        return authUrl;
    }

    /**
     * The URL of the service that an end-user will send the
     * authorization token to. EXAMPLE: "https://github.com/login/oauth/access_token"
     */
    @NotBlank(message = "is empty")
    @URL(message = "is not a valid URL")
    public String tokenUrl() {
        return tokenUrl;
    }

    /**
     * might be used by providers like cloud-foundry
     */
    @NotBlank(message = "is empty")
    @URL(message = "is not a valid URL")
    public String basicUrl() {
        // This field is required for every provider type, not only for cloudfoundry.
        return basicUrl;
    }

    /**
     * a value to be used by providers like Google (for Hosted domain)
     */
    public String domain() {
        // This field has no constraints and may be null or empty.
        return domain;
    }

    /**
     * The attribute holding the login username
     */
    @NotBlank(message = "is empty")
    public String usernameAttribute() {
        return usernameAttribute;
    }

    /**
     * The attribute holding the login email
     */
    public String emailAttribute() {
        // This field is optional and may be null, unlike usernameAttribute.
        return emailAttribute;
    }

    // Because the flags are primitive, a field missing from the JSON is read as false.
    public boolean pkce() {
        return pkce;
    }

    public boolean useDefaultProxy() {
        return useDefaultProxy;
    }

    public boolean autoUserCreation() {
        return autoUserCreation;
    }

    public boolean allowUserToAccessProfile() {
        return allowUserToAccessProfile;
    }
}
