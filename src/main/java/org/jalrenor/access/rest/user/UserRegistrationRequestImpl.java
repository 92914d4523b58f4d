/*
 * A registration body Jackson fills after the no-arg constructor; the SSO flag needs its own
 * mapping because its accessor name does not yield is_sso.
 */
package org.jalrenor.access.rest.user;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * On the wire: registration_token, password, custom_data, is_sso.
 */
@Getter
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UserRegistrationRequestImpl {

    private String registrationToken;
    private String password;
    private Map<String, CustomDatumRequest> customData;

    /**
     * Lombok's getter is turned off so the hand-written isSSO below, with the same JSON name, is
     * the only accessor.
     */
    @Getter(lombok.AccessLevel.NONE)
    @JsonProperty("is_sso")
    private boolean isSSO;

    /**
     * Without this annotation Jackson would name the property from the method, dropping the is
     * prefix.
     */
    @JsonProperty("is_sso")
    public boolean isSSO() {
        return isSSO;
    }
}
