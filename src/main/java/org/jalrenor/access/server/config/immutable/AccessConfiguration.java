package org.jalrenor.access.server.config.immutable;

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

    @Data
    public static class Security {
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

    @Data
    public static class Authentication {
        private String passwordEncryption = "supported";
    }
}
