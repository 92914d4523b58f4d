package org.jalrenor.access.server.rest.resource.ui.github;

// Only use to serialize the response.
public record IntegrationExistsResponse(
        boolean integration
) {}
