package org.jalrenor.access.server.rest.filter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an endpoint or entire class to require authorization.
 *
 * @see AuthorizationType
 * @see jakarta.annotation.security.PermitAll
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Authorized {

    /**
     * The authorization type.
     */
    AuthorizationType value() default AuthorizationType.SERVICE;

    /**
     * User custom data validators, used for the impersonation authorization types.
     */
    UserProperty[] customData() default {};

    /**
     * Set the name of the query param to use to identify the project.
     */
    String projectKeyQueryParam() default "";

    /**
     * Set the name of the path param to use to identify the project.
     */
    String projectKeyPathParam() default "";

    /**
     * If true, and a project key is resolved for a project admin authorization type,
     * the logged in user must be able to manage resources of that project.
     */
    boolean manageProjectResources() default false;

    /**
     * If true, and a project key is resolved for a project admin authorization type,
     * the logged in user must be able to manage members of that project.
     */
    boolean manageProjectMembers() default false;

    /**
     * If true, and the resolved project key is the 'default' project,
     * the requests will be allowed if the user is an admin in any project.
     */
    boolean allowDefaultForProjectAdmin() default false;

    /**
     * Scopes which can allow fallback access.
     * The scope can contain ${projectKey} as a templated parameter. It will be substituted with the resolved project key.
     */
    String[] allowedScope() default {};
}
