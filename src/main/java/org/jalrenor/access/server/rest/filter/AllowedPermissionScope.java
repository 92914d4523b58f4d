package org.jalrenor.access.server.rest.filter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A resource method annotation used to indicate that on Access Tokens, there is a required list of scopes' permission
 * in order to use the resource.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface AllowedPermissionScope {

    // The scope string is parsed once per resource method when the filter is registered, not on
    // each request.
    String value();

    /**
     * When this flag is true, and the required scope has been validated, then the currently logged in access token
     * principal is elevated to admin.
     */
    boolean elevate() default false;
}
