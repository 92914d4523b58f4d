/*
 * Attaches an AuthorizationFilter to each resource method covered by an Authorized annotation, so
 * its rules are checked per request after authentication. A method-level annotation wins over one
 * on the resource class, and the two are never merged. Each matched method gets its own filter
 * built from the chosen annotation plus the shared AuthorizationService and
 * ProjectAdminAuthenticator.
 */
package org.jalrenor.access.server.rest.filter;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Priority;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;

import lombok.extern.slf4j.Slf4j;

import org.glassfish.jersey.model.AnnotatedMethod;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Priority(AuthurizationDynamicFeature.PRIORITY)
public class AuthurizationDynamicFeature implements DynamicFeature {

    /**
     * Sits between authentication (1000) and the scope filters (5100, 6100) in ascending priority
     * order.
     */
    static final int PRIORITY = 3100; // after authentication filter

    private final AuthorizationService authorizationService;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;

    public AuthurizationDynamicFeature(AuthorizationService authorizationService, ProjectAdminAuthenticator projectAdminAuthenticator) {
        this.authorizationService = authorizationService;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
    }

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        AnnotatedMethod am = new AnnotatedMethod(resourceInfo.getResourceMethod());
        if (am.isAnnotationPresent(Authorized.class)) {
            Authorized authorized = am.getAnnotation(Authorized.class);
            log.debug("Validating authorization {} for request {}", authorized.value(), resourceInfo.getResourceMethod());
            context.register(createFilter(authorized), PRIORITY);
        } else if (resourceInfo.getResourceClass().isAnnotationPresent(Authorized.class)) {
            Authorized authorized = resourceInfo.getResourceClass().getAnnotation(Authorized.class);
            log.debug("Validating authorization {} for request {}", authorized.value(), resourceInfo.getResourceMethod());
            context.register(createFilter(authorized), PRIORITY);
        }
    }

    @Nonnull
    private AuthorizationFilter createFilter(Authorized authorized) {
        // A new filter per method keeps each one bound to its own annotation values.
        return new AuthorizationFilter(authorizationService, projectAdminAuthenticator, authorized);
    }
}
