/*
 * Handles export and import of the access server's data as a Spring bean that SystemResource
 * returns for the backup path. Both operations require an admin, and in a SaaS setup also a
 * service admin. The SaaS decision is made once in the constructor, from multi-tenancy or the
 * system configuration flag. The work itself is passed to BackupService.
 */
package org.jalrenor.access.server.rest.resource.system.backup;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Objects;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.rest.system.backup.ImportRequest;
import org.jalrenor.access.server.model.error.MessageModel;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.backup.BackupService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupSubResource {

    private final BackupService backupService;
    private final AuthorizationService authorizationService;
    /**
     * Final and fixed at construction, so later changes to multi-tenancy or configuration are not
     * seen by this bean.
     */
    private final boolean isSaas;

    @Autowired
    public BackupSubResource(@Nonnull BackupService backupService,
                             @Nonnull AuthorizationService authorizationService,
                             MultiTenantService multiTenantService,
                             InternalConfigurationServicePool configurationService) {
        this.backupService = Objects.requireNonNull(backupService, "backup service is required");
        this.authorizationService = Objects.requireNonNull(authorizationService, "authorization service is required");
        // Either source is enough: multi-tenancy on, or the system configuration marked SaaS.
        this.isSaas = multiTenantService.isEnabled() || configurationService.getSystemConfiguration().getIsSaas();
    }

    @POST
    @Path("export")
    @Produces("application/json; charset=UTF-8")
    public Response exportSystem() {
        // Admin is always checked first; the service-admin check is added only in SaaS.
        authorizationService.assertAdmin();
        if (isSaas) {
            authorizationService.assertServiceAdmin();
        }

        backupService.exportAccessServer();
        MessageModel message = new MessageModel("OK", "System exported successfully.", null);
        // Returns 202 Accepted, but only after exportAccessServer has returned; a thrown exception
        // skips this message.
        return Response.status(Response.Status.ACCEPTED).entity(message).type("application/json; charset=UTF-8").build();
    }

    @POST
    @Path("import")
    @Produces("application/json; charset=UTF-8")
    @Consumes("application/json; charset=UTF-8")
    public Response importSystem(ImportRequest importRequest) {
        // A missing body counts as non-SaaS import; this flag comes from the caller and is
        // separate from the isSaas field used for authorization.
        boolean saas = importRequest != null && importRequest.isSaas();
        authorizationService.assertAdmin();
        if (isSaas) {
            authorizationService.assertServiceAdmin();
        }
        backupService.importAccessServer(saas);
        MessageModel message = new MessageModel("OK", "System imported successfully.", null);
        return Response.ok(message, "application/json; charset=UTF-8").build();
    }
}
