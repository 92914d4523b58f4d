// Stand-in for the maker's shared library enum of the same name (not served by any registry): the value and member the code calls.
package org.jalrenor.security.crypto;

import java.util.regex.Pattern;

/**
 * Encodings of secrets, each told apart by its form.
 */
public enum EncodingType {
    /**
     * API keys: "AKC" followed by at least 40 letters and digits.
     */
    ARTIFACTORY_API_KEY(Pattern.compile("AKC[A-Za-z0-9]{40,}"));

    private final Pattern pattern;

    EncodingType(Pattern pattern) {
        this.pattern = pattern;
    }

    public boolean isEncodedByMe(String value) {
        return value != null && pattern.matcher(value).matches();
    }
}
