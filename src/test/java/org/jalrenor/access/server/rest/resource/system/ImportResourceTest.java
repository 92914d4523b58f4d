/*
 * Sends one import request that creates a group, a user in that group and a permission granting
 * the user READ on a repository target. It then checks each through the services, and checks that
 * malformed user entries are rejected with 400. The imported permission is deleted afterwards.
 */
package org.jalrenor.access.server.rest.resource.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.permission.v2.PermissionsService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reads results through the group and permission services directly instead of through further REST
 * calls.
 */
class ImportResourceTest extends AccessServerTestBase {

    @Autowired
    private GroupsService groupsService;
    @Autowired
    private PermissionsService permissionsService;

    @Test
    void importsUsersGroupsAndPermissions() throws Exception {
        // Groups appear before users in the body, and the user refers to the group by name; the
        // permission's actions map the imported user to READ.
        String body = "{\"groups\":[{\"name\":\"imported-group\"}],"
                + "\"users\":[{\"username\":\"imported-erin\",\"email\":\"erin@example.com\",\"groups\":[{\"name\":\"imported-group\"}]}],"
                + "\"permissions\":[{\"name\":\"imported-permission\",\"resources\":{\"repository\":{\"resourceType\":\"repository\","
                + "\"actions\":{\"users\":{\"imported-erin\":[\"READ\"]},\"groups\":{}},\"targets\":{\"libs\":{\"includePatterns\":[\"**\"],"
                + "\"excludePatterns\":[],\"includeAttributes\":[],\"excludeAttributes\":[]}}}}}]}";
        // No authorization header is passed here, unlike most calls in these tests.
        Answer imported = call("POST", "/v1/import/entities", body);
        assertEquals(200, imported.status(), imported.body());
        assertEquals("erin@example.com", usersService.findByUsername("imported-erin").getEmail());
        assertTrue(groupsService.allExist(List.of("imported-group")));
        assertTrue(permissionsService.findPermissionByPermName("imported-permission").getResources().get("repository").getActions()
                .getUsers().containsKey("imported-erin"));
        // Removes the permission so that repeated or later runs start without it.
        permissionsService.deletePermissionsByNames(Set.of("imported-permission"));

        // A user without a username is rejected, and so is a users field that is a string rather
        // than an array.
        assertEquals(400, call("POST", "/v1/import/entities", "{\"users\":[{\"email\":\"nameless@example.com\"}]}").status());
        assertEquals(400, call("POST", "/v1/import/entities", "{\"users\":\"erin\"}").status());
    }
}
