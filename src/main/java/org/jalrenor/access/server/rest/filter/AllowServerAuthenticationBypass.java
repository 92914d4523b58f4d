package org.jalrenor.access.server.rest.filter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an endpoint that allows server authentication bypass; access is then checked against {@link #allowedScope()}.
 *
 * @see Authorized
 * @see AllowBasicAuth
 * @see AllowBearerExpiryGrace
 * @see jakarta.annotation.security.PermitAll
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface AllowServerAuthenticationBypass {

	// Required scope string: in multi-tenant mode it is checked against the bearer token,
	// otherwise parsed as a PermissionScope.
	String allowedScope();
}
