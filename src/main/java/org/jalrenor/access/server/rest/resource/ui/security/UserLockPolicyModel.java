/*
 * Immutable UI model of user lock and password expiry settings, serialized by Jackson with
 * snake_case property names and built through the Lombok builder or the annotated constructor.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.beans.ConstructorProperties;

import lombok.Builder;
import lombok.Value;

/**
 * UI model of the user lock policy.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UserLockPolicyModel {
    Integer attempts;
    Integer passwordExpiryDays;
    Boolean notifyPasswordExpiryByEmail;
    Integer maxLoginDelayIncorrectAttempts;
    Long maxLoginDelayMillis;

    @ConstructorProperties({"attempts", "passwordExpiryDays", "notifyPasswordExpiryByEmail",
            "maxLoginDelayIncorrectAttempts", "maxLoginDelayMillis"
    })
    UserLockPolicyModel(final Integer attempts, final Integer passwordExpiryDays,
                        final Boolean notifyPasswordExpiryByEmail,
                        final Integer maxLoginDelayIncorrectAttempts,
                        final Long maxLoginDelayMillis) {
        this.attempts = attempts;
        this.passwordExpiryDays = passwordExpiryDays;
        this.notifyPasswordExpiryByEmail = notifyPasswordExpiryByEmail;
        this.maxLoginDelayIncorrectAttempts = maxLoginDelayIncorrectAttempts;
        this.maxLoginDelayMillis = maxLoginDelayMillis;
    }
}
