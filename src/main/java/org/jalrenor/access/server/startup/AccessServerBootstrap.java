package org.jalrenor.access.server.startup;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.security.encoder.HashEncoderService;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.common.ClockUtils;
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
    private final HashEncoderService hashEncoderService;
    private final String adminPassword;
    private volatile boolean ready;

    public AccessServerBootstrap(InternalAccessHome home, UsersService usersService, HashEncoderService hashEncoderService,
                                 @Value("${access.admin.password}") String adminPassword) {
        this.home = home;
        this.usersService = usersService;
        this.hashEncoderService = hashEncoderService;
        this.adminPassword = adminPassword;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void start() {
        home.getMasterKey();
        home.getJoinKey();
        if (usersService.isEmpty()) {
            usersService.save(User.builder().username(ADMIN_USERNAME).password(hashEncoderService.encode(adminPassword))
                    .admin(true).created(ClockUtils.epochMillis()).build());
            log.info("Created the initial admin user '{}'", ADMIN_USERNAME);
        }
        ready = true;
        log.info("Access server is ready, home: {}", home.getHome());
    }

    public boolean isReady() {
        return ready;
    }
}
