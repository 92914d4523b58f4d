/*
 * Runs once the Spring context reports ready: it asks the home for the master and join keys,
 * creates the admin account only when the user store is empty, then sets a volatile flag that
 * isReady reports. Because of the emptiness check, a start with any existing user leaves accounts
 * as they are.
 */
package org.jalrenor.access.server;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.service.user.CustomDatumSpec;
import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.user.UsersUtil;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Prepares the home folder, creates the admin user on an empty store, then marks the server ready.
 */
@Slf4j
@Component
public class AccessServerBootstrap {

    public static final String ADMIN_USERNAME = "admin";

    private final InternalAccessHome home;
    private final UsersService usersService;
    private final String adminPassword;
    /**
     * Volatile so a thread calling isReady sees the write made on the event thread; false until
     * start finishes.
     */
    private volatile boolean ready;

    public AccessServerBootstrap(InternalAccessHome home, UsersService usersService,
                                 @Value("${access.admin.password}") String adminPassword) {
        this.home = home;
        this.usersService = usersService;
        this.adminPassword = adminPassword;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void start() {
        // Both keys are requested before any user is created; the returned values are not kept.
        home.getMasterKey();
        home.getJoinKey();
        if (usersService.isEmpty()) {
            // The admin is marked through the built-in admin custom datum with value true.
            usersService.createAnonymous(UserSpec.builder().username(ADMIN_USERNAME).password(adminPassword)
                    .customData(Map.of(UsersUtil.BuiltInUserProperty.artifactory_admin.name(), CustomDatumSpec.builder().value("true").build()))
                    .build(), true);
            log.info("Created the initial admin user '{}'", ADMIN_USERNAME);
        }
        // Set only after the admin step, so if that step throws, the server never reports ready.
        ready = true;
        log.info("Access server is ready, home: {}", home.getHome());
    }

    public boolean isReady() {
        return ready;
    }
}
