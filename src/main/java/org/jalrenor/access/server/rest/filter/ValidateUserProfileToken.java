package org.jalrenor.access.server.rest.filter;

import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

/**
 * This annotation is used to do a validation of credentials special to
 * edit user profile
 */
@Documented
@Retention(RUNTIME)
@Target(ElementType.METHOD)
public @interface ValidateUserProfileToken {
}
