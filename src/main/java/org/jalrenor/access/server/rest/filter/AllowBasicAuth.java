package org.jalrenor.access.server.rest.filter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jalrenor.access.server.config.AccessConfigurationKey;

/**
 * A resource method annotation used to indicate that the {@link AuthenticationFilter} supports HTTP Basic
 * authentication for the resource method.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AllowBasicAuth {

    /**
     * List of configuration keys for configurations that are required to be enabled for basic auth to be allowed.
     */
    AccessConfigurationKey[] configurationKeys() default {};
}
