/*
 * Empty Spring bean implementing UiRestMapper, so the inherited default trim is available.
 */
package org.jalrenor.access.server.rest.resource.ui;

import org.springframework.stereotype.Component;

@Component
public class UiRestMapperImpl implements UiRestMapper {
}
