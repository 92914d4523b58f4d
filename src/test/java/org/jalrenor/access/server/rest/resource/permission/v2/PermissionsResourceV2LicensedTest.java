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

    private static final String LIBS = "{\"name\":\"p6-libs\",\"description\":\"libraries\",\"resources\":{\"repo\":{"
            + "\"actions\":{\"users\":{\"ann\":[\"READ\"]},\"groups\":{\"p6-devs\":[\"READ\",\"WRITE\"]}},"
            + "\"targets\":{\"libs-local\":{\"include_patterns\":[\"**\"],\"include_attributes\":{\"env\":[\"prod\",\"qa\"]}}}}}}";

    private String[] admin;

    @BeforeEach
    void libs() throws Exception {
        admin = bearer(tokenOf("admin", "password", "{}"));
        call("DELETE", "/v2/permissions/p6-libs", null, admin);
        Answer created = call("POST", "/v2/permissions", LIBS, admin);
        assertEquals(201, created.status(), created.body());
    }

    @Test
    void createsReadsListsAndDeletesPermissions() throws Exception {
        assertEquals(409, call("POST", "/v2/permissions", LIBS, admin).status());
        JsonNode read = call("GET", "/v2/permissions/p6-libs", null, admin).json();
        assertEquals("admin", read.get("created_by").asText());
        assertEquals("[\"prod\",\"qa\"]", read.get("resources").get("repo").get("targets").get("libs-local").get("include_attributes").get("env").toString());

        call("POST", "/v2/permissions", "{\"name\":\"p6-m1\"}", admin);
        call("POST", "/v2/permissions", "{\"name\":\"p6-m2\"}", admin);
        JsonNode page = call("GET", "/v2/permissions?cursor=p6-libs&limit=1", null, admin).json();
        assertEquals("p6-m1", page.get("cursor").asText());
        assertEquals("/access/api/v2/permissions/p6-m1", page.get("permissions").get(0).get("uri").asText());
        assertEquals("p6-m2", call("GET", "/v2/permissions?cursor=p6-m1&limit=1", null, admin).json().get("cursor").asText());
        assertEquals(400, call("GET", "/v2/permissions?limit=0", null, admin).status());

        assertEquals(204, call("DELETE", "/v2/permissions", "{\"permission_names\":[\"p6-m1\",\"p6-m2\"]}", admin).status());
        assertEquals(204, call("DELETE", "/v2/permissions/p6-libs", null, admin).status());
        assertEquals(404, call("GET", "/v2/permissions/p6-m1", null, admin).status());
        assertEquals(404, call("GET", "/v2/permissions/p6-libs", null, admin).status());
    }

    @Test
    void replacesPatchesAndDeletesOneResourceType() throws Exception {
        Answer put = call("PUT", "/v2/permissions/p6-libs/Build", "{\"actions\":{\"users\":{\"ann\":[\"READ\"]}},\"targets\":{\"nightly\":{}}}", admin);
        assertEquals(200, put.status(), put.body());
        assertTrue(call("GET", "/v2/permissions/p6-libs/build", null, admin).json().get("targets").has("nightly"));

        Answer patched = call("PATCH", "/v2/permissions/p6-libs/repo", "{\"actions\":{\"users\":{\"p6-bob\":[\"MANAGE\"]},\"groups\":{\"p6-devs\":null}}}", admin);
        assertEquals(200, patched.status(), patched.body());
        JsonNode repo = call("GET", "/v2/permissions/p6-libs/repo", null, admin).json();
        assertEquals("[\"READ\"]", repo.get("actions").get("users").get("ann").toString());
        assertEquals("[\"MANAGE\"]", repo.get("actions").get("users").get("p6-bob").toString());
        assertFalse(repo.get("actions").get("groups").has("p6-devs"));
        assertTrue(repo.get("targets").has("libs-local"));
        assertEquals(400, call("PATCH", "/v2/permissions/p6-libs/repo", "{\"actions\":{\"users\":{\"ann\":\"x\"}}}", admin).status());

        assertEquals(204, call("DELETE", "/v2/permissions/p6-libs/build", null, admin).status());
        assertEquals(404, call("GET", "/v2/permissions/p6-libs/build", null, admin).status());
        assertEquals(404, call("PUT", "/v2/permissions/p6-nothing/repo", "{}", admin).status());
    }

    @Test
    void refusesTheSuperUserAndUnknownFields() throws Exception {
        assertEquals(400, call("POST", "/v2/permissions", "{\"name\":\"p6-super\",\"resources\":{\"repo\":{\"actions\":{\"users\":{\"Super\":[\"READ\"]}}}}}", admin).status());
        assertEquals(400, call("PUT", "/v2/permissions/p6-libs/repo", "{\"actions\":{\"users\":{\"super\":[\"READ\"]}}}", admin).status());
        assertEquals(400, call("POST", "/v2/permissions", "{\"name\":\"p6-odd\",\"colour\":\"red\"}", admin).status());
        assertEquals(404, call("GET", "/v2/permissions/p6-super", null, admin).status());
    }

    @Test
    void aPermissionTakesEffectAndShowsInTheLegacyApi() throws Exception {
        createUser("p6-bob", "Bob-pass1");
        createUser("p6-cid", "Cid-pass1");
        assertFalse(call("GET", "/v2/authentication/login", null, bearer(tokenOf("p6-bob", "Bob-pass1", "{}"))).json().get("canManage").asBoolean());
        call("PATCH", "/v2/permissions/p6-libs/repo", "{\"actions\":{\"users\":{\"p6-bob\":[\"MANAGE\"]}}}", admin);
        assertTrue(call("GET", "/v2/authentication/login", null, bearer(tokenOf("p6-bob", "Bob-pass1", "{}"))).json().get("canManage").asBoolean());
        assertFalse(call("GET", "/v2/authentication/login", null, bearer(tokenOf("p6-cid", "Cid-pass1", "{}"))).json().get("canManage").asBoolean());

        JsonNode legacy = call("POST", "/v1/permissions/principal", "{\"user_names\":[\"p6-bob\"]}", bearer(serviceAdminToken("router@p6v2"))).json();
        JsonNode implicit = StreamSupport.stream(legacy.get("permissions").spliterator(), false)
                .filter(permission -> permission.get("id").asText().equals("p6-libs")).findFirst().orElseThrow();
        assertTrue(implicit.get("implicit").asBoolean());
        assertEquals("libs-local", implicit.get("display_name").asText());
        assertEquals("[\"MANAGE\"]", implicit.get("actions").get("user_actions").get("p6-bob").toString());
    }
}
