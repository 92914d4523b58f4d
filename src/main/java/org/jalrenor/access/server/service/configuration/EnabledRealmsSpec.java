package org.jalrenor.access.server.service.configuration;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * The names of the enabled login realms.
 */
@Value
@Builder
public class EnabledRealmsSpec {

    List<String> enabledRealms;
}
