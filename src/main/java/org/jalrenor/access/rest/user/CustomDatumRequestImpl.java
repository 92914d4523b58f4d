/*
 * The concrete form Jackson builds for each CustomDatumRequest, filling the private fields after
 * the no-arg constructor; the three-argument constructor serves code that builds entries directly.
 */
package org.jalrenor.access.rest.user;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * On the wire: value, sensitive, cluster_local. The flags default to false when absent.
 */
@Getter
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CustomDatumRequestImpl implements CustomDatumRequest {

    /**
     * Null is left out when written, by the class's NON_NULL rule.
     */
    private String value;
    private boolean sensitive;
    private boolean clusterLocal;

    /**
     * Sets all three fields as given, with no check on value.
     */
    public CustomDatumRequestImpl(String value, boolean sensitive, boolean clusterLocal) {
        this.value = value;
        this.sensitive = sensitive;
        this.clusterLocal = clusterLocal;
    }
}
