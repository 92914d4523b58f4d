package org.jalrenor.access.server.model;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.model.Realm;

/**
 * A stored group. Times are epoch millis.
 */
@Value
@Builder(toBuilder = true)
public class Group {
    String name;
    String description;
    boolean autoJoin;
    Realm realm;
    String realmAttributes;
    String externalId;
    long created;
    long modified;
    CustomData customData;
}
