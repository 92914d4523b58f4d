package org.jalrenor.access.server.service.worker.context;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.service.worker.WorkerStopException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Keeps the worker context of the current request, and stops a chain of worker calls that has
 * grown deeper than {@code access.workers.max-call-depth}.
 */
@Component
public class WorkerContextManager {

    private final ThreadLocal<WorkerContext> context = new ThreadLocal<>();
    private final int maxCallDepth;

    public WorkerContextManager(@Value("${access.workers.max-call-depth:5}") int maxCallDepth) {
        this.maxCallDepth = maxCallDepth;
    }

    public boolean isEnabled() {
        return maxCallDepth > 0;
    }

    /**
     * @throws WorkerStopException when the call depth passes the limit
     */
    public void setWorkerContext(WorkerContext workerContext) {
        String depth = workerContext.getCallDepthHeaderValue();
        if (StringUtils.isNumeric(depth) && Integer.parseInt(depth) > maxCallDepth) {
            throw new WorkerStopException("Worker call depth " + depth + " is over the limit of " + maxCallDepth);
        }
        context.set(workerContext);
    }

    public void clearWorkerContext() {
        context.remove();
    }
}
