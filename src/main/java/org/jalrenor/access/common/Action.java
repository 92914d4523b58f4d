package org.jalrenor.access.common;

/**
 * What a legacy (v1) permission lets its users and groups do on its resource; the same actions as
 * {@link org.jalrenor.access.common.v2.Action}, of the same names.
 */
public enum Action {
    READ,
    WRITE,
    DELETE,
    MANAGE,
    EXECUTE
}
