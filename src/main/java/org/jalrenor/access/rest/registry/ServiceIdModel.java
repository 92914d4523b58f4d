package org.jalrenor.access.rest.registry;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Value;

/**
 * One service id to add to the mapping: {"service_id":..}.
 */
@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ServiceIdModel {

    String serviceId;
}
