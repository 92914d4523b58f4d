package org.jalrenor.access.server.config.immutable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.jalrenor.access.server.config.mutable.MutableAccessConfiguration;
import org.jalrenor.access.server.config.mutable.MutableConfigAuthentication;
import org.jalrenor.access.server.config.mutable.MutableConfigMultiFactorAuthentication;
import org.jalrenor.access.server.config.mutable.MutableConfigNotifications;
import org.jalrenor.access.server.config.mutable.MutableConfigNotificationsPasswordExpiry;
import org.jalrenor.access.server.config.mutable.MutableConfigSecurity;
import org.jalrenor.access.server.config.mutable.MutableConfigToken;
import org.jalrenor.access.server.config.mutable.MutableConfigTokenExpiryNotification;
import org.jalrenor.access.server.config.mutable.MutableConfigUserLockPolicy;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The server's configuration, from the properties under {@code access.config} (for example
 * {@code access.config.security.user-lock-policy.login-failures-limit}). It is the one configuration
 * object: updates change it in place.
 */
@Data
@Component
@ConfigurationProperties(prefix = "access.config")
public class AccessConfiguration implements MutableAccessConfiguration {

    private Security security = new Security();
    private Token token = new Token();
    private Notifications notifications = new Notifications();
    private Project project = new Project();
    private Permissions permissions = new Permissions();
    private Lifecycles lifecycles = new Lifecycles();

    /**
     * With disableRememberMe the login page offers no "remember me".
     */
    @Data
    public static class Security implements MutableConfigSecurity {
        private Boolean anonymousAccessEnabled = false;
        private Boolean allowAnonymousInProjects = false;
        private Boolean disableRememberMe = false;
        private PasswordExpirationPolicy passwordExpirationPolicy = new PasswordExpirationPolicy();
        private UserLockPolicy userLockPolicy = new UserLockPolicy(this::getPasswordExpirationPolicy);
        private Authentication authentication = new Authentication();
        private MultiFactorAuthentication multiFactorAuthentication = new MultiFactorAuthentication();
        private TokenExpiryNotification tokenExpiryNotification = new TokenExpiryNotification();
        private Oidc oidc = new Oidc();
    }

    /**
     * After loginFailuresLimit failed logins in a row a user is locked for lockSeconds. The UI's
     * attempts are loginFailuresLimit, its passwordExpiryDays the password expiration policy's
     * expiresIn; the login delay values are only kept.
     */
    @Data
    public static class UserLockPolicy implements MutableConfigUserLockPolicy {
        private Boolean enabled = true;
        private Integer loginFailuresLimit = 5;
        private Integer lockSeconds = 300;
        private Boolean clientLoginSuspensionEnabled = true;
        private Integer maxLoginDelayIncorrectAttempts;
        private Long maxLoginDelayMillis;
        @Getter(AccessLevel.NONE)
        @Setter(AccessLevel.NONE)
        @ToString.Exclude
        @EqualsAndHashCode.Exclude
        private final Supplier<PasswordExpirationPolicy> passwordExpirationPolicy;

        @Override
        public Integer getAttempts() {
            return loginFailuresLimit;
        }

        @Override
        public void setAttempts(Integer attempts) {
            this.loginFailuresLimit = attempts;
        }

        @Override
        public Integer getPasswordExpiryDays() {
            return passwordExpirationPolicy.get().getExpiresIn();
        }

        @Override
        public void setPasswordExpiryDays(Integer passwordExpiryDays) {
            passwordExpirationPolicy.get().setExpiresIn(passwordExpiryDays);
        }
    }

    /**
     * When enabled, a password expires expiresIn days after it was set.
     */
    @Data
    public static class PasswordExpirationPolicy {
        private Boolean enabled = false;
        private Integer expiresIn = 60;
    }

    /**
     * With disableApiKeyCreation users get no new API keys; with disableApiKeyAuthentication API
     * keys no longer authenticate.
     */
    @Data
    public static class Authentication implements MutableConfigAuthentication {
        private String passwordEncryption = "supported";
        private Boolean disableApiKeyCreation = false;
        private Boolean disableApiKeyAuthentication = false;
        private Boolean hideBasicLogin = false;
        private Boolean hideSsoProviders = false;
        private Boolean basicAuthenticationEnforceMfa = false;
        private Boolean passwordAutocompleteEnabled = true;
        private Boolean basicAuthenticationEnabled = true;
        private Scim scim = new Scim();
    }

    /**
     * With failOnUnsupportedPatchOperation a SCIM PATCH of a user with an operation no handler
     * takes is refused (otherwise the operation is passed over, unless none is taken); with
     * noContentOnGroupUpdate a SCIM PATCH of a group answers 204 without body.
     */
    @Data
    public static class Scim {
        private Boolean failOnUnsupportedPatchOperation = false;
        private Boolean noContentOnGroupUpdate = false;
    }

    /**
     * The authenticators users may enroll with ("totp").
     */
    @Data
    public static class MultiFactorAuthentication implements MutableConfigMultiFactorAuthentication {
        private List<String> authenticators = new ArrayList<>(List.of("totp"));
    }

    /**
     * When users are told that their tokens expire; the values are only kept.
     */
    @Data
    public static class TokenExpiryNotification implements MutableConfigTokenExpiryNotification {
        private Boolean enabled = false;
        private Integer noticePeriodInDays;
        private String scheduledTime;
        private String tokenExpiryNotificationFrequency;
    }

    /**
     * With allowBasicAuth, POST /v1/tokens accepts Basic authentication. defaultExpiry is the
     * lifetime in seconds of a token requested without expires_in (0: no expiry); maxExpiry is
     * only kept (0: no maximum).
     */
    @Data
    public static class Token implements MutableConfigToken {
        private Boolean allowBasicAuth = true;
        private Long defaultExpiry = 3600L;
        private Long maxExpiry = 0L;
        private Revocation revocation = new Revocation();
    }

    /**
     * A token whose lifetime is shorter than revocableExpiryThreshold (seconds) is shown as not
     * revocable: it soon expires by itself.
     */
    @Data
    public static class Revocation {
        private Long revocableExpiryThreshold = 0L;
    }

    @Data
    public static class Notifications implements MutableConfigNotifications {
        private PasswordExpiryNotification passwordExpiry = new PasswordExpiryNotification();
    }

    /**
     * Whether users are told by email that their password expires; the value is only kept.
     */
    @Data
    public static class PasswordExpiryNotification implements MutableConfigNotificationsPasswordExpiry {
        private Boolean enabled = false;
    }

    /**
     * With allowAdminAccessToPermissionsV1Api, an admin of the project "default" may use
     * /v1/permissions, not only a service admin.
     */
    @Data
    public static class Permissions {
        private Boolean allowAdminAccessToPermissionsV1Api = false;
    }

    /**
     * maxExpirySeconds caps the lifetime of the tokens that OIDC identity mappings hand out;
     * hideGlobalIdentityMappingsFromProjectAdmins hides the global mappings from callers who are
     * not admins.
     */
    @Data
    public static class Oidc {
        private Long maxExpirySeconds = 86400L;
        private Boolean hideGlobalIdentityMappingsFromProjectAdmins = false;
    }

    @Data
    public static class Project {
        private ProjectV2 v2 = new ProjectV2();
    }

    /**
     * Which project entities are read from the V2 store ("projects", "users", "groups", "roles",
     * "environments", "resources"); with v2Only, writes go to the V2 store alone.
     */
    @Data
    public static class ProjectV2 {
        private List<String> enabledEntities = new ArrayList<>();
        private Boolean v2Only = false;
        private Boolean clientShareWithAllEnabled = false;
    }

    /**
     * With enabled false, the stages and lifecycle endpoints (/v2/stages, /v2/lifecycle,
     * /ui/stages) answer 404.
     */
    @Data
    public static class Lifecycles {
        private Boolean enabled = true;
    }
}
