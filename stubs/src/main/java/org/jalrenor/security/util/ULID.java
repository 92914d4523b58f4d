// Stand-in for the maker's shared library class of the same name (not served by any registry): the member the code calls, handed on to the ulidj package.
package org.jalrenor.security.util;

public final class ULID {

    private ULID() {
    }

    /**
     * A new ULID: 26 characters, ordered by creation time.
     */
    public static String random() {
        return io.azam.ulidj.ULID.random();
    }
}
