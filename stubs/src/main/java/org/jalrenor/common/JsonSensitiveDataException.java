// Stand-in for the maker's shared library class of the same name (not served by any registry): called members only.
package org.jalrenor.common;

/**
 * Thrown where JSON holding sensitive data cannot be read; its message must not reach a client.
 */
public class JsonSensitiveDataException extends RuntimeException {

    public JsonSensitiveDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
