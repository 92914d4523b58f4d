package org.jalrenor.access.server.config;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.ext.Provider;

import java.util.function.Supplier;
import java.util.stream.Stream;

import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.server.ResourceConfig;
import org.jalrenor.access.server.rest.HttpRequestContext;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Serves the REST layer under /access/api: every root resource ({@code @Path} bean), the global
 * filters, the dynamic features, and the providers (exception mappers, message body readers), as
 * the Spring beans they are; sub-resources are the beans that the locators return.
 */
@Component
@ApplicationPath("/access/api")
public class JerseyConfiguration extends ResourceConfig {

    public JerseyConfiguration(ApplicationContext context) {
        Stream.of(context.getBeansWithAnnotation(Path.class), context.getBeansWithAnnotation(Provider.class),
                        context.getBeansOfType(DynamicFeature.class), context.getBeansOfType(ContainerRequestFilter.class),
                        context.getBeansOfType(ContainerResponseFilter.class))
                .flatMap(beans -> beans.values().stream())
                .map(AopUtils::getTargetClass)
                .distinct()
                .forEach(this::register);
        register(new AbstractBinder() {
            @Override
            protected void configure() {
                bindFactory(HttpRequestContextSupplier.class).to(HttpRequestContext.class)
                        .proxy(true).proxyForSameScope(false).in(RequestScoped.class);
            }
        });
    }

    /**
     * The current request as an {@link HttpRequestContext}.
     */
    public static class HttpRequestContextSupplier implements Supplier<HttpRequestContext> {

        @Inject
        private HttpServletRequest request;

        @Override
        public HttpRequestContext get() {
            String remoteAddress = request.getRemoteAddr();
            return () -> remoteAddress;
        }
    }
}
