package org.jalrenor.access.server.rest.filter;

import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

/**
 * This annotation is used to indicate a resource  should work only in the system level even on SaaS
 * so we will not have a validation to check tenant when spring hits it (i.e. filter logical endpoints)
 */
@Documented
@Retention(RUNTIME)
@Target(ElementType.METHOD)
@Findable
public @interface NonTenantContext {
}
