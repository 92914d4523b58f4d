package org.jalrenor.access.server.rest.filter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jalrenor.access.server.config.AccessConfigurationKey;

/**
 * Then method (or its class) annotated with this annotation will use the default scope to let Project Admin members use it.
 * When a config key is provided, users that are Project Admin (according to the requested scope) but not Global admin won't be allowed to use the method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface AllowDefaultForProjectAdmin {

    /**
     * Default false.
     */
    boolean enabled() default false;

    /**
     * Deny access for project level admins if set.
     */
    AccessConfigurationKey denyConfigKey() default AccessConfigurationKey.NONE;
}
