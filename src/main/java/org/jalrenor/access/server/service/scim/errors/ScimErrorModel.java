package org.jalrenor.access.server.service.scim.errors;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * The body of a SCIM error answer (RFC 7644, section 3.12).
 */
@Value
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScimErrorModel {
    @Builder.Default
    List<String> schemas = List.of("urn:ietf:params:scim:api:messages:2.0:Error");
    int status;
    String detail;
}
