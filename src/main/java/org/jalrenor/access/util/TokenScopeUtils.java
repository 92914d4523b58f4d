package org.jalrenor.access.util;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class TokenScopeUtils {

    private TokenScopeUtils() {
    }

    /**
     * Splits a space-separated scope; a blank scope gives an empty list.
     */
    public static List<String> scopeToList(String scope) {
        return StringUtils.isBlank(scope) ? List.of() : Arrays.asList(scope.trim().split("\\s+"));
    }
}
