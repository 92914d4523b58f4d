/*
 * Checks that a service admin can set the log level of a package over REST and that the plain
 * admin can't change it.
 */
package org.jalrenor.access.server.rest.resource.system;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class LogResourceTest extends AccessServerTestBase {

    @Test
    void setsTheLevelOfAPackage() throws Exception {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        String service = serviceAdminToken("router@log1");
        // The package name and the level are both path segments; the logback logger for that name
        // must report WARN afterwards.
        assertEquals(204, call("POST", "/v1/log/org.example.logtest/WARN", null, bearer(service)).status());
        assertEquals(Level.WARN, context.getLogger("org.example.logtest").getLevel());

        // The admin request is refused with 403, and the level stays WARN rather than becoming
        // TRACE.
        assertEquals(403, call("POST", "/v1/log/org.example.logtest/TRACE", null, bearer(tokenOf("admin", "password", "{}"))).status());
        assertEquals(Level.WARN, context.getLogger("org.example.logtest").getLevel());
    }
}
