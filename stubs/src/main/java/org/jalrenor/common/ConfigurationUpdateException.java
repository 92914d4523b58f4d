// Stand-in for the maker's shared library class of the same name (not served by any registry): called members only.
package org.jalrenor.common;

/**
 * A configuration change that could not be applied.
 */
public class ConfigurationUpdateException extends RuntimeException {

    public ConfigurationUpdateException(Throwable cause) {
        super(cause);
    }
}
