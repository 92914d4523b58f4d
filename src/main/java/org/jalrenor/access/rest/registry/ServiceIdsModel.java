/*
 * Immutable holder of a list of service ids, which snake_case naming writes in JSON as
 * service_ids.
 */
package org.jalrenor.access.rest.registry;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Value;

/**
 * The whole service-id mapping: {"service_ids":[..]}.
 */
@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ServiceIdsModel {

    List<String> serviceIds;
}
