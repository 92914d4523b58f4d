/*
 * Serves the REST endpoints under /ui/user for whoever is logged in: one returns that caller's UI
 * profile, and a PUT/GET pair stores and returns a JSON document of UI state. Each endpoint first
 * runs an authorization assertion, then takes the username from the authenticated principal and
 * hands the work to the user services. For a known user, getCurrent builds the profile from the
 * stored User through UiUserSpecMapper.toResponse and then UiUsersConverter. An unknown user gets
 * a transient profile instead, with auto-join groups added. Both ui_state endpoints use the same
 * custom-data key, so what the PUT stores is what the GET returns.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Sets;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.Principal;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.rest.user.UiLoggedInUserResponse;
import org.jalrenor.access.server.model.error.MessageModel;
import org.jalrenor.access.server.rest.resource.auth.UiUsersConverter;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestBody;

@Slf4j
@Component
@Path("/ui/user")
public class UiCurrentResource {
    /**
     * Collaborators are injected through the constructor and never reassigned, so every request
     * uses the same service instances.
     */
    private final AuthenticationService authenticationService;
    private final AuthorizationService authorizationService;
    private final UsersService usersService;
    private final UiUserSpecMapper uiUserMapper;
    private final UiUsersConverter uiUsersConverter;
    private final GroupsService groupsService;


    /**
     * This is the single custom-data entry behind both ui_state endpoints. Data stored under one
     * value of this key is not found if the key is changed.
     */
    private static final String USER_CUSTOM_DATA_KEY = "userCustomData";

    public UiCurrentResource(
            AuthenticationService authenticationService,
            AuthorizationService authorizationService,
            UsersService usersService,
            UiUserSpecMapper uiUserMapper,
            UiUsersConverter uiUsersConverter,
            GroupsService groupsService) {
        this.authenticationService = authenticationService;
        this.authorizationService = authorizationService;
        this.usersService = usersService;
        this.uiUserMapper = uiUserMapper;
        this.uiUsersConverter = uiUsersConverter;
        this.groupsService = groupsService;
    }

    @GET
    @Path("current")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public UiLoggedInUserResponse getCurrent() {
        // The assertion runs before the principal is read or anything is logged.
        authorizationService.assertImpersonationTokenOrAnonymous();
        Principal principal = authenticationService.getLoggedInPrincipal();
        String username = principal.getName();
        // Guava builds a new mutable HashSet here. The fallback branch below adds auto-join group
        // names to it, and the copy keeps those additions out of the collection returned by the
        // authentication service.
        Set<String> groupNames = Sets.newHashSet(authenticationService.additionalGroups());
        log.debug("getCurrent request with username - {}, groups - {}", username, groupNames);
        // For a stored user, the additional groups go to the converter next to the mapped
        // response. For a missing user, they are merged with the auto-join groups instead:
        // additional {a} plus auto-join {b} gives {a, b}.
        return usersService.findOptionalUser(username)
                .map(user -> uiUsersConverter.toUiUserResponse(uiUserMapper.toResponse(user), groupNames))
                .orElseGet(() -> {
                    groupNames.addAll(groupsService.findAllAutoJoinGroupNames());
                    return uiUsersConverter.toUiTransientUserResponse(username, groupNames);
                });
    }

    @PUT
    @Path("ui_state")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response setUserCustomData(@RequestBody JsonNode customData) {
        // This check is stricter than the one in getCurrent. Both ui_state endpoints use it, so
        // the data can be written and read under the same conditions.
        authorizationService.assertServiceAdminOrImpersonationToken();
        String username = authenticationService.getLoggedInPrincipal().getName();
        log.debug("set custom data for user: {} with data: {}", username, customData);
        // The JSON body is turned into a string before storage, and the two false flags are passed
        // through unchanged.
        usersService.createOrUpdateCustomDataAnonymous(
                username, USER_CUSTOM_DATA_KEY, JsonUtils.getInstance().valueToString(customData), false, false);
        // The reply is a fixed confirmation message, not the stored data.
        return Response.status(Response.Status.OK)
                .entity(MessageModel.builder().message("Successfully set user custom data").code("OK").build())
                .type(MediaType.APPLICATION_JSON + "; charset=UTF-8")
                .build();
    }

    @GET
    @Path("ui_state")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response getUserCustomData() {
        authorizationService.assertServiceAdminOrImpersonationToken();
        String username =  authenticationService.getLoggedInPrincipal().getName();
        log.debug("get custom data for user: {}", username);
        // The stored string is parsed back into a JsonNode so the client receives a JSON document
        // rather than a quoted string.
        String response = usersService.getUserCustomDataAnonymous(username, USER_CUSTOM_DATA_KEY);
        return Response.status(Response.Status.OK)
                .entity(JsonUtils.getInstance().readTree(response))
                .type(MediaType.APPLICATION_JSON + "; charset=UTF-8")
                .build();
    }
}
