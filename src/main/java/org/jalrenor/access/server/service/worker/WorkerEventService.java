package org.jalrenor.access.server.service.worker;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The events of this server that workers may hook into: those of the requests that load a worker
 * context (token creation and revocation, user creation).
 */
@Service
public class WorkerEventService {

    private static final List<WorkerEventDefinition> EVENTS = List.of(
            new WorkerEventDefinition("BEFORE_CREATE_TOKEN", "Runs before a token is created; it may stop the creation"),
            new WorkerEventDefinition("BEFORE_REVOKE_TOKEN", "Runs before a token is revoked; it may stop the revocation"),
            new WorkerEventDefinition("BEFORE_CREATE_USER", "Runs before a user is created or invited; it may stop the creation"));

    public List<WorkerEventDefinition> getEvents() {
        return EVENTS;
    }
}
