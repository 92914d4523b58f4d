package org.jalrenor.access.server.rest.resource.servicetrust;

import lombok.Value;

/**
 * {"subject":..,"target":..}: whom the access token is for (the pairing token's user when
 * omitted) and the use case it serves.
 */
@Value
public class ExchangeRequestModel {
    String subject;
    String target;
}
