package org.jalrenor.access.server.rest.resource.oidc;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jalrenor.access.server.rest.resource.ui.oidc.IdentityMappingTokenUIValidator;

/**
 * The token spec of an identity mapping: a valid expiry and scope, and a project the caller may
 * manage.
 */
@Documented
@Constraint(validatedBy = {IdentityMappingTokenValidator.class, IdentityMappingTokenUIValidator.class})
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface IdentityMappingToken {

    String message() default "Invalid identity mapping token";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
