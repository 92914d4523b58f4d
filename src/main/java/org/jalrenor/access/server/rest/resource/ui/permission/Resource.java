package org.jalrenor.access.server.rest.resource.ui.permission;

import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A permission's part on one resource type, as the UI sends it: who may do what, and its targets
 * by name.
 */
@Value
@Builder
@Jacksonized
public class Resource {
    Actions actions;
    Map<String, Patterns> targets;
}
