package org.jalrenor.access.server.service.worker;

import lombok.Value;

/**
 * An event that a worker may hook into: its name and what it is.
 */
@Value
public class WorkerEventDefinition {

    String name;
    String description;
}
