package org.jalrenor.access.server.rest.resource.oidc;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jalrenor.access.server.rest.resource.ui.oidc.IdentityMappingAuthUIValidator;

/**
 * An identity mapping the caller may see: a global one, or one of a project the caller
 * administers. Put on a resource method, it checks the returned mapping.
 */
@Documented
@Constraint(validatedBy = {IdentityMappingAuthValidator.class, IdentityMappingAuthUIValidator.class})
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthorizedProjectMapping {

    String message() default "Forbidden";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
