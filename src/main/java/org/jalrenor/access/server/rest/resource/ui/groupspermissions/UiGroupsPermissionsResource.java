/*
 * Serves a POST endpoint that returns the permissions of the groups named in the request. The
 * handler first asserts that the caller is an impersonation admin or service admin. It then passes
 * the requested group names, as a list, to PermissionsHelper with an empty first list. The result
 * is wrapped in a UTF-8 JSON response carrying the shared cache-control header from RestUtils.
 */
package org.jalrenor.access.server.rest.resource.ui.groupspermissions;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.rest.RestUtils;
import org.jalrenor.access.server.rest.resource.ui.PermissionsHelper;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.springframework.stereotype.Component;

/**
 * API for UI to display the permissions of the requested groups to admins
 */
@Slf4j
@Component
@Path("/ui/groups_permissions")
public class UiGroupsPermissionsResource {
    private final AuthorizationService authorizationService;
    private final PermissionsHelper permissionsHelper;

    public UiGroupsPermissionsResource(AuthorizationService authorizationService,
                                       PermissionsHelper permissionsHelper) {
        this.authorizationService = authorizationService;
        this.permissionsHelper = permissionsHelper;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response getGroupsPermissions(GetGroupsPermissionsRequest request) {
        // The role check runs before the group set is read or logged.
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        Set<String> groups = request.getGroups();

        log.debug("getGroupsPermissions request with groups [{}]", groups);

        // The first argument is left empty, so only groups are handed to the helper. Converting
        // the Set gives a list in the set's iteration order with no duplicates.
        return Response.ok(
                permissionsHelper.getPermissionsResponse(List.of(), groups.stream().toList()),
                MediaType.APPLICATION_JSON + "; charset=UTF-8"
        ).cacheControl(RestUtils.getCacheControl()).build();
    }
}
