/*
 * Builds support bundles and keeps each one as a folder under support in the home folder. At
 * startup a ring buffer of recent log events is hooked onto the root logger and unhooked at
 * shutdown. generate reads that buffer together with the versions and configuration, writes three
 * files and returns the full content. Both generate and delete pass every id through folder before
 * using any path.
 */
package org.jalrenor.access.server.support;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.CyclicBufferAppender;

import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.service.backup.EntityJson;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.system.SystemService;
import org.jalrenor.access.version.AccessVersion;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringBootVersion;
import org.springframework.stereotype.Service;

/**
 * Support bundles: the configuration, the latest log lines and the versions, written as files to
 * {@code support/<id>/} in the home folder. The log lines are kept in memory as they are logged
 * (the last 1000).
 */
@Slf4j
@Service
public class SupportBundleService {

    /**
     * Capacity of the ring buffer; once it is full, each new event pushes out the oldest.
     */
    private static final int LOG_LINES = 1000;
    private static final String APPENDER_NAME = "support-bundle";

    private final InternalAccessHome home;
    private final AccessInternalConfigurationService configurationService;
    private final SystemService systemService;
    private final CyclicBufferAppender<ILoggingEvent> logLines = new CyclicBufferAppender<>();

    public SupportBundleService(InternalAccessHome home, AccessInternalConfigurationService configurationService, SystemService systemService) {
        this.home = home;
        this.configurationService = configurationService;
        this.systemService = systemService;
    }

    @PostConstruct
    void collectLogLines() {
        // The appender is Logback's own, so it is hooked only when SLF4J is bound to Logback.
        if (LoggerFactory.getILoggerFactory() instanceof LoggerContext context) {
            logLines.setContext(context);
            logLines.setName(APPENDER_NAME);
            // The size must be set before start, which allocates the buffer from it.
            logLines.setMaxSize(LOG_LINES);
            logLines.start();
            context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(logLines);
        }
    }

    @PreDestroy
    void stopCollectingLogLines() {
        if (LoggerFactory.getILoggerFactory() instanceof LoggerContext context) {
            // Detached before stop, so the root logger no longer hands events to an appender being
            // stopped.
            context.getLogger(Logger.ROOT_LOGGER_NAME).detachAppender(logLines);
        }
        logLines.stop();
    }

    /**
     * Writes the bundle of the config's id.
     *
     * @throws BadRequestException for an id that is not a plain file name
     */
    public SupportBundleResponseContext generate(SupportBundleConfig config, String nodeId, String serviceId) {
        // Resolved first, so an invalid id is refused before anything is built or written.
        Path folder = folder(config.getId());
        AccessVersion version = systemService.getVersion();
        ObjectNode content = EntityJson.MAPPER.createObjectNode();
        content.put("id", config.getId());
        content.put("created", Instant.now().toString());
        // A null node id or service id falls back to this server's own.
        content.put("node_id", nodeId == null ? systemService.getAccessNodeId() : nodeId);
        content.put("service_id", serviceId == null ? systemService.getAccessServiceId().getFormattedName() : serviceId);
        content.set("versions", EntityJson.MAPPER.valueToTree(Map.of("access", version.getName(), "revision", version.getRevision(),
                "java", System.getProperty("java.version"), "spring_boot", String.valueOf(SpringBootVersion.getVersion()))));
        content.set("configuration", EntityJson.MAPPER.valueToTree(configurationService.getConfiguration()));
        List<String> logs = new ArrayList<>();
        // Each event becomes one line, for example an INFO event from logger a.B with message
        // started gives its ISO instant followed by INFO a.B - started.
        for (int i = 0; i < logLines.getLength(); i++) {
            ILoggingEvent event = logLines.get(i);
            logs.add(Instant.ofEpochMilli(event.getTimeStamp()) + " " + event.getLevel() + " " + event.getLoggerName() + " - "
                    + event.getFormattedMessage());
        }
        content.set("logs", EntityJson.MAPPER.valueToTree(logs));
        try {
            // The id, creation time and node and service ids go only into the returned content.
            // Generating the same id again writes over its files.
            Files.createDirectories(folder);
            EntityJson.MAPPER.writeValue(folder.resolve("versions.json").toFile(), content.get("versions"));
            EntityJson.MAPPER.writeValue(folder.resolve("configuration.json").toFile(), content.get("configuration"));
            Files.write(folder.resolve("access.log"), logs);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write the support bundle " + folder, e);
        }
        log.info("Generated support bundle {}", config.getId());
        return new SupportBundleResponseContext(config.getId(), content);
    }

    /**
     * Removes the folder of the bundle of the id, if there is one.
     */
    public void delete(String id) {
        Path folder = folder(id);
        // A missing bundle is a no-op.
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> files = Files.walk(folder)) {
            // Reverse order puts a folder's contents before the folder, for example
            // support/x/access.log before support/x, because a folder can be deleted only when it
            // is empty.
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(file);
            }
        } catch (IOException e) {
            // A failure is only logged, so delete never throws for I/O and may leave part of the
            // folder behind.
            log.warn("Could not delete the support bundle {}: {}", folder, e.getMessage());
        }
    }

    private Path folder(String id) {
        // The first character must be a letter or digit and no separator is allowed, so ids such
        // as '.', '..' or 'a/b' are refused and the folder sits directly under support.
        if (id == null || !id.matches("[A-Za-z0-9][A-Za-z0-9._-]*")) {
            throw new BadRequestException("A support bundle id is letters, digits, '.', '_' and '-'");
        }
        return home.getHome().resolve("support").resolve(id);
    }
}
