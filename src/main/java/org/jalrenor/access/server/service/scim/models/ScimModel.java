package org.jalrenor.access.server.service.scim.models;

/**
 * A SCIM resource or list answer, written through {@code ScimUtils.filterExcludedAttributes}.
 */
public interface ScimModel {
}
