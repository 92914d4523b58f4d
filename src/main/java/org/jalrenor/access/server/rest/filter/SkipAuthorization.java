package org.jalrenor.access.server.rest.filter;

import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

/**
 * This annotation is used to indicate a resource should work for any user/token (i.e. self-level resources, disabled users, etc)
 */
@Documented
@Retention(RUNTIME)
@Target(ElementType.METHOD)
public @interface SkipAuthorization {
}
