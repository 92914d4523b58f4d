package org.jalrenor.access.server.model;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.model.Realm;

/**
 * A stored group. Times are epoch millis. The id is given when the group is first stored.
 */
@Value
@Builder(toBuilder = true)
public class Group {
    long id;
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
