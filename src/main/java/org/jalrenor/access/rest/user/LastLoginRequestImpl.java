/*
 * A read-only body that Jackson fills through the no-arg constructor; nothing in it can change
 * afterwards.
 */
package org.jalrenor.access.rest.user;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * On the wire: last_login_time (epoch millis), last_login_ip.
 */
@Getter
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class LastLoginRequestImpl {

    /**
     * Primitive, so an absent key leaves 0.
     */
    private long lastLoginTime;
    /**
     * Null when the key is absent.
     */
    private String lastLoginIp;
}
