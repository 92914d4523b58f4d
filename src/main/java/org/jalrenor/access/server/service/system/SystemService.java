package org.jalrenor.access.server.service.system;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.AccessServerBootstrap;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.version.AccessVersion;
import org.jalrenor.common.ClockUtils;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * What the server tells of itself: its ids and name, its version, and whether it is ready and live.
 * The server name ({@code access.server-name}) and node id ({@code access.node-id}) are the host's
 * name unless set.
 */
@Slf4j
@Service
public class SystemService {

    private static final long READINESS_CACHE_MILLIS = 5000;
    private static final String UNKNOWN = "unknown";

    private final InternalAccessHome home;
    private final AccessServerBootstrap bootstrap;
    private final Environment environment;
    private final AccessVersion version;
    private volatile boolean ready;
    private volatile long readinessCheckedAt;

    public SystemService(InternalAccessHome home, AccessServerBootstrap bootstrap, Environment environment) {
        this.home = home;
        this.bootstrap = bootstrap;
        this.environment = environment;
        this.version = new AccessVersion(Objects.requireNonNullElse(AccessVersion.class.getPackage().getImplementationVersion(), "development"),
                UNKNOWN, buildTime());
    }

    public ServiceId getAccessServiceId() {
        return ServiceId.fromFormattedName(home.getServiceId());
    }

    /**
     * The name set for the server (blank when set blank), else the host's name.
     */
    public String getAccessServerName() {
        return environment.getProperty("access.server-name", hostName());
    }

    public String getAccessNodeId() {
        return environment.getProperty("access.node-id", hostName());
    }

    public AccessVersion getVersion() {
        return version;
    }

    /**
     * Whether the server is started and live; the answer is kept five seconds unless noCache.
     */
    public boolean readiness(boolean noCache) {
        long now = ClockUtils.epochMillis();
        if (noCache || now - readinessCheckedAt > READINESS_CACHE_MILLIS) {
            ready = bootstrap.isReady() && liveness().isEmpty();
            readinessCheckedAt = now;
        }
        return ready;
    }

    /**
     * Why the server is not live, empty when it is: it needs its home folder, where its keys are.
     */
    public Optional<String> liveness() {
        if (!Files.isDirectory(home.getHome()) || !Files.isWritable(home.getHome())) {
            return Optional.of("The home folder " + home.getHome() + " is not a writable folder");
        }
        return Optional.empty();
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /**
     * The time the server's classes were built, 0 when unknown.
     */
    private static long buildTime() {
        URL classFile = AccessVersion.class.getResource(AccessVersion.class.getSimpleName() + ".class");
        try {
            return classFile == null ? 0 : classFile.openConnection().getLastModified();
        } catch (IOException e) {
            log.debug("Could not read the build time", e);
            return 0;
        }
    }
}
