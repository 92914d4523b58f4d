package org.jalrenor.access.server.model;

import lombok.Builder;
import lombok.Value;

/**
 * A user's API key, null when the user has none, and whether new keys may be created.
 */
@Value
@Builder
public class UserApiKeyResponseModel {
    String apiKey;
    String username;
    boolean blockCreateApiKey;
}
