/*
 * Tests the v2 permissions REST API on a server whose licence enables it. The tests cover create,
 * read, paging and bulk delete, replacing, patching and deleting one resource type, and refusal of
 * bad input. They also check that a grant changes what the user's login reports and how the
 * permission appears in the v1 principal view. Before each test a fresh perm-libs permission is
 * created with the admin's token, and every test starts from that state.
 */
package org.jalrenor.access.server.rest.resource.permission.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.stream.StreamSupport;

import org.jalrenor.access.server.LicensedServerTestBase;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * With a licence that enables the public APIs, which no run of the server can have.
 */
class PermissionsResourceV2LicensedTest extends LicensedServerTestBase {

    /**
     * One resource type, repo: user ann may READ, group perm-devs may READ and WRITE, and target
     * libs-local takes every path and the env attribute values prod and qa. Later assertions read
     * these values back unchanged.
     */
    private static final String LIBS = "{\"name\":\"perm-libs\",\"description\":\"libraries\",\"resources\":{\"repo\":{"
            + "\"actions\":{\"users\":{\"ann\":[\"READ\"]},\"groups\":{\"perm-devs\":[\"READ\",\"WRITE\"]}},"
            + "\"targets\":{\"libs-local\":{\"include_patterns\":[\"**\"],\"include_attributes\":{\"env\":[\"prod\",\"qa\"]}}}}}}";

    /**
     * Admin Authorization headers, rebuilt before each test and passed as the header argument of
     * call.
     */
    private String[] admin;

    @BeforeEach
    void libs() throws Exception {
        admin = bearer(tokenOf("admin", "password", "{}"));
        // A perm-libs left over from an earlier test would make the POST below answer 409, so it
        // is deleted first and the result ignored.
        call("DELETE", "/v2/permissions/perm-libs", null, admin);
        Answer created = call("POST", "/v2/permissions", LIBS, admin);
        assertEquals(201, created.status(), created.body());
    }

    @Test
    void createsReadsListsAndDeletesPermissions() throws Exception {
        // A second create with a name that already exists is refused as a conflict.
        assertEquals(409, call("POST", "/v2/permissions", LIBS, admin).status());
        JsonNode read = call("GET", "/v2/permissions/perm-libs", null, admin).json();
        assertEquals("admin", read.get("created_by").asText());
        // Attribute values come back as a JSON array in the order they were sent.
        assertEquals("[\"prod\",\"qa\"]", read.get("resources").get("repo").get("targets").get("libs-local").get("include_attributes").get("env").toString());

        call("POST", "/v2/permissions", "{\"name\":\"perm-m1\"}", admin);
        call("POST", "/v2/permissions", "{\"name\":\"perm-m2\"}", admin);
        // The cursor is exclusive: starting after perm-libs with limit 1 gives just perm-m1, and
        // the returned cursor is perm-m1. The next call from perm-m1 then yields cursor perm-m2.
        JsonNode page = call("GET", "/v2/permissions?cursor=perm-libs&limit=1", null, admin).json();
        assertEquals("perm-m1", page.get("cursor").asText());
        assertEquals("/access/api/v2/permissions/perm-m1", page.get("permissions").get(0).get("uri").asText());
        assertEquals("perm-m2", call("GET", "/v2/permissions?cursor=perm-m1&limit=1", null, admin).json().get("cursor").asText());
        // A limit of zero is rejected, not treated as an empty page.
        assertEquals(400, call("GET", "/v2/permissions?limit=0", null, admin).status());

        // Bulk delete takes the names in the body, not the path.
        assertEquals(204, call("DELETE", "/v2/permissions", "{\"permission_names\":[\"perm-m1\",\"perm-m2\"]}", admin).status());
        assertEquals(204, call("DELETE", "/v2/permissions/perm-libs", null, admin).status());
        assertEquals(404, call("GET", "/v2/permissions/perm-m1", null, admin).status());
        assertEquals(404, call("GET", "/v2/permissions/perm-libs", null, admin).status());
    }

    @Test
    void replacesPatchesAndDeletesOneResourceType() throws Exception {
        // The PUT names the resource type Build but the GET uses build, so the test expects
        // resource type names to match regardless of case.
        Answer put = call("PUT", "/v2/permissions/perm-libs/Build", "{\"actions\":{\"users\":{\"ann\":[\"READ\"]}},\"targets\":{\"nightly\":{}}}", admin);
        assertEquals(200, put.status(), put.body());
        assertTrue(call("GET", "/v2/permissions/perm-libs/build", null, admin).json().get("targets").has("nightly"));

        // The patch adds perm-bob, and the null value removes the perm-devs group entry. Entries
        // not named in the patch (ann, the targets) must survive, as the next assertions check.
        Answer patched = call("PATCH", "/v2/permissions/perm-libs/repo", "{\"actions\":{\"users\":{\"perm-bob\":[\"MANAGE\"]},\"groups\":{\"perm-devs\":null}}}", admin);
        assertEquals(200, patched.status(), patched.body());
        JsonNode repo = call("GET", "/v2/permissions/perm-libs/repo", null, admin).json();
        assertEquals("[\"READ\"]", repo.get("actions").get("users").get("ann").toString());
        assertEquals("[\"MANAGE\"]", repo.get("actions").get("users").get("perm-bob").toString());
        assertFalse(repo.get("actions").get("groups").has("perm-devs"));
        assertTrue(repo.get("targets").has("libs-local"));
        // An action list given as a string instead of an array is rejected.
        assertEquals(400, call("PATCH", "/v2/permissions/perm-libs/repo", "{\"actions\":{\"users\":{\"ann\":\"x\"}}}", admin).status());

        assertEquals(204, call("DELETE", "/v2/permissions/perm-libs/build", null, admin).status());
        assertEquals(404, call("GET", "/v2/permissions/perm-libs/build", null, admin).status());
        // PUT on an unknown permission answers 404 and does not create it.
        assertEquals(404, call("PUT", "/v2/permissions/perm-nothing/repo", "{}", admin).status());
    }

    @Test
    void refusesTheSuperUserAndUnknownFields() throws Exception {
        // The super user is refused in either case, Super here and super in the PUT below.
        assertEquals(400, call("POST", "/v2/permissions", "{\"name\":\"perm-super\",\"resources\":{\"repo\":{\"actions\":{\"users\":{\"Super\":[\"READ\"]}}}}}", admin).status());
        assertEquals(400, call("PUT", "/v2/permissions/perm-libs/repo", "{\"actions\":{\"users\":{\"super\":[\"READ\"]}}}", admin).status());
        // An unknown top-level field such as colour makes the request fail with 400 instead of
        // being ignored.
        assertEquals(400, call("POST", "/v2/permissions", "{\"name\":\"perm-odd\",\"colour\":\"red\"}", admin).status());
        // The refused create above must leave nothing behind.
        assertEquals(404, call("GET", "/v2/permissions/perm-super", null, admin).status());
    }

    @Test
    void aPermissionTakesEffectAndShowsInTheLegacyApi() throws Exception {
        createUser("perm-bob", "Bob-pass1");
        createUser("perm-cid", "Cid-pass1");
        // A new token is requested before and after the grant, and only perm-bob's canManage flips
        // after MANAGE on repo. perm-cid stays false.
        assertFalse(call("GET", "/v2/authentication/login", null, bearer(tokenOf("perm-bob", "Bob-pass1", "{}"))).json().get("canManage").asBoolean());
        call("PATCH", "/v2/permissions/perm-libs/repo", "{\"actions\":{\"users\":{\"perm-bob\":[\"MANAGE\"]}}}", admin);
        assertTrue(call("GET", "/v2/authentication/login", null, bearer(tokenOf("perm-bob", "Bob-pass1", "{}"))).json().get("canManage").asBoolean());
        assertFalse(call("GET", "/v2/authentication/login", null, bearer(tokenOf("perm-cid", "Cid-pass1", "{}"))).json().get("canManage").asBoolean());

        // The v1 principal view is read with a service admin token. orElseThrow fails the test if
        // perm-libs is absent. The entry is expected to be implicit, to take its display name from
        // the target, and to list perm-bob's actions.
        JsonNode legacy = call("POST", "/v1/permissions/principal", "{\"user_names\":[\"perm-bob\"]}", bearer(serviceAdminToken("router@permv2"))).json();
        JsonNode implicit = StreamSupport.stream(legacy.get("permissions").spliterator(), false)
                .filter(permission -> permission.get("id").asText().equals("perm-libs")).findFirst().orElseThrow();
        assertTrue(implicit.get("implicit").asBoolean());
        assertEquals("libs-local", implicit.get("display_name").asText());
        assertEquals("[\"MANAGE\"]", implicit.get("actions").get("user_actions").get("perm-bob").toString());
    }
}
