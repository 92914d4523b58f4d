package org.jalrenor.access.server.rest.filter;

import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

/**
 * Annotation to indicate that this resource is like a ping
 */
@Documented
@Retention(RUNTIME)
@Target(ElementType.METHOD)
public @interface TestConnection {
}
