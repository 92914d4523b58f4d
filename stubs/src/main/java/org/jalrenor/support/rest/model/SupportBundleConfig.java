// Stand-in for the maker's shared library class of the same name (not served by any registry): the request for a support bundle.
package org.jalrenor.support.rest.model;

/**
 * A support bundle request: the bundle's id (the caller's, or one given on the way).
 */
public class SupportBundleConfig {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
