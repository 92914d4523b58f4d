package org.jalrenor.access.server.home;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.function.Supplier;

import org.jalrenor.access.server.service.auth.model.TokenPrincipal;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The server's home folder: {@code access.home} (or ACCESS_HOME), by default ./access-home. Its
 * keys are created on first start and read as they are afterwards.
 */
@Component
public class InternalAccessHome {

    private final Path home;
    private final SystemConfig sysConf;

    public InternalAccessHome(@Value("${access.home:${ACCESS_HOME:./access-home}}") String home,
                              @Value("${access.expose-application-headers:false}") boolean exposeApplicationHeaders) {
        this.home = Path.of(home).toAbsolutePath().normalize();
        this.sysConf = new SystemConfig(exposeApplicationHeaders);
    }

    public Path getHome() {
        return home;
    }

    /**
     * The server's system settings.
     */
    public SystemConfig getSysConf() {
        return sysConf;
    }

    public Path getSecurityDir() {
        return home.resolve("etc").resolve("security");
    }

    /**
     * The key that encrypts stored secrets (hex).
     */
    public String getMasterKey() {
        return readOrCreate(getSecurityDir().resolve("master.key"), () -> randomHex(32));
    }

    /**
     * The shared secret with which joining services sign their join requests (hex).
     */
    public String getJoinKey() {
        return readOrCreate(getSecurityDir().resolve("join.key"), () -> randomHex(32));
    }

    /**
     * This server's service id, {@code access@<id>}.
     */
    public String getServiceId() {
        return readOrCreate(home.resolve("etc").resolve("service_id"), () -> "access@" + randomHex(13));
    }

    /**
     * The subject of this server's tokens for the user: {@code <service id>/users/<name>}.
     */
    public String getUserSubject(String username) {
        return getServiceId() + TokenPrincipal.USERS_SEPARATOR + username;
    }

    /**
     * The content of a file of the home folder, written with the supplier's value when missing.
     */
    public synchronized String readOrCreate(Path file, Supplier<String> initialValue) {
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, initialValue.get(), StandardCharsets.UTF_8);
            }
            return Files.readString(file, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
    }

    private static String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return HexFormat.of().formatHex(value);
    }
}
