package org.jalrenor.access.server.rest.exception.mapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.lang.reflect.Method;

import lombok.extern.slf4j.Slf4j;

import org.glassfish.jersey.server.model.AnnotatedMethod;
import org.jalrenor.access.server.rest.filter.TestConnection;
import org.jalrenor.common.ClockUtils;

@Slf4j
public abstract class TestConnectionExceptionBaseMapper<E extends Throwable> implements ExceptionMapper<E> {

    @Context
    private HttpServletRequest servletRequest;

    @Context
    private ResourceInfo resourceInfo;

    /**
     * This method makes sure that an error response for the 'Test Connection' method is returned no sooner than
     * 10 seconds after the session was created.
     */
    protected void sleepIfNeeded() {
        Method resourceMethod = resourceInfo.getResourceMethod();
        AnnotatedMethod am = new AnnotatedMethod(resourceMethod);
        // Exception in this method is generated for a method other then 'Test Connection'
        // We do not need in this case to sleep
        if (!am.isAnnotationPresent(TestConnection.class)) {
            return;
        }
        // getSession() creates a session when none exists, giving a creation time of now and a
        // full 10 second wait.
        HttpSession session = servletRequest.getSession();

        long creationTime = session.getCreationTime();

        // A session created 3000 ms ago gives 10000 - 3000 = 7000 ms to sleep. Older sessions give
        // zero or less, so there is no sleep.
        long timeToSleep = 10000 - (ClockUtils.epochMillis() - creationTime);

        if (timeToSleep > 0) {
            try {
                log.debug("Going to sleep. connect time was:{}, time to sleep is:{}", creationTime, timeToSleep);
                Thread.sleep(timeToSleep);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the reply goes out without waiting out the
                // rest.
                Thread.currentThread().interrupt();
            }
        }
    }
}
