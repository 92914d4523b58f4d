/*
 * Unchecked exception raised when a chain of worker calls goes deeper than allowed.
 */
package org.jalrenor.access.server.service.worker;

public class WorkerStopException extends RuntimeException {

    public WorkerStopException(String message) {
        super(message);
    }
}
