/*
 * Name-binding annotation: request filters carrying it, such as LifecyclesDisabledRequestFilter,
 * run only for resource classes or methods annotated with it.
 */
package org.jalrenor.access.server.rest.filter;

import jakarta.ws.rs.NameBinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface LifecyclesDisabledMiddleware {
}
