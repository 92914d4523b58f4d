/*
 * JAX-RS endpoint at /ui/user_profile that lets the current user change their own password, email
 * and ssh with a PATCH carrying JSON. The request first passes the authorization checks, in order.
 * The body is then mapped to an EditUserRequest, and UsersService.edit applies it to the username
 * returned by the authorization service. Success returns 204 No Content.
 */
package org.jalrenor.access.server.rest.resource.ui.userprofile;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.user.UsersService;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Path("/ui/user_profile")
@Deprecated(forRemoval = true)
public class UiUserProfileResource {

    private final UsersService usersService;
    private final UiUserProfileMapper uiUserProfileMapper;
    private final AuthorizationService authorizationService;

    public UiUserProfileResource(UsersService usersService, UiUserProfileMapper uiUserProfileMapper,
                                 AuthorizationService authorizationService) {
        this.usersService = usersService;
        this.uiUserProfileMapper = uiUserProfileMapper;
        this.authorizationService = authorizationService;
    }

    @PATCH
    @Consumes(MediaType.APPLICATION_JSON)
    public Response editUserProfile(EditUserProfileRequest userRequest) {
        log.debug("editUserProfile request");

        // check that the caller is a service admin or uses an impersonation token
        authorizationService.assertServiceAdminOrImpersonationToken();

        // check that the logged in user is not anonymous
        assertUserNotAnonymous();

        // The edit targets the logged-in user's account, so the body has no way to name another
        // user.
        String username = authorizationService.assertUser();

        // Edit user
        usersService.edit(username, uiUserProfileMapper.toEditUserRequest(userRequest));
        return Response.noContent().build();
    }

    /**
     * Rejects anonymous sessions before the username lookup, so an anonymous call never reaches
     * usersService.edit.
     */
    private void assertUserNotAnonymous() {
        if (authorizationService.loggedInIsAnonymous()) {
            throw new IllegalArgumentException("Cannot perform action for anonymous login");
        }
    }
}
