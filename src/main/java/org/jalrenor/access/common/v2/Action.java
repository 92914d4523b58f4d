package org.jalrenor.access.common.v2;

/**
 * What a permission lets its users and groups do on a resource.
 */
public enum Action {
    READ,
    WRITE,
    DELETE,
    MANAGE,
    EXECUTE
}
