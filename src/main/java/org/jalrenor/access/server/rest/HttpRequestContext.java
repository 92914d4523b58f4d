package org.jalrenor.access.server.rest;

/**
 * What the resources and filters read of the current HTTP request; bound per request.
 */
public interface HttpRequestContext {

    String getRemoteAddress();
}
