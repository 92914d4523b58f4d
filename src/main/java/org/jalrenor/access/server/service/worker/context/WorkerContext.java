package org.jalrenor.access.server.service.worker.context;

import lombok.Builder;
import lombok.Value;

/**
 * What a request made by a worker tells of it: the call depth header (X-JFrog-Worker-Call-Depth),
 * the number of worker calls that led to this request.
 */
@Value
@Builder
public class WorkerContext {
    String callDepthHeaderValue;
}
