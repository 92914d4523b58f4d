/*
 * Tests the v1 projects API and its v2 companions through HTTP calls. Each test starts with
 * projects alpha and beta recreated and user paula made Project Admin of alpha only. The tests
 * rely on that fixed state. The tests cover project edits, member and role management, scoped
 * tokens, repository assignment and sharing, environments, global roles, lookup by role, and the
 * v2_only switch.
 */
package org.jalrenor.access.server.rest.resource.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ProjectResourceTest extends AccessServerTestBase {

    private static final String JSON = "Content-Type";

    /**
     * Used to mint a token with a hand-picked scope, which the login-based tokenOf cannot give.
     */
    @Autowired
    private TokenService tokenService;

    /**
     * Raw admin token string, wrapped with bearer at each call.
     */
    private String admin;

    @BeforeEach
    void projects() throws Exception {
        admin = tokenOf("admin", "password", "{}");
        // Deleting first lets the POST answer 201 even when an earlier test left the project in
        // place. This also undoes edits such as the manage_members change made by other tests.
        for (String key : List.of("alpha", "beta")) {
            call("DELETE", "/v1/projects/" + key, null, bearer(admin));
            Answer created = call("POST", "/v1/projects", "{\"display_name\":\"" + key + " project\",\"project_key\":\"" + key + "\"}", bearer(admin));
            assertEquals(201, created.status(), created.body());
        }
        createUser("paula", "Paula-pass1");
        assertEquals(200, call("PUT", "/v1/projects/alpha/users/paula", "{\"roles\":[\"Project Admin\"]}", bearer(admin)).status());
    }

    @Test
    void createsListsEditsAndDeletesProjects() throws Exception {
        // Both the project key and the display name must be unique: a clash on either is a
        // conflict.
        assertEquals(409, call("POST", "/v1/projects", "{\"display_name\":\"other\",\"project_key\":\"alpha\"}", bearer(admin)).status());
        assertEquals(409, call("POST", "/v1/projects", "{\"display_name\":\"alpha project\",\"project_key\":\"gamma\"}", bearer(admin)).status());

        // Only the given fields change: display_name keeps its value from creation.
        Answer edited = call("PUT", "/v1/projects/alpha", "{\"description\":\"first\",\"admin_privileges\":{\"manage_members\":false}}", bearer(admin));
        assertEquals(200, edited.status(), edited.body());
        assertEquals("first", edited.json().get("description").asText());
        assertEquals("alpha project", edited.json().get("display_name").asText());

        String listed = call("GET", "/v1/projects", null, bearer(admin)).body();
        assertTrue(listed.contains("\"project_key\":\"alpha\"") && listed.contains("\"project_key\":\"beta\""), listed);
        // paula only belongs to alpha, so her listing holds one project.
        assertEquals(1, call("GET", "/v1/projects", null, bearer(tokenOf("paula", "Paula-pass1", "{}"))).json().size());

        assertEquals(204, call("DELETE", "/v1/projects/beta", null, bearer(admin)).status());
        assertEquals(404, call("GET", "/v1/projects/beta", null, bearer(admin)).status());
    }

    @Test
    void projectAdminReachesOnlyItsProject() throws Exception {
        String paula = tokenOf("paula", "Paula-pass1", "{}");
        assertEquals(200, call("GET", "/v1/projects/alpha", null, bearer(paula)).status());
        assertEquals(403, call("GET", "/v1/projects/beta", null, bearer(paula)).status());
        // Being Project Admin of alpha does not allow deleting alpha.
        assertEquals(403, call("DELETE", "/v1/projects/alpha", null, bearer(paula)).status());

        assertEquals(200, call("GET", "/v1/projects/alpha/users", null, bearer(paula)).status());
        // With manage_members off, paula loses the member listing she had a line earlier.
        call("PUT", "/v1/projects/alpha", "{\"admin_privileges\":{\"manage_members\":false}}", bearer(admin));
        assertEquals(403, call("GET", "/v1/projects/alpha/users", null, bearer(paula)).status());
    }

    @Test
    void scopeOfTheAllowedScopeOpensTheMembersList() throws Exception {
        createUser("sam", "Sam-pass1");
        // The subject is the service id read from the home directory plus /users/sam.
        String subject = serviceId() + "/users/sam";
        // The scope grants read access to beta's user members only. The test expects 200 for beta
        // users, and 403 for alpha users and for beta groups.
        String scoped = tokenService.createToken(TokenSpec.create().subject(subject).scope(List.of("project:beta/members/users:r"))).getAccessToken().getTokenValue();
        assertEquals(200, call("GET", "/v1/projects/beta/users", null, bearer(scoped)).status());
        assertEquals(403, call("GET", "/v1/projects/alpha/users", null, bearer(scoped)).status());
        assertEquals(403, call("GET", "/v1/projects/beta/groups", null, bearer(scoped)).status());
    }

    @Test
    void managesMembersAndTheirRoles() throws Exception {
        createUser("mo", "Mo-pass1");
        String paula = tokenOf("paula", "Paula-pass1", "{}");
        assertEquals(201, call("POST", "/v1/projects/alpha/roles", "{\"name\":\"Reviewer\",\"actions\":[\"READ_MODEL_ML\"],\"environments\":[\"DEV\"]}", bearer(paula)).status());
        // Assigning a role that does not exist in the project answers 404.
        assertEquals(404, call("PUT", "/v1/projects/alpha/users/mo", "{\"roles\":[\"Missing\"]}", bearer(paula)).status());
        assertEquals(200, call("PUT", "/v1/projects/alpha/users/mo", "{\"roles\":[\"Reviewer\"]}", bearer(paula)).status());
        // The PUT replaces the member's role list, and the response keeps the order sent.
        Answer updated = call("PUT", "/v1/projects/alpha/users/mo", "{\"roles\":[\"Reviewer\",\"Project Admin\"]}", bearer(paula));
        assertEquals("[\"Reviewer\",\"Project Admin\"]", updated.json().get("roles").toString());
        assertEquals(2, call("GET", "/v1/projects/alpha/users/mo", null, bearer(paula)).json().get("roles").size());

        // This path uses user, not users. It reports admin true because mo now holds Project
        // Admin.
        assertEquals(true, call("GET", "/v1/projects/alpha/user/mo/admin", null, bearer(admin)).json().get("admin").asBoolean());
        // Removing admin here answers 205 and removes mo from the project entirely, as the
        // following 404 shows.
        assertEquals(205, call("DELETE", "/v1/projects/alpha/user/mo/admin", null, bearer(paula)).status());
        assertEquals(404, call("GET", "/v1/projects/alpha/users/mo", null, bearer(paula)).status());

        // The actions list is replaced, so READ_MODEL_ML is gone and only QUERY_MODEL_ML remains.
        Answer role = call("PUT", "/v1/projects/alpha/roles/Reviewer", "{\"description\":\"reads\",\"actions\":[\"QUERY_MODEL_ML\"]}", bearer(paula));
        assertEquals("[\"QUERY_MODEL_ML\"]", role.json().get("actions").toString());
        assertEquals(204, call("DELETE", "/v1/projects/alpha/roles/Reviewer", null, bearer(paula)).status());
        assertEquals(404, call("GET", "/v1/projects/alpha/roles/Reviewer", null, bearer(paula)).status());
    }

    @Test
    void assignsAndSharesRepositories() throws Exception {
        // The underscore stands in the project key position for repository calls. A repository
        // assigned to alpha cannot be attached to beta without force, hence the 409.
        assertEquals(204, call("PUT", "/v1/projects/_/attach/repositories/libs/alpha", null, bearer(admin)).status());
        assertEquals(409, call("PUT", "/v1/projects/_/attach/repositories/libs/beta", null, bearer(admin)).status());
        // Sharing read-only with beta is allowed while alpha holds the assignment.
        assertEquals(204, call("PUT", "/v1/projects/_/share/repositories/libs/beta?readOnly=true", null, bearer(admin)).status());
        assertEquals(204, call("PUT", "/v1/projects/_/attach/repositories/libs/environments/DEV", null, bearer(admin)).status());
        JsonNode repo = call("GET", "/v1/projects/_/repositories/libs", null, bearer(admin)).json();
        assertEquals("alpha", repo.get("assigned_to").asText());
        assertEquals("[\"beta\"]", repo.get("shared_with_projects").toString());
        assertEquals("[\"DEV\"]", repo.get("environments").toString());

        // With force=true the assignment moves from alpha to beta.
        assertEquals(204, call("PUT", "/v1/projects/_/attach/repositories/libs/beta?force=true", null, bearer(admin)).status());
        assertEquals("beta", call("GET", "/v1/projects/_/repositories/libs", null, bearer(admin)).json().get("assigned_to").asText());
        assertEquals(204, call("DELETE", "/v1/projects/_/attach/repositories/libs", null, bearer(admin)).status());
        // After detaching, assigned_to is present but null.
        assertTrue(call("GET", "/v1/projects/_/repositories/libs", null, bearer(admin)).json().get("assigned_to").isNull());
        assertEquals(404, call("GET", "/v1/projects/_/repositories/nothing", null, bearer(admin)).status());
    }

    @Test
    void managesProjectEnvironments() throws Exception {
        String paula = tokenOf("paula", "Paula-pass1", "{}");
        assertEquals(201, call("POST", "/v1/projects/alpha/environments", "{\"name\":\"QA\"}", bearer(paula)).status());
        // Environment names clash regardless of case: qa conflicts with QA.
        assertEquals(409, call("POST", "/v1/projects/alpha/environments", "{\"name\":\"qa\"}", bearer(paula)).status());
        assertEquals(200, call("POST", "/v1/projects/alpha/environments/QA/rename", "{\"new_name\":\"STAGING\"}", bearer(paula)).status());
        assertTrue(call("GET", "/v1/projects/alpha/environments", null, bearer(paula)).body().contains("STAGING"));
        assertEquals(204, call("DELETE", "/v1/projects/alpha/environments/STAGING", null, bearer(paula)).status());
        // paula is not a member of beta, so its environments are refused.
        assertEquals(403, call("GET", "/v1/projects/beta/environments", null, bearer(paula)).status());
    }

    @Test
    void globalRolesAndProjectsByRole() throws Exception {
        // Removes an Auditor left by an earlier run so the create answers 201.
        call("DELETE", "/v1/roles/Auditor", null, bearer(admin));
        assertEquals(201, call("POST", "/v1/roles", "{\"name\":\"Auditor\",\"actions\":[\"READ_MODEL_ML\"]}", bearer(admin)).status());
        assertEquals(200, call("PUT", "/v1/roles/Auditor", "{\"name\":\"Auditor\",\"description\":\"audits\",\"actions\":[\"READ_MODEL_ML\"]}", bearer(admin)).status());
        assertEquals("audits", call("GET", "/v1/roles/Auditor", null, bearer(admin)).json().get("description").asText());
        // A PUT without name still succeeds.
        assertEquals(200, call("PUT", "/v1/roles/Auditor", "{\"actions\":[\"READ_MODEL_ML\"]}", bearer(admin)).status());
        // paula may list global roles but may not create one.
        assertEquals(200, call("GET", "/v1/roles", null, bearer(tokenOf("paula", "Paula-pass1", "{}"))).status());
        assertEquals(403, call("POST", "/v1/roles", "{\"name\":\"X\"}", bearer(tokenOf("paula", "Paula-pass1", "{}"))).status());

        // Lookup by role returns the projects where that role is held. alpha is first because
        // paula holds Project Admin there. Auditor is held nowhere, which answers 404.
        JsonNode byRole = call("GET", "/v2/projects?role_name=Project%20Admin", null, bearer(admin)).json();
        assertEquals("alpha", byRole.get("projects").get(0).get("name").asText());
        assertEquals(404, call("GET", "/v2/projects?role_name=Auditor", null, bearer(admin)).status());
        assertEquals(204, call("DELETE", "/v1/roles/Auditor", null, bearer(admin)).status());
    }

    @Test
    void v2OnlyReadsAndWritesTheSecondStore() throws Exception {
        String service = serviceAdminToken("router@projects");
        // The admin user may not switch on v2_only, only the service token may.
        assertEquals(403, call("PUT", "/v2/projects/enable/v2_only", null, bearer(admin)).status());
        // The entities switch answers with the list of enabled entities.
        assertEquals("[\"projects\"]", call("POST", "/v2/projects/enable/entities/projects", null, bearer(service)).body());
        // The finally block deletes delta and switches v2_only and the projects entity off even if
        // an assertion fails. This leaves the default store for other tests.
        try {
            assertEquals("true", call("PUT", "/v2/projects/enable/v2_only", null, bearer(service)).body());
            assertEquals(201, call("POST", "/v1/projects", "{\"display_name\":\"delta project\",\"project_key\":\"delta\"}", bearer(admin)).status());
            assertEquals(200, call("GET", "/v1/projects/delta", null, bearer(admin)).status());
        } finally {
            call("DELETE", "/v1/projects/delta", null, bearer(admin));
            call("DELETE", "/v2/projects/enable/v2_only", null, bearer(service));
            call("DELETE", "/v2/projects/enable/entities/projects", null, bearer(service));
        }
        // Once the switches are off, delta must not be reachable through v1.
        assertEquals(404, call("GET", "/v1/projects/delta", null, bearer(admin)).status());
    }

    private String serviceId() throws Exception {
        // trim drops the trailing whitespace or newline around the stored id.
        return java.nio.file.Files.readString(HOME.resolve("etc/service_id")).trim();
    }
}
