package org.jalrenor.access.server.rest;

import jakarta.ws.rs.core.CacheControl;

public final class RestUtils {

    private RestUtils() {
    }

    /**
     * Answers that must be neither stored nor reused.
     */
    public static CacheControl getCacheControl() {
        CacheControl cacheControl = new CacheControl();
        cacheControl.setNoStore(true);
        cacheControl.setNoCache(true);
        return cacheControl;
    }
}
