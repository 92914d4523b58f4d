package org.jalrenor.access.rest.proxy;

/**
 * What any signed-in user may know of a proxy: its key, and whether it is the platform default.
 */
public record ProxyBasicInfoRestModel(String key, boolean platformDefault) {
}
