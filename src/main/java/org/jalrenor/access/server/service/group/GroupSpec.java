/*
 * Holds the immutable values a group is built from; toBuilder lets a caller copy a spec and change
 * only some fields.
 */
package org.jalrenor.access.server.service.group;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

import org.jalrenor.access.model.Realm;

/**
 * What a group is created or replaced from.
 */
@Getter
@Builder(builderClassName = "Builder", toBuilder = true)
public class GroupSpec {
    private final String name;
    private final String description;
    private final boolean autoJoin;
    private final String externalId;
    /**
     * When null, a created group gets the internal realm and a replaced group keeps its own.
     */
    private final Realm realm;
    private final String realmAttributes;
    private final Map<String, String> customData;
}
