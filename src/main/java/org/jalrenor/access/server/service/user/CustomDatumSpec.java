/*
 * Immutable value and sensitivity and cluster-local flags of one custom-data entry, made through
 * the nested Builder.
 */
package org.jalrenor.access.server.service.user;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder(builderClassName = "Builder")
public class CustomDatumSpec {
    private final String value;
    private final boolean sensitive;
    private final boolean clusterLocal;
}
