package org.jalrenor.access.server.rest.filter;

import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

/**
 * Meta-annotation used along other annotations, for example {@link NonTenantContext}
 */
@Target(ElementType.ANNOTATION_TYPE)
@Retention(RUNTIME)
public @interface Findable {

}
