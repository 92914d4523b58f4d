/*
 * Carries the worker call-depth header through a request. The request filter stores it in a
 * WorkerContext held by WorkerContextManager, and the response filter clears it again, both only
 * while the manager is enabled. @LoadWorkerContext limits this filter to annotated resources.
 */
package org.jalrenor.access.server.rest.filter;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.jalrenor.access.server.service.worker.context.WorkerContext;
import org.jalrenor.access.server.service.worker.context.WorkerContextManager;
import org.springframework.stereotype.Component;

@Provider
@Component
@LoadWorkerContext
@RequiredArgsConstructor
public class WorkerContextFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private final WorkerContextManager contextManager;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        if (contextManager.isEnabled()) {
            contextManager.setWorkerContext(
                    WorkerContext.builder()
                            .callDepthHeaderValue(requestContext.getHeaderString("X-JFrog-Worker-Call-Depth"))
                            .build());
        }
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
            throws IOException {
        if (contextManager.isEnabled()) {
            // Clearing on response pairs with the set in the request filter, so the stored context
            // lasts only for this request's processing.
            contextManager.clearWorkerContext();
        }
    }
}
