/*
 * Serves SCIM requests by calling the users and groups services, each call wrapped in call so that
 * service failures surface as SCIM exceptions. Listings fetch either the full set or the match of
 * an equality filter, then cut a page from a 1-based start index. Group PATCH and PUT read the
 * group first and apply each description or membership change as its own service call. They then
 * read the group again for the answer. The schema documents are read once from a classpath
 * resource at construction and then served from memory.
 */
package org.jalrenor.access.server.service.scim;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.ws.rs.WebApplicationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.group.UpdateGroupMembersRequest;
import org.jalrenor.access.server.service.scim.errors.ScimBadRequestException;
import org.jalrenor.access.server.service.scim.errors.ScimConflictException;
import org.jalrenor.access.server.service.scim.errors.ScimException;
import org.jalrenor.access.server.service.scim.errors.ScimForbiddenException;
import org.jalrenor.access.server.service.scim.errors.ScimGeneralException;
import org.jalrenor.access.server.service.scim.errors.ScimNotFoundException;
import org.jalrenor.access.server.service.scim.models.ScimGroupResponseModel;
import org.jalrenor.access.server.service.scim.models.ScimGroupsModel;
import org.jalrenor.access.server.service.scim.models.ScimPatchModel;
import org.jalrenor.access.server.service.scim.models.ScimResourceTypeModel;
import org.jalrenor.access.server.service.scim.models.ScimServiceProviderConfigModel;
import org.jalrenor.access.server.service.scim.models.ScimUserCreateModel;
import org.jalrenor.access.server.service.scim.models.ScimUsersModel;
import org.jalrenor.access.server.service.scim.operations.ChangeOrRemoveEmail;
import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.springframework.stereotype.Service;

/**
 * SCIM on the users and groups services. Their failures are turned into SCIM exceptions by status:
 * 400, 403, 404 and 409 keep theirs, others are general (500).
 */
@Service
public class ScimServiceImpl implements ScimService {

    /**
     * The most users or groups one page holds (the service provider configuration's maxResults).
     */
    static final int MAX_RESULTS = 200;
    /**
     * Matches a whole filter made of one attribute word, eq in any case, and a double-quoted
     * value, e.g. userName eq "ann" gives group 1 userName and group 2 ann. Filters using and, or
     * or other operators do not match.
     */
    private static final Pattern EQUALS_FILTER = Pattern.compile("\\s*(\\w+)\\s+eq\\s+\"([^\"]*)\"\\s*", Pattern.CASE_INSENSITIVE);
    /**
     * A PATCH path of the form members[value eq "name"], in any case, with the username in group
     * 1. It is used with matches(), so the whole path must have this form.
     */
    private static final Pattern MEMBER_FILTER = Pattern.compile("members\\[\\s*value\\s+eq\\s+\"([^\"]*)\"\\s*]", Pattern.CASE_INSENSITIVE);
    /**
     * Advertises what this class handles: patch, and filters with pages up to MAX_RESULTS. Bulk,
     * password change, sorting and ETags are not offered, and the one auth scheme is a bearer
     * token.
     */
    private static final ScimServiceProviderConfigModel PROVIDER_CONFIG = ScimServiceProviderConfigModel.builder()
            .patch(new ScimServiceProviderConfigModel.PatchConfig(true))
            .bulk(new ScimServiceProviderConfigModel.BulkConfig(false, 0, 0))
            .filter(new ScimServiceProviderConfigModel.FilterConfig(true, MAX_RESULTS))
            .changePassword(new ScimServiceProviderConfigModel.ChangePasswordConfig(false))
            .sort(new ScimServiceProviderConfigModel.SortConfig(false))
            .etag(new ScimServiceProviderConfigModel.EtagConfig(false))
            .authenticationSchemes(List.of(new ScimServiceProviderConfigModel.AuthScheme("oauthbearertoken", "OAuth Bearer Token",
                    "An access token with the scopes system:identities:r, w and d", true)))
            .meta(new ScimServiceProviderConfigModel.Meta("ServiceProviderConfig"))
            .build();

    private final UsersService usersService;
    private final GroupsService groupsService;
    private final ScimUserMapper scimUserMapper;
    /**
     * Read once in the constructor; getAllSchemas and getSchemaById serve its elements.
     */
    private final JsonNode schemas;

    public ScimServiceImpl(UsersService usersService, GroupsService groupsService, ScimUserMapper scimUserMapper) {
        this.usersService = usersService;
        this.groupsService = groupsService;
        this.scimUserMapper = scimUserMapper;
        // Try-with-resources closes the stream. A read or parse failure stops construction as an
        // UncheckedIOException, so the bean never exists without schemas.
        try (InputStream in = ScimServiceImpl.class.getResourceAsStream("/scim/schemas.json")) {
            this.schemas = new ObjectMapper().readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Refuses a PATCH operation that no operation handles.
     */
    public static void throwPatchOpNotSupported(ScimOperation operation) {
        // A missing path appears as null in the message.
        throw new ScimBadRequestException("The patch operation '" + operation.getOp() + "' is not supported on path '" + operation.getPath() + "'");
    }

    @Override
    public User getUser(String username) {
        // Wrapped in call, so a service failure comes back as the SCIM exception for its status.
        return call(() -> usersService.findByUsername(username));
    }

    @Override
    public ScimUsersModel getUsersByPagination(String filter, int startIndex, int count) {
        // With a userName filter the list holds that one user, or is empty when unknown rather
        // than failing. Without a filter it holds every user.
        List<User> users = equalsFilter(filter, "userName")
                .map(username -> usersService.findOptionalUser(username).map(List::of).orElse(List.of()))
                .orElseGet(() -> usersService.findAllAnonymous(false));
        // A startIndex of 0 or below counts as 1, and the reply reports the adjusted value.
        int start = Math.max(startIndex, 1);
        List<User> page = page(users, start, count);
        // totalResults is the count before paging. For example, 450 users with start 401 and count
        // 100 give a page of 50 users and a total of 450.
        return new ScimUsersModel(page, users.size(), start, page.size());
    }

    @Override
    public ScimUserCreateModel createUser(ScimUserCreateModel user) {
        // Null emails are treated as an empty set.
        Set<ScimUserCreateModel.ScimUserEmail> emails = user.getEmails() == null ? Set.of() : user.getEmails();
        // Emails are mapped in the set's iteration order before the primary one is picked. Only an
        // explicit false for active disables, so a missing active creates an enabled user.
        UserSpec spec = UserSpec.builder()
                .username(user.getUserName())
                .email(ChangeOrRemoveEmail.primaryEmail(emails.stream().map(scimUserMapper::toServiceEmails)
                        .collect(Collectors.toCollection(LinkedHashSet::new))).orElse(null))
                .realm(Realm.SCIM)
                .status(Boolean.FALSE.equals(user.getActive()) ? UserStatus.DISABLED : UserStatus.ENABLED)
                .build();
        // The reply is built from the user the service returns, not from the request.
        return scimUserMapper.toScimUserModel(call(() -> usersService.createAnonymous(spec, false)));
    }

    @Override
    public User replace(String username, UserSpec spec) {
        // The username from the path wins over any username in the spec.
        return call(() -> usersService.replace(spec.toBuilder().username(username).build(), false));
    }

    @Override
    public void deleteUser(String username) {
        // call needs a result, so the void delete returns null.
        call(() -> {
            usersService.deleteAnonymous(username);
            return null;
        });
    }

    @Override
    public Group getGroup(String name) {
        return call(() -> groupsService.findByNameAnonymous(name));
    }

    @Override
    public List<User> getGroupUsers(String name) {
        // Resolved through getGroup, so an unknown group raises the SCIM not-found path before
        // members are read.
        Group group = getGroup(name);
        // The group gives usernames, and each is then loaded as a full user.
        return usersService.findUsersByGroupAnonymous(group).stream().map(usersService::findByUsername).toList();
    }

    @Override
    public Group createGroup(GroupSpec spec, Set<String> members) {
        // the members are looked up first, so that an unknown one leaves no group behind
        members.forEach(this::getUser);
        // The group and its members are created in one service call.
        return call(() -> groupsService.createGroupWithUsers(spec, members));
    }

    @Override
    public ScimGroupsModel getGroupsByPagination(String filter, int startIndex, int count) {
        // With a displayName filter the list is what findByNames returns for that one name;
        // without one it is every group from exportGroups.
        List<Group> groups = equalsFilter(filter, "displayName")
                .map(name -> groupsService.findByNames(List.of(name), false))
                .orElseGet(groupsService::exportGroups);
        int start = Math.max(startIndex, 1);
        List<Group> page = page(groups, start, count);
        return new ScimGroupsModel(page, groups.size(), start, page.size());
    }

    @Override
    public Group replaceGroupByPatch(String name, ScimPatchModel patch) {
        // Read before the empty check, so an unknown group fails on lookup even when the patch has
        // no operations.
        Group group = getGroup(name);
        if (CollectionUtils.isEmpty(patch.getOperations())) {
            throw new ScimBadRequestException("The patch operation doesn't contain operations.");
        }
        // Operations run in order, each as its own service call, and a failing one stops the rest.
        // changeMembers re-reads the members each time, so later member operations see earlier
        // ones.
        patch.getOperations().forEach(operation -> applyGroupOperation(group, operation));
        // Read again so the answer shows the applied changes.
        return getGroup(name);
    }

    @Override
    public Group replaceGroup(String name, ScimGroupResponseModel model) {
        Group group = getGroup(name);
        // A blank displayName, or one equal to the current name, passes; the name never changes.
        assertSameName(group, model.getDisplayName());
        // A PUT always passes the model's description, even when it is null.
        changeDescription(group, model.getDescription());
        // Replace mode, so an empty member list removes every current member.
        changeMembers(group, "replace", scimUserMapper.convert(model.getMembers()));
        return getGroup(name);
    }

    @Override
    public void deleteGroup(String name) {
        call(() -> {
            groupsService.deleteAnonymous(name);
            return null;
        });
    }

    @Override
    public Set<ScimResourceTypeModel> getResourceTypes(String location) {
        // The LinkedHashSet keeps User before Group in the answer.
        return new LinkedHashSet<>(List.of(
                resourceType("User", "/Users", "User Account", ScimUserCreateModel.USER_SCHEMA, location),
                resourceType("Group", "/Groups", "Group", ScimGroupResponseModel.GROUP_SCHEMA, location)));
    }

    @Override
    public JsonNode getAllSchemas() {
        ObjectNode list = JsonNodeFactory.instance.objectNode();
        list.putArray("schemas").add("urn:ietf:params:scim:api:messages:2.0:ListResponse");
        // Every schema is on one page starting at 1, so both counts equal the schema count.
        list.put("totalResults", schemas.size()).put("itemsPerPage", schemas.size()).put("startIndex", 1);
        list.set("Resources", schemas);
        return list;
    }

    @Override
    public Optional<JsonNode> getSchemaById(String id) {
        // Exact, case-sensitive match on each schema's id field; the first match wins.
        return StreamSupport.stream(schemas.spliterator(), false).filter(schema -> schema.path("id").asText().equals(id)).findFirst();
    }

    @Override
    public ScimServiceProviderConfigModel getServiceProviderConfig() {
        return PROVIDER_CONFIG;
    }

    /**
     * Members: add, remove (all without value) or replace the path members, or remove
     * members[value eq "name"]; displayName: only the group's own; description: add or replace.
     * Without path, an add or replace value holds the attributes.
     */
    private void applyGroupOperation(Group group, ScimOperation operation) {
        // Matched in lower case, so Add and REPLACE both work. A null op stays null, matches no
        // branch and ends in the unsupported error.
        String op = StringUtils.lowerCase(operation.getOp());
        // A null path becomes empty, which is the no-path case, and padding is trimmed.
        String path = StringUtils.trimToEmpty(operation.getPath());
        JsonNode value = operation.getValue();
        // add and replace take the same branches here; they differ only in changeMembers, where
        // replace also removes.
        boolean set = "add".equals(op) || "replace".equals(op);
        Matcher member = MEMBER_FILTER.matcher(path);
        // With no path, the value object carries the attributes, and other keys such as externalId
        // are ignored. A non-object value, or a remove, with an empty path matches no later branch
        // and is refused.
        if (path.isEmpty() && set && value != null && value.isObject()) {
            if (value.hasNonNull("displayName")) {
                assertSameName(group, value.get("displayName").asText());
            }
            if (value.has("description")) {
                // asText(null) turns a JSON null description into null.
                changeDescription(group, value.get("description").asText(null));
            }
            if (value.has("members")) {
                changeMembers(group, op, membersOf(value.get("members")));
            }
        } else if ("members".equalsIgnoreCase(path) && (set || "remove".equals(op))) {
            // On the members path, add or replace use the value's members. A remove without a
            // value empties the group, since changeMembers removes everyone when no name is given.
            changeMembers(group, op, membersOf(value));
        } else if (member.matches() && "remove".equals(op)) {
            // Drops only the named user, e.g. members[value eq "ann"] removes ann. The same path
            // with add or replace is refused.
            changeMembers(group, op, Set.of(member.group(1)));
        } else if ("displayName".equalsIgnoreCase(path) && set && value != null) {
            // displayName may only restate the current name.
            assertSameName(group, value.asText());
        } else if ("description".equalsIgnoreCase(path) && set) {
            // A missing or JSON-null value passes null as the description.
            changeDescription(group, value == null || value.isNull() ? null : value.asText());
        } else {
            throwPatchOpNotSupported(operation);
        }
    }

    private static void assertSameName(Group group, String displayName) {
        // Exact, case-sensitive comparison, so renaming team to Team is refused.
        if (StringUtils.isNotBlank(displayName) && !displayName.equals(group.getName())) {
            throw new ScimBadRequestException("Change group name is not supported: '" + group.getName() + "' to: '" + displayName + "'");
        }
    }

    private void changeDescription(Group group, String description) {
        // The spec copies every other field from the group as read, so only the description
        // differs from it.
        call(() -> groupsService.replaceGroupAnonymous(GroupSpec.builder().name(group.getName()).description(description)
                .autoJoin(group.isAutoJoin()).externalId(group.getExternalId()).realm(group.getRealm())
                .realmAttributes(group.getRealmAttributes())
                .customData(group.getCustomData() == null ? null : group.getCustomData().toMapOfStrings()).build()));
    }

    /**
     * add adds the users, remove takes them out (all when none is named), replace makes them the
     * members.
     */
    private void changeMembers(Group group, String op, Set<String> usernames) {
        // Names are compared in lower case so that Ann and ann count as one member. The current
        // members are read fresh on each call.
        Set<String> current = lowerCase(usersService.findUsersByGroupAnonymous(group));
        Set<String> named = lowerCase(usernames);
        Set<String> add = new HashSet<>();
        Set<String> remove = new HashSet<>();
        switch (op) {
            case "add" -> add.addAll(named);
            // A remove with no names removes every current member.
            case "remove" -> remove.addAll(named.isEmpty() ? current : named);
            // Reached for replace, the only other op that gets here. With current {ann, bob} and
            // named {bob, cy}, this adds {cy} and removes {ann}.
            default -> {
                add.addAll(CollectionUtils.subtract(named, current));
                remove.addAll(CollectionUtils.subtract(current, named));
            }
        }
        // One service call carries both sets, with names in lower case.
        call(() -> groupsService.manageMembersAnonymous(group.getName(), UpdateGroupMembersRequest.builder().add(add).remove(remove).build()));
    }

    /**
     * The usernames of a members value: an array of member objects, or one.
     */
    private static Set<String> membersOf(JsonNode value) {
        // Keeps the request's order and drops repeats.
        Set<String> members = new LinkedHashSet<>();
        if (value != null && !value.isNull()) {
            (value.isArray() ? value : List.of(value)).forEach(member -> {
                // Entries with no non-null value are skipped, so a member object that has only a
                // display adds no one.
                if (member.hasNonNull("value")) {
                    members.add(member.get("value").asText());
                }
            });
        }
        return members;
    }

    private static Set<String> lowerCase(Set<String> names) {
        // Lower case in the default locale; a null name throws.
        return names.stream().map(String::toLowerCase).collect(Collectors.toSet());
    }

    private static ScimResourceTypeModel resourceType(String id, String endpoint, String description, String schema, String location) {
        // The meta location is the given location, then a slash and the id, e.g. location/User.
        return ScimResourceTypeModel.builder().id(id).name(id).endpoint(endpoint).description(description).schema(schema)
                .meta(new ScimResourceTypeModel.Meta("ResourceType", location + "/" + id)).build();
    }

    /**
     * The value of a filter {@code <attribute> eq "<value>"}; empty without filter.
     *
     * @throws ScimBadRequestException for any other filter
     */
    private static Optional<String> equalsFilter(String filter, String attribute) {
        // A blank filter counts as none, giving the full listing.
        if (StringUtils.isBlank(filter)) {
            return Optional.empty();
        }
        Matcher matcher = EQUALS_FILTER.matcher(filter);
        // The attribute is compared case-insensitively, so username eq works for userName. The
        // value keeps its case.
        if (!matcher.matches() || !attribute.equalsIgnoreCase(matcher.group(1))) {
            throw new ScimBadRequestException("Unsupported filter '" + filter + "': only " + attribute + " eq \"<value>\" is supported");
        }
        return Optional.of(matcher.group(2));
    }

    private static <T> List<T> page(List<T> all, int start, int count) {
        // start is at least 1 here, hence skipping start-1. count is clamped to 0..MAX_RESULTS:
        // count 500 gives at most 200 items, and count -5 gives an empty page.
        return all.stream().skip(start - 1L).limit(Math.max(0, Math.min(count, MAX_RESULTS))).toList();
    }

    /**
     * The catches go from narrow to broad. Any ScimException caught passes through unchanged, so
     * nested calls do not wrap it twice.
     */
    private static <T> T call(Supplier<T> action) {
        try {
            return action.get();
        } catch (ScimException e) {
            throw e;
        } catch (WebApplicationException e) {
            String message = e.getMessage();
            // Only 400, 403, 404 and 409 keep their kind; a 401 or 503, for example, becomes
            // ScimGeneralException.
            throw switch (e.getResponse().getStatus()) {
                case 400 -> new ScimBadRequestException(message, e);
                case 403 -> new ScimForbiddenException(message, e);
                case 404 -> new ScimNotFoundException(message, e);
                case 409 -> new ScimConflictException(message, e);
                default -> new ScimGeneralException(message, e);
            };
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from a service is reported as a bad request.
            throw new ScimBadRequestException(e.getMessage(), e);
        } catch (RuntimeException e) {
            // Any other runtime failure is general; Supplier declares no checked exceptions, so
            // none can reach here.
            throw new ScimGeneralException(e.getMessage(), e);
        }
    }
}
