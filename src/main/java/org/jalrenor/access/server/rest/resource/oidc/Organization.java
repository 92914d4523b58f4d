/*
 * A class-level Bean Validation constraint that OrganizationValidator checks; because it targets
 * types only, the validator receives the whole annotated object and can compare several of its
 * fields.
 */
package org.jalrenor.access.server.rest.resource.oidc;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A GitHub provider that is not permissive names its organization (token_issuer).
 */
@Documented
@Constraint(validatedBy = OrganizationValidator.class)
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Organization {

    /**
     * Reported when the validator fails, unless overridden where the annotation is applied.
     */
    String message() default "organization is required for a GitHub provider";

    /**
     * groups and payload are the members Bean Validation requires of every constraint annotation.
     */
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
