/*
 * Holds the licence Type enum; the private constructor prevents instances.
 */
package org.jalrenor.access.server.service.license;

public final class Product {

    private Product() {
    }

    /**
     * Licence types, lowest first.
     */
    public enum Type {
        COMMERCIAL,
        ENTERPRISE
    }
}
