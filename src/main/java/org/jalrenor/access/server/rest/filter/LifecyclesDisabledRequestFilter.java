/*
 * Makes bound endpoints answer 404 Not Found while lifecycles are disabled in the internal
 * configuration, and lets requests through unchanged otherwise. It applies only to resources
 * annotated with @LifecyclesDisabledMiddleware.
 */
package org.jalrenor.access.server.rest.filter;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
@LifecyclesDisabledMiddleware
public class LifecyclesDisabledRequestFilter implements ContainerRequestFilter {

    private final InternalConfigurationServicePool accessConfigServicePool;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        log.debug("Middleware executing before endpoint: {}", requestContext.getUriInfo().getPath());
        // Read on every request, so toggling the setting takes effect at once without a restart.
        boolean isLifecyclesEnabled = accessConfigServicePool.getInternalConfigurationService().getConfiguration().getLifecycles().getEnabled();
        if (!isLifecyclesEnabled) {
            log.debug("Lifecycles are disabled, throwing NotFoundException for request: {}", requestContext.getUriInfo().getPath());
            // NotFoundException rather than a forbidden error, so the endpoint looks absent while
            // the feature is off.
            throw new NotFoundException();
        }
    }
}
