/*
 * Bean Validation constraint that SamlLogoutUrlValidator checks on fields, parameters and record
 * components; message, groups and payload are the members Jakarta Validation requires of every
 * constraint.
 */
package org.jalrenor.access.server.rest.resource.ui.saml;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.ElementType.RECORD_COMPONENT;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

/**
 * A SAML logout URL: absolute, or relative to the server's base URL ({baseurl}...).
 */
@Documented
@Constraint(validatedBy = SamlLogoutUrlValidator.class)
@Target({FIELD, PARAMETER, RECORD_COMPONENT})
@Retention(RUNTIME)
public @interface SamlLogoutUrl {

    // Error text used when the validator rejects the value.
    String message() default "is not a valid URL";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
