/*
 * Request body of a SCIM PatchOp, held as an immutable value: the ordered operations to apply,
 * plus the PatchOp schema URN.
 */
package org.jalrenor.access.server.service.scim.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Sets;

import java.beans.ConstructorProperties;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.scim.ScimOperation;

@Builder(toBuilder = true)
@Value
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties("operations")))
public class ScimPatchModel {
    // A linked set keeps the operations in request order, in which they are applied.
    @JsonProperty("Operations")
    @JsonDeserialize(as = LinkedHashSet.class)
    Set<ScimOperation> operations;

    // Initialised final fields are skipped by the generated constructor, so it takes only
    // operations, which matches the single ConstructorProperties name.
    Set<String> schemas = Sets.newHashSet("urn:ietf:params:scim:api:messages:2.0:PatchOp");
}
