/*
 * Checks /v2/groups in a server without a licence. Every licensed call, from create to member
 * changes and delete, answers 403 with a licence message. Moving all groups of one realm to
 * another still runs, but only for the service admin.
 */
package org.jalrenor.access.server.rest.resource.group.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The /v2/groups jobs in a server without licence: the licensed ones are refused, the others run.
 */
class GroupsResourceV2Test extends AccessServerTestBase {

    @Autowired
    private GroupsService groupsService;

    @Test
    void withoutALicenceTheLicensedEndpointsAreRefused() throws Exception {
        String[] admin = bearer(tokenOf("admin", "password", "{}"));
        Answer created = call("POST", "/v2/groups", "{\"name\":\"v2-unlicensed\"}", admin);
        assertEquals(403, created.status());
        assertTrue(created.body().contains("license"), created.body());
        assertEquals(403, call("GET", "/v2/groups", null, admin).status());
        assertEquals(403, call("GET", "/v2/groups/v2-unlicensed", null, admin).status());
        assertEquals(403, call("PATCH", "/v2/groups/v2-unlicensed/members", "{\"add\":[\"admin\"]}", admin).status());
        assertEquals(403, call("DELETE", "/v2/groups/v2-unlicensed", null, admin).status());
    }

    @Test
    void movesTheGroupsOfARealmToAnother() throws Exception {
        // Removes a group left by an earlier run so that the create below starts clean.
        if (!groupsService.findByNames(List.of("v2-jira-devs"), false).isEmpty()) {
            groupsService.deleteAnonymous("v2-jira-devs");
        }
        groupsService.createGroupWithUsers(GroupSpec.builder().name("v2-jira-devs").realm(Realm.JIRA).build(), Set.of());
        // The same call with the admin user's token is refused. Only the service admin token may
        // move realms.
        assertEquals(403, call("PUT", "/v2/groups/realms/JIRA/update/SCIM", null, bearer(tokenOf("admin", "password", "{}"))).status());

        Answer moved = call("PUT", "/v2/groups/realms/JIRA/update/SCIM", null, bearer(serviceAdminToken("router@v2groups")));
        assertEquals(200, moved.status());
        // Only the end of the message is checked, because the count before it depends on how many
        // groups of the realm exist.
        assertTrue(moved.body().endsWith("group(s) successfully updated with realm SCIM"), moved.body());
        assertEquals(Realm.SCIM, groupsService.findByNameAnonymous("v2-jira-devs").getRealm());
        // Deleted at the end so that reruns start without it.
        groupsService.deleteAnonymous("v2-jira-devs");
    }
}
