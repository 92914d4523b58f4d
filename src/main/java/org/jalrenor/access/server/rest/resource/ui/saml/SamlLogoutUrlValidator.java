/*
 * Bean Validation logic for the SamlLogoutUrl constraint that rejects null, accepts a value
 * starting with the {baseurl} placeholder, and otherwise requires the text to parse as a
 * java.net.URL.
 */
package org.jalrenor.access.server.rest.resource.ui.saml;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.net.MalformedURLException;
import java.net.URL;

public class SamlLogoutUrlValidator implements ConstraintValidator<SamlLogoutUrl, String> {

    @Override
    public boolean isValid(String url, ConstraintValidatorContext context) {
        if (url == null) {
            return false;
        }
        // URLs relative to the server base URL are accepted as-is
        if (url.trim().toLowerCase().startsWith("{baseurl}")) {
            return true;
        }
        try {
            // This checks only syntax and a known protocol, so a bare path such as "/logout" has
            // no protocol and is rejected.
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
