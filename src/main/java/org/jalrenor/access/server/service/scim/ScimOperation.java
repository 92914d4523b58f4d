package org.jalrenor.access.server.service.scim;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Value;

/**
 * One operation of a SCIM PATCH (RFC 7644, section 3.5.2): op is add, replace or remove (in any
 * case), path may be left out, and value is any JSON.
 */
@Value
public class ScimOperation {
    String op;
    String path;
    JsonNode value;
}
