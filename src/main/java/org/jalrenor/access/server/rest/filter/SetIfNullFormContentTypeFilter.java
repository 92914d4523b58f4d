package org.jalrenor.access.server.rest.filter;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;

import org.springframework.stereotype.Component;

/**
 * Reads a request that names no Content-Type as a form, so that the form parameters of the bound
 * methods are read from its body.
 */
@Component
@SetIfNullFormContentType
public class SetIfNullFormContentTypeFilter implements ContainerRequestFilter {

    @Override
    public void filter(ContainerRequestContext requestContext) {
        if (requestContext.getMediaType() == null) {
            requestContext.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_FORM_URLENCODED);
        }
    }
}
