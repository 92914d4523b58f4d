/*
 * Immutable value with one nullable Boolean admin flag, created through the Lombok-generated
 * builder.
 */
package org.jalrenor.access.server.rest.resource.project;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ProjectAdminResponse {

    Boolean admin;
}
