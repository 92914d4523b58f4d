/*
 * Builds one text report of gauges in the OpenMetrics exposition format. In application mode the
 * figures are counts from the user, group, permission, project and token services. Otherwise they
 * are JVM figures read from the platform management beans. Each gauge appends a TYPE line, a HELP
 * line and a sample line to one shared StringBuilder, and the report is closed with the EOF marker
 * whichever branch ran.
 */
package org.jalrenor.access.server.service.metrics;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.Locale;

import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.permission.v2.PermissionsService;
import org.jalrenor.access.server.service.projects.ProjectService;
import org.jalrenor.access.server.service.token.TokenStore;
import org.jalrenor.access.server.service.user.UsersService;
import org.springframework.stereotype.Service;

/**
 * The server's metrics in the OpenMetrics text format: of the process (memory, threads, uptime),
 * or of the application (users, groups, permissions, projects, tokens).
 */
@Service
public class MetricsService {

    private final UsersService usersService;
    private final GroupsService groupsService;
    private final PermissionsService permissionsService;
    private final ProjectService projectService;
    private final TokenStore tokenStore;

    public MetricsService(UsersService usersService, GroupsService groupsService, PermissionsService permissionsService,
                          ProjectService projectService, TokenStore tokenStore) {
        this.usersService = usersService;
        this.groupsService = groupsService;
        this.permissionsService = permissionsService;
        this.projectService = projectService;
        this.tokenStore = tokenStore;
    }

    /**
     * @param application the application's metrics, else the process's
     * @param tenantId    the tenant whose metrics are asked; the server has one tenant, so it is not
     *                    used
     */
    public String getOpenMetrics(boolean application, String tenantId) {
        StringBuilder metrics = new StringBuilder();
        if (application) {
            gauge(metrics, "access_users", "The number of users", usersService.findAllAnonymous(false).size());
            gauge(metrics, "access_groups", "The number of groups", groupsService.exportGroups().size());
            gauge(metrics, "access_permissions", "The number of permissions", permissionsService.findAll().size());
            // getProjectUsed already yields a number rather than a collection, so it is passed on
            // as it is.
            gauge(metrics, "access_projects", "The number of projects", projectService.getProjectUsed());
            gauge(metrics, "access_tokens", "The number of tokens", tokenStore.findAll().size());
        } else {
            // The two heap figures come from two separate getHeapMemoryUsage snapshots, so used
            // and committed may not be from the same instant.
            MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
            gauge(metrics, "jvm_memory_heap_used_bytes", "The heap memory in use", memory.getHeapMemoryUsage().getUsed());
            gauge(metrics, "jvm_memory_heap_committed_bytes", "The heap memory committed", memory.getHeapMemoryUsage().getCommitted());
            gauge(metrics, "jvm_threads_live", "The live threads", ManagementFactory.getThreadMXBean().getThreadCount());
            // Uptime is in milliseconds, and dividing by 1000.0 makes a Double, so gauge prints
            // three decimals: for example, 12345 ms becomes 12.345.
            gauge(metrics, "process_uptime_seconds", "The time since the server started",
                    ManagementFactory.getRuntimeMXBean().getUptime() / 1000.0);
            gauge(metrics, "system_cpu_count", "The processors available", Runtime.getRuntime().availableProcessors());
        }
        // The OpenMetrics format needs a final # EOF line, and it is added in both branches.
        return metrics.append("# EOF\n").toString();
    }

    /**
     * Appends one gauge family: TYPE, HELP, then the sample. A Double is formatted with
     * Locale.ROOT so the decimal separator is always a dot, and any other Number is printed
     * through its toString.
     */
    private static void gauge(StringBuilder metrics, String name, String help, Number value) {
        metrics.append("# TYPE ").append(name).append(" gauge\n")
                .append("# HELP ").append(name).append(' ').append(help).append('\n')
                .append(name).append(' ').append(value instanceof Double number ? String.format(Locale.ROOT, "%.3f", number) : value)
                .append('\n');
    }
}
