/*
 * Registers one shared ReAuthenticateFilter at priority 2100 for each resource method annotated
 * with @ReAuthenticate, so those requests must carry valid re-authentication credentials.
 */
package org.jalrenor.access.server.rest.filter;

import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;

import org.glassfish.jersey.server.model.AnnotatedMethod;
import org.jalrenor.access.server.service.auth.UserAuthenticationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReAuthenticateDynamicFeature implements DynamicFeature {

    static final int PRIORITY = 2100;
    private final ReAuthenticateFilter reAuthenticateFilter;

    @Autowired
    public ReAuthenticateDynamicFeature(UserAuthenticationService userAuthenticationService) {
        // A single instance serves all methods, so the filter must keep no per-request state.
        reAuthenticateFilter = new ReAuthenticateFilter(userAuthenticationService);
    }

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        AnnotatedMethod am = new AnnotatedMethod(resourceInfo.getResourceMethod());
        // Only the method annotation is checked; @ReAuthenticate on a class alone registers
        // nothing.
        if (am.isAnnotationPresent(ReAuthenticate.class)) {
            context.register(reAuthenticateFilter, PRIORITY);
        }
    }
}
