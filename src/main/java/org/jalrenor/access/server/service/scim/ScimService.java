package org.jalrenor.access.server.service.scim;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.scim.models.ScimGroupResponseModel;
import org.jalrenor.access.server.service.scim.models.ScimGroupsModel;
import org.jalrenor.access.server.service.scim.models.ScimPatchModel;
import org.jalrenor.access.server.service.scim.models.ScimResourceTypeModel;
import org.jalrenor.access.server.service.scim.models.ScimServiceProviderConfigModel;
import org.jalrenor.access.server.service.scim.models.ScimUserCreateModel;
import org.jalrenor.access.server.service.scim.models.ScimUsersModel;
import org.jalrenor.access.server.service.user.UserSpec;

/**
 * SCIM 2.0 provisioning of users and groups, for callers already checked. Users are addressed by
 * username and groups by name. Failures are {@code ScimException}s: unknown user or group 404, one
 * that exists 409, bad input 400.
 */
public interface ScimService {

    User getUser(String username);

    /**
     * A page of the users, in name order.
     *
     * @param filter     none, or {@code userName eq "<name>"}
     * @param startIndex 1-based (less counts as 1)
     */
    ScimUsersModel getUsersByPagination(String filter, int startIndex, int count);

    /**
     * Creates the user, of the SCIM realm and without password.
     *
     * @return the user as stored
     */
    ScimUserCreateModel createUser(ScimUserCreateModel user);

    /**
     * Replaces the user's fields with the spec's, whose password is the stored hash.
     */
    User replace(String username, UserSpec spec);

    void deleteUser(String username);

    Group getGroup(String name);

    List<User> getGroupUsers(String name);

    /**
     * Creates the group with these users as members.
     */
    Group createGroup(GroupSpec spec, Set<String> members);

    /**
     * A page of the groups, in name order.
     *
     * @param filter none, or {@code displayName eq "<name>"}
     */
    ScimGroupsModel getGroupsByPagination(String filter, int startIndex, int count);

    /**
     * Applies the operations on the group's members and description; its name cannot change.
     */
    Group replaceGroupByPatch(String name, ScimPatchModel patch);

    /**
     * Sets the group's description and members to the given ones; its name cannot change.
     */
    Group replaceGroup(String name, ScimGroupResponseModel group);

    void deleteGroup(String name);

    /**
     * The resource types User and Group.
     *
     * @param location the URL of the resource types, which their locations extend
     */
    Set<ScimResourceTypeModel> getResourceTypes(String location);

    /**
     * The schemas of users and groups, as a list answer.
     */
    JsonNode getAllSchemas();

    Optional<JsonNode> getSchemaById(String id);

    ScimServiceProviderConfigModel getServiceProviderConfig();
}
