// Stand-in for the maker's shared library: the validator of its NotUnicode constraint.
package org.jalrenor.common.config.validation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.nio.charset.StandardCharsets;

public class NotUnicodeValidator implements ConstraintValidator<NotUnicode, String> {

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        return value == null || StandardCharsets.US_ASCII.newEncoder().canEncode(value);
    }
}
