package org.jalrenor.access.server.service.jfevent;

import java.util.Set;

import org.jalrenor.jfevent.event.DomainId;
import org.jalrenor.jfevent.event.EventType;

/**
 * The event domain of this server and its event types, as domains.json lists them.
 */
public final class DomainAndEventTypes {

    public static final DomainId USER_DOMAIN = new DomainId("user");
    public static final Set<EventType> EVENT_TYPES = Set.of(new EventType("created"), new EventType("updated"),
            new EventType("deleted"));

    private DomainAndEventTypes() {
    }
}
