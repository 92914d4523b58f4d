/*
 * Routes every request under /v1/oauth to one of two injected sub-resource beans. The locator
 * methods carry @Path but no HTTP method annotation, so JAX-RS hands the rest of the path to the
 * object they return.
 */
package org.jalrenor.access.server.rest.resource.oauth;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Component;

@Component
@Path("/v1/oauth")
public class OAuthResource {

    private final OAuthTokenSubResource tokenSubResource;
    private final OAuthProvidersSubResource providersSubResource;

    public OAuthResource(OAuthTokenSubResource tokenSubResource,
                         OAuthProvidersSubResource providersSubResource) {
        this.tokenSubResource = tokenSubResource;
        this.providersSubResource = providersSubResource;
    }

    /**
     * Requests under token continue in the token sub-resource, which serves them through its own
     * method annotations.
     */
    @Path("token")
    public OAuthTokenSubResource token() {
        return tokenSubResource;
    }

    @Path("providers")
    public OAuthProvidersSubResource providersSubResource() {
        return providersSubResource;
    }
}
