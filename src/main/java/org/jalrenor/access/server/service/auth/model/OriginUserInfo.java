package org.jalrenor.access.server.service.auth.model;

import lombok.Value;

/**
 * The user (X-Origin-Username) and address on whose behalf a service calls.
 */
@Value
public class OriginUserInfo {
    String originUsername;
    String originUserIpAddress;
}
