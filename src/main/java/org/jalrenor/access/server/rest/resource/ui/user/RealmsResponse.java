/*
 * Wraps a set of realm names as a mutable response object, so each name appears at most once.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@AllArgsConstructor
@Builder(toBuilder = true)
public class RealmsResponse {
    Set<String> realms;
}
