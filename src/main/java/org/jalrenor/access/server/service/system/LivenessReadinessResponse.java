package org.jalrenor.access.server.service.system;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Builder;
import lombok.Value;

/**
 * The answer of the readiness and liveness checks: a code ("OK" or "UNAVAILABLE") and, on failure,
 * a message.
 */
@Value
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LivenessReadinessResponse {

    String code;
    String message;
}
