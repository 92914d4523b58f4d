/*
 * Wraps the topology's services for JSON and sets no inclusion rule of its own.
 */
package org.jalrenor.access.rest.topology;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * {"services":[..]}.
 */
@Value
@Builder
public class TopologyResponse {

    List<ServiceInfoResponse> services;
}
