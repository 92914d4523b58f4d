package org.jalrenor.access.server.support;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Value;

/**
 * A generated support bundle: its id and its content (the same as the files in its folder).
 */
@Value
public class SupportBundleResponseContext {

    String id;
    JsonNode content;
}
