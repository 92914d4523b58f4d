/*
 * Name-binding annotation: a filter or interceptor carrying it applies only to resource classes or
 * methods annotated with it.
 */
package org.jalrenor.access.server.rest.filter;

import jakarta.ws.rs.NameBinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@NameBinding
public @interface SetIfNullFormContentType {
}
