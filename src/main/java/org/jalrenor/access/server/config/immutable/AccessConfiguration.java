package org.jalrenor.access.server.config.immutable;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The server's configuration, from the properties under {@code access.config} (for example
 * {@code access.config.security.user-lock-policy.login-failures-limit}).
 */
@Data
@Component
@ConfigurationProperties(prefix = "access.config")
public class AccessConfiguration {

    private Security security = new Security();
    private Project project = new Project();

    @Data
    public static class Security {
        private Boolean allowAnonymousInProjects = false;
        private UserLockPolicy userLockPolicy = new UserLockPolicy();
        private PasswordExpirationPolicy passwordExpirationPolicy = new PasswordExpirationPolicy();
        private Authentication authentication = new Authentication();
    }

    /**
     * After loginFailuresLimit failed logins in a row a user is locked for lockSeconds.
     */
    @Data
    public static class UserLockPolicy {
        private Boolean enabled = true;
        private Integer loginFailuresLimit = 5;
        private Integer lockSeconds = 300;
        private Boolean clientLoginSuspensionEnabled = true;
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
    public static class Authentication {
        private String passwordEncryption = "supported";
        private Boolean disableApiKeyCreation = false;
        private Boolean disableApiKeyAuthentication = false;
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
}
