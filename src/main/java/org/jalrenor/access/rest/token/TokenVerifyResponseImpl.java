package org.jalrenor.access.rest.token;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * The result of checking a token: the verified token (null when there is none), whether the check
 * passed, and the reason when it failed.
 */
@Value
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TokenVerifyResponseImpl {

    String token;
    boolean successful;
    String reason;
}
