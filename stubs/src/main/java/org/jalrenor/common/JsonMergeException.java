// Stand-in for the maker's shared library class of the same name (not served by any registry): called members only.
package org.jalrenor.common;

/**
 * Thrown when a JSON merge patch cannot be applied; its message tells the client why.
 */
public class JsonMergeException extends RuntimeException {

    public JsonMergeException(String message, Throwable cause) {
        super(message, cause);
    }
}
