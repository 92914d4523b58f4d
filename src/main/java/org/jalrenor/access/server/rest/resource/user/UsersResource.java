/*
 * Exposes user management over JAX-RS under /v1/users: creation, invitation, registration, full
 * replacement, JSON merge-patch, filtered lookup, unlocking, deletion, and last-login reads and
 * writes. Most endpoints follow one path. They run an AuthorizationService check where one is
 * called, convert the body into a service spec with UserConverter, call UsersService, and convert
 * the returned User objects back into response models, usually with the cache-control header from
 * RestUtils. The expand values groups, passwords and encryptedData decide both how users are
 * loaded and which response type is built. The customer name used on creation is derived either
 * from a configured base URL or from the incoming request.
 */
package org.jalrenor.access.server.rest.resource.user;

import com.google.common.collect.Maps;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.rest.user.LastLoginRequestImpl;
import org.jalrenor.access.rest.user.UpdateUserRequest;
import org.jalrenor.access.rest.user.UpdateUserRequestImpl;
import org.jalrenor.access.rest.user.UserInvitationRequestImpl;
import org.jalrenor.access.rest.user.UserRegistrationRequestImpl;
import org.jalrenor.access.rest.user.UserRequest;
import org.jalrenor.access.rest.user.UserRequestImpl;
import org.jalrenor.access.rest.user.UserResponse;
import org.jalrenor.access.rest.user.UserResponseBase;
import org.jalrenor.access.rest.user.UserWithGroupsResponse;
import org.jalrenor.access.rest.user.UsersResponse;
import org.jalrenor.access.rest.user.UsersWithGroupsResponse;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.rest.RestUtils;
import org.jalrenor.access.server.rest.filter.LoadWorkerContext;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.http.HttpService;
import org.jalrenor.access.server.service.platform.ArtifactoryConfigurationClient;
import org.jalrenor.access.server.service.user.FindUsersFilter;
import org.jalrenor.access.server.service.user.UsersService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Path("/v1/users")
@Component
public class UsersResource {
    private static final Logger log = LoggerFactory.getLogger(UsersResource.class);

    /**
     * Lookups, creation, replacement, unlocking and last-login storage all go through this
     * service.
     */
    private final UsersService usersService;
    private final UserConverter userConverter;
    private final AuthorizationService authorizationService;
    /**
     * Injected per request by JAX-RS, not through the constructor; read only to derive the
     * request's subdomain for invitations and customer names.
     */
    @Context
    private HttpServletRequest servletRequest;
    private final HttpService httpService;
    private final ArtifactoryConfigurationClient artifactoryConfigClient;

    /**
     * Source value, compared case-insensitively, that makes getCustomerName read the configured
     * base URL instead of the request.
     */
    private static final String SOURCE_JPMS_KEY = "jpms";
    private static final Pattern URL_PATTERN = Pattern.compile("https?://([^/]+)");
    /**
     * Captures the shortest leading text before a fixed domain suffix at the end of the host; a
     * host without that suffix does not match.
     */
    private static final Pattern CUSTOMER_NAME_PATTERN = Pattern.compile("^(.*?)\\.jfrog\\.io$");

    /**
     * Spring supplies all collaborators except servletRequest, which JAX-RS injects separately.
     */
    @Autowired
    public UsersResource(UsersService usersService, UserConverter userConverter, AuthorizationService authorizationService,
                         HttpService httpService, ArtifactoryConfigurationClient artifactoryConfigClient) {
        this.usersService = usersService;
        this.userConverter = userConverter;
        this.authorizationService = authorizationService;
        this.httpService = httpService;
        this.artifactoryConfigClient = artifactoryConfigClient;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @LoadWorkerContext
    public Response createUser(UserRequestImpl requestModel) {
        log.debug("createUser request with username [{}] and email [{}], should invite? [{}], source [{}]", requestModel.getUsername(),
                requestModel.getEmail(), requestModel.shouldInvite(), requestModel.getSource());
        // The customer name depends on the request source (see getCustomerName) and is resolved
        // before the user is created.
        User user = usersService.create(userConverter.toUserSpec(requestModel), false, getCustomerName(requestModel.getSource()));
        // The batch converter is reused for one user, and get(0) relies on it returning one
        // response per input.
        UserResponse userResponse = userConverter.batchToUserResponse(Collections.singletonList(user)).get(0);
        return Response.status(Response.Status.CREATED)
                .entity(userResponse)
                .type(MediaType.APPLICATION_JSON + "; charset=UTF-8")
                .cacheControl(RestUtils.getCacheControl())
                .build();
    }

    @POST
    @Path("initialize")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @LoadWorkerContext
    public Response createUserAndGetInvitation(UserRequestImpl requestModel) {
        log.debug("createUser and get invitation link request with username [{}] and email [{}]", requestModel.getUsername(), requestModel.getEmail());
        // Only service admins may create users this way; unlike createUser, the response holds
        // just the registration link and has no cache-control header.
        authorizationService.assertServiceAdmin();
        String registrationLink = usersService.createAndGetInvitationLink(userConverter.toUserSpec(requestModel));
        return Response.status(Response.Status.OK)
                .entity(new RegistrationLinkResponse(registrationLink))
                .type(MediaType.APPLICATION_JSON + "; charset=UTF-8")
                .build();
    }

    @POST
    @Path("invite")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @LoadWorkerContext
    public Response inviteUser(UserInvitationRequestImpl requestModel) {
        log.debug("inviteUser request with data {}", requestModel);
        // The third argument is the subdomain taken from this request's base URL.
        usersService.invite(requestModel.getInvitedEmail(), requestModel.getSource(), httpService.getSubdomainFromBaseUrl(servletRequest));

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON + "; charset=UTF-8")
                .cacheControl(RestUtils.getCacheControl())
                .build();
    }

    @POST
    @Path("register")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response registration(UserRegistrationRequestImpl requestModel) {
        // Requires admin before the registration is applied; the log line runs only once
        // registration has returned normally.
        authorizationService.assertAdmin();
        usersService.registration(userConverter.toUserRegistrationSpec(requestModel));
        log.debug("registration request isSSO = {}", requestModel.isSSO());

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON + "; charset=UTF-8")
                .cacheControl(RestUtils.getCacheControl())
                .build();
    }

    @PUT
    @Path("{username}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response replaceUser(@PathParam("username") String username, UserRequestImpl requestModel) {
        authorizationService.assertServiceAdmin();
        log.debug("replaceUser request with username {}", username);

        // Rejects the anonymous account before the body is checked.
        usersService.assertNotAnonymousUser(username);
        // A blank body username is allowed and a different non-blank one is rejected. The spec's
        // username is then overwritten with the path value, so the path always names the target
        // user.
        if (StringUtils.isNotBlank(requestModel.getUsername()) && !requestModel.getUsername().equals(username)) {
            throw new IllegalArgumentException("invalid input, usernames in path and in the request model do not match");
        }
        // A full replace must state the status explicitly.
        requireStatus(requestModel.getStatus());
        // true is passed as the encode-password flag unconditionally, whereas updateUser passes it
        // only when the password changed.
        User user = usersService.replace(userConverter.toUserSpec(requestModel).toBuilder().username(username).build(), true);
        UserResponse userResponse = userConverter.batchToUserResponse(Collections.singletonList(user)).get(0);
        return Response.ok(userResponse, MediaType.APPLICATION_JSON + "; charset=UTF-8")
                .cacheControl(RestUtils.getCacheControl())
                .build();
    }

    @PUT
    @Path("last_login/{username}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response replaceUserLastLogin(@PathParam("username") String username, LastLoginRequestImpl requestModel) {
        authorizationService.assertServiceAdmin();
        log.debug("replaceUserLastLogin request with user: '{}', last login time {}, and IP {}", username,
                requestModel.getLastLoginTime(), requestModel.getLastLoginIp());
        // Negative times and blank IPs are rejected; zero is accepted as a time.
        if (requestModel.getLastLoginTime() < 0 || StringUtils.isBlank(requestModel.getLastLoginIp())) {
            throw new IllegalArgumentException("invalid input, last login time was negative, or last login IP was blank");
        }

        usersService.updateLastLogin(username, requestModel.getLastLoginTime(), requestModel.getLastLoginIp());
        // Returns 204 with no body on success.
        return Response.status(Response.Status.NO_CONTENT)
                .cacheControl(RestUtils.getCacheControl())
                .build();
    }

    @PATCH
    @Path("{username}")
    @Consumes({MediaType.APPLICATION_JSON, "application/json+merge-patch"})
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response updateUser(@PathParam("username") String username, String patch) {
        authorizationService.assertServiceAdmin();
        log.debug("updateUser request with user: '{}'", username);
        usersService.assertNotAnonymousUser(username);
        // The stored user is converted into an update model first, so the patch is merged over the
        // current values.
        UpdateUserRequest originalModel = userConverter.toUpdateUserRequest(usersService.findByUsername(username));
        // The callback hands the status field of the node given by jsonMerge to requireStatus, so
        // a node without a status entry is refused.
        UpdateUserRequest modifiedModel = RestUtils.jsonMerge(originalModel, patch, UpdateUserRequestImpl.class,
                node -> requireStatus(node.get("status")));

        // Compared ignoring case, so a patch may change only the letter case of the username, e.g.
        // Alice to alice.
        if (!originalModel.getUsername().equalsIgnoreCase(modifiedModel.getUsername())) {
            throw new IllegalArgumentException("invalid input, username cannot be changed in update operation");
        }

        // An untouched password is the stored value copied by toUpdateUserRequest, so encoding is
        // requested only when the patch changed it.
        boolean shouldEncodePassword = !StringUtils.equals(originalModel.getPassword(), modifiedModel.getPassword());

        User user = usersService.replace(userConverter.toUserSpec(modifiedModel), shouldEncodePassword);

        UserResponse userResponse = userConverter.batchToUserResponse(Collections.singletonList(user)).get(0);
        return Response.ok(userResponse, MediaType.APPLICATION_JSON + "; charset=UTF-8")
                .cacheControl(RestUtils.getCacheControl())
                .build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response findUsers(@QueryParam("status") String status, @QueryParam("cd") List<String> customData,
                              @QueryParam("exactKeyMatch") Boolean exactKeyMatch, @QueryParam("expand") List<String> expand,
                              @QueryParam("days_to_expire") Integer daysToExpire) {
        log.debug("findUsers request, status={}, customData={}, exactKeyMatch={} daysToExpire={}", status, customData, exactKeyMatch, daysToExpire);
        // Parsed before any lookup, so an unknown expand value fails before users are loaded.
        List<UserRequest.Expand> expandsEnum = getExpandValue(expand);

        // With no filter criteria all users are loaded; either way, encryptedData in expand sets
        // the force-encrypted flag.
        List<User> users = createFilterIfNeeded(status, customData, exactKeyMatch, daysToExpire)
                .map(filter -> usersService.findUsers(filter, isForceEncrypted(expandsEnum)))
                .orElseGet(() -> usersService.findAll(isForceEncrypted(expandsEnum)));

        Object model;
        List<? extends UserResponseBase> userModels = batchResolveUserByExpand(expandsEnum, users);
        // The wrapper type follows the first element, which works because batchResolveUserByExpand
        // builds the whole list with one converter; an empty result always yields UsersResponse.
        if (!userModels.isEmpty() && userModels.get(0) instanceof UserWithGroupsResponse) {
            List<UserWithGroupsResponse> userWithGroups = userModels.stream().map(x -> (UserWithGroupsResponse) x).collect(Collectors.toList());
            model = new UsersWithGroupsResponse().users(userWithGroups);
        } else {
            List<UserResponse> userWithGroups = userModels.stream().map(x -> (UserResponse) x).collect(Collectors.toList());
            model = new UsersResponse().users(userWithGroups);
        }
        return Response.ok(model, MediaType.APPLICATION_JSON + "; charset=UTF-8")
                .cacheControl(RestUtils.getCacheControl())
                .build();
    }

    /**
     * True when encryptedData is among the requested expansions.
     */
    private boolean isForceEncrypted(List<UserRequest.Expand> expandsEnum) {
        return expandsEnum.stream().anyMatch(UserRequest.Expand.encryptedData::equals);
    }

    private Optional<FindUsersFilter> createFilterIfNeeded(String status, List<String> customData, Boolean exactKeyMatch, Integer daysExpired) {
        // exactKeyMatch alone never creates a filter; only status, custom data or days_to_expire
        // do.
        if (StringUtils.isBlank(status) && CollectionUtils.isEmpty(customData) && daysExpired == null) {
            return Optional.empty();
        }

        Map<String, String> customDataMap = Maps.newHashMap();
        if (customData != null) {
            customData.forEach(customDataString -> {
                // Split on '=' that is not escaped with a backslash
                String[] split = customDataString.split("(?<!\\\\)=");
                // e.g. team gives key team with a null value, and team= does the same because
                // split drops trailing empty parts. k=v\=x gives k mapped to v=x, and a=b=c is
                // rejected. Only the value is unescaped, so an escaped = stays escaped in the key.
                if (split.length == 1) {
                    customDataMap.put(split[0], null);
                } else if (split.length == 2) {
                    customDataMap.put(split[0], split[1].replace("\\=", "="));
                } else {
                    throw new IllegalArgumentException("invalid input, custom data cannot contain `=` char");
                }
            });
        }
        // valueOf needs the exact enum constant name and throws IllegalArgumentException for any
        // other text.
        UserStatus userStatus = StringUtils.isNotBlank(status) ? UserStatus.valueOf(status) : null;
        // A missing exactKeyMatch counts as true.
        boolean exactMatch = (exactKeyMatch == null) || exactKeyMatch;
        return Optional.of(new FindUsersFilter(userStatus, customDataMap, exactMatch, daysExpired));
    }

    @GET
    @Path("{username}")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response findUserByUsername(@PathParam("username") String username, @QueryParam("expand") List<String> expand) {
        authorizationService.assertServiceAdmin();
        log.debug("findUserByUsername request with username {}, expand={}", username, expand);
        List<UserRequest.Expand> expandsEnum = getExpandValue(expand);
        // The same expand list decides whether encrypted data is forced, which response type is
        // built and whether the password hash is included.
        User user = usersService.findByUsername(username, isForceEncrypted(expandsEnum));

        List<? extends UserResponseBase> responseModel = batchResolveUserByExpand(expandsEnum, Collections.singletonList(user));
        // One user in gives one response out, so get(0) is that user's model.
        return Response.ok(responseModel.get(0), MediaType.APPLICATION_JSON + "; charset=UTF-8")
                .cacheControl(RestUtils.getCacheControl())
                .build();
    }

    @GET
    @Path("last_login")
    @Produces(MediaType.TEXT_PLAIN)
    public Response getLastLogin() {
        log.trace("getLastLogin");
        // Requires admin; the time is sent as plain text.
        authorizationService.assertAdmin();
        long lastLoginTime = usersService.getLastLoginTime();
        return Response.ok(lastLoginTime).cacheControl(RestUtils.getCacheControl()).build();
    }

    @POST
    @Path("unlock")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response unlockUsers(UnlockUsersRequest request) {
        log.debug("unlockUsers request with data {}", request);
        // A missing body is rejected outright instead of failing later on a null request.
        if (request == null) {
            throw new IllegalArgumentException("Invalid payload");
        }
        // unlock_all and an explicit user list are mutually exclusive; with unlock_all false, only
        // the listed users are unlocked.
        if (request.isUnlockAll()) {
            assertUsersEmtpy(request.getUsers());
            usersService.unlockAllUsers();
            return Response.ok().build();
        }

        usersService.unlockUsers(request.getUsers());
        return Response.ok().build();
    }

    /**
     * Null and empty both count as no users.
     */
    private void assertUsersEmtpy(Set<String> users) {
        if (users != null && !users.isEmpty()) {
            throw new IllegalArgumentException("unlock_all is true and the users list is not empty");
        }
    }

    @POST
    @Path("unlock/{username}")
    public Response unlockUser(@PathParam("username") String username) {
        authorizationService.assertAdmin();
        log.debug("unlockUser request with username {}", username);
        usersService.unlockUser(username);
        return Response.ok().build();
    }

    private List<? extends UserResponseBase> batchResolveUserByExpand(List<UserRequest.Expand> expands, List<User> users) {
        List<? extends UserResponseBase> userResponseBases;
        // Whether groups was requested fixes the response type for the whole list.
        if (expands.contains(UserRequest.Expand.groups)) {
            userResponseBases = userConverter.batchToUserWithGroupsResponse(users, true);
        } else {
            userResponseBases = userConverter.batchToUserResponse(users);
        }
        // Hashes are attached by index, which relies on the converter returning responses in the
        // same order and count as users.
        if (expands.contains(UserRequest.Expand.passwords)) {
            for (int i = 0; i < users.size(); i++) {
                userResponseBases.get(i).passwordHash(users.get(i).getPassword());
            }
        }
        return userResponseBases;
    }

    private List<UserRequest.Expand> getExpandValue(@Nonnull List<String> expand) {
        try {
            // Names must match enum constants exactly. An empty list yields no expansions, and the
            // first unknown name rethrows with the whole list in the message.
            return expand.stream().map(UserRequest.Expand::valueOf).collect(Collectors.toList());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("invalid input, incorrect expand value: " + expand, e);
        }
    }

    @DELETE
    @Path("{username}")
    public Response deleteUser(@PathParam("username") String username) {
        log.debug("deleteUser request with user: '{}'", username);
        usersService.delete(username);
        // Responds 204 once the service call returns.
        return Response.noContent().cacheControl(RestUtils.getCacheControl()).build();
    }

    /**
     * Takes Object so it serves both a model's status value and a JSON node; only null is
     * rejected.
     */
    private void requireStatus(Object status) {
        if (status == null) {
            throw new IllegalArgumentException("invalid input, status cannot be empty");
        }
    }

    /**
     * When source equals SOURCE_JPMS_KEY ignoring case, the customer name comes from the
     * configured custom base URL. It is the host with the fixed suffix removed, or the whole host
     * when the suffix is absent. A null or other source, and a base URL without an http or https
     * host, fall back to the subdomain of the current request.
     */
    private String getCustomerName(String source) {
        if (SOURCE_JPMS_KEY.equalsIgnoreCase(source)) {
            // An absent base URL becomes an empty string, which cannot match, so the method falls
            // through to the request subdomain.
            Matcher urlMatcher = URL_PATTERN.matcher(artifactoryConfigClient.getCustomBaseUrl().orElse(""));
            if (urlMatcher.find()) {
                String domainName = urlMatcher.group(1);
                Matcher customerNameMatcher = CUSTOMER_NAME_PATTERN.matcher(domainName);
                if (customerNameMatcher.find()) {
                    return customerNameMatcher.group(1);
                } else {
                    return domainName;
                }
            }
        }
        return httpService.getSubdomainFromBaseUrl(servletRequest);
    }
}
