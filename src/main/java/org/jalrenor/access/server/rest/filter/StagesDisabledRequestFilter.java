/*
 * Blocks stages endpoints when lifecycles are disabled: for each request to a resource bound by
 * the shared name-binding annotation, it reads the current access configuration and aborts with a
 * not-found error if the lifecycle flag is off.
 */
package org.jalrenor.access.server.rest.filter;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
@StagesResourceMiddleware
public class StagesDisabledRequestFilter implements ContainerRequestFilter {

    private final InternalConfigurationServicePool accessConfigServicePool;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // This method is called before each request for stages endpoints
        log.debug("Middleware executing before stages endpoint: {}", requestContext.getUriInfo().getPath());
        // The flag is looked up through the pool on every request rather than cached, so the check
        // follows whatever configuration the pool returns at that moment.
        boolean isStagesEnabled = ((AccessConfiguration) accessConfigServicePool.getInternalConfigurationService()
                .getConfiguration()).getLifecycles().getEnabled();
        if (!isStagesEnabled) {
            // 404 will be sent back if stages is disabled
            log.debug("Stages are disabled, throwing NotFoundException for request: {}", requestContext.getUriInfo().getPath());
            // Throwing here stops processing before the resource method runs.
            throw new NotFoundException();
        }
    }
}
