package org.jalrenor.access.server.rest.resource.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.rest.resource.ui.github.UiGithubResource;
import org.jalrenor.access.server.rest.resource.ui.github.oidc.UiGithubOIDCSubResource;
import org.jalrenor.access.server.service.environments.EnvironmentServiceV2;
import org.jalrenor.access.server.service.integration.github.GithubService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.license.Product;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.jalrenor.stubs.github.GithubStandIn;
import org.jalrenor.stubs.oidc.OidcProviderStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The OIDC and GitHub jobs behind {@code @Entitled}, reached in a server of its own whose licence
 * service (replaced here) grants every licence, and which serves the SaaS-only /ui/github; the OIDC
 * provider and GitHub are their stand-ins.
 */
@Import(OIDCLicensedTest.Licensed.class)
class OIDCLicensedTest extends AccessServerTestBase {

    /**
     * Body of a token-exchange request; formatted fills provider_name first and subject_token
     * second, and the last test of the exchange swaps its grant type by plain text replacement.
     */
    private static final String EXCHANGE = "{\"grant_type\":\"urn:ietf:params:oauth:grant-type:token-exchange\","
            + "\"subject_token_type\":\"urn:ietf:params:oauth:token-type:id_token\",\"provider_name\":\"%s\",\"subject_token\":\"%s\"}";
    private static final OidcProviderStandIn PROVIDER;
    private static final GithubStandIn GITHUB;
    private static final Path GITHUB_KEY;

    static {
        try {
            PROVIDER = OidcProviderStandIn.start(0);
            GITHUB_KEY = Files.createTempFile("github-app", ".pem");
            GITHUB = GithubStandIn.start(0, "4242", GITHUB_KEY);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Platform admin token, renewed before each test.
     */
    private String admin;
    /**
     * Service-admin token, renewed before each test; the /ui endpoints are called with it.
     */
    private String service;

    @TestConfiguration
    static class Licensed {

        @Bean
        @Primary
        LegacyLicenseService licensedLicenseService() {
            return new LegacyLicenseService() {
                @Override
                public void assertSufficientLicense(Product.Type type) {
                }

                @Override
                public void assertSufficientSubscription(SubscriptionType subscriptionType) {
                }
            };
        }

        /**
         * Builds the /ui/github resource in this context from the existing OIDC sub-resource,
         * GitHub service and environment service beans; OIDCResourceTest, which lacks this
         * configuration, expects 404 on /ui/github.
         */
        @Bean
        UiGithubResource saasGithubResource(UiGithubOIDCSubResource oidc, GithubService github, EnvironmentServiceV2 environments) {
            return new UiGithubResource(oidc, github, environments);
        }
    }

    @DynamicPropertySource
    static void outsideHosts(DynamicPropertyRegistry registry) {
        registry.add("access.github.api-url", GITHUB::url);
        registry.add("access.github.app-id", () -> "4242");
        registry.add("access.github.app-private-key-file", GITHUB_KEY::toString);
        registry.add("access.github.oidc-issuer-url", PROVIDER::issuer);
        registry.add("access.platform.custom-base-url", () -> "http://127.0.0.1:8040");
    }

    @AfterAll
    static void stopStandIns() {
        PROVIDER.stop();
        GITHUB.stop();
    }

    @BeforeEach
    void tokens() throws Exception {
        admin = tokenOf("admin", "password", "{}");
        service = serviceAdminToken("router@oidc-licensed");
    }

    /**
     * First deletes any earlier provider of that name, ignoring the status, so a rerun starts
     * clean. extra is spliced into the JSON just after issuer_url, so it must be empty or begin
     * with a comma.
     */
    private void provider(String name, String extra) throws Exception {
        call("DELETE", "/v1/oidc/" + name, null, bearer(admin));
        Answer created = call("POST", "/v1/oidc", "{\"name\":\"" + name + "\",\"issuer_url\":\"" + PROVIDER.issuer() + "\"" + extra + "}", bearer(admin));
        assertEquals(200, created.status(), created.body());
    }

    /**
     * The caller's token decides what the mapping may target; the project checks below send a
     * project admin's token instead of the admin's.
     */
    private Answer mapping(String provider, String body, String token) throws Exception {
        return call("POST", "/v1/oidc/" + provider + "/identity_mappings", body, bearer(token));
    }

    /**
     * Sent with no Authorization header, so the exchange is accepted or refused on the provider's
     * ID token alone.
     */
    private Answer exchange(String provider, String idToken) throws Exception {
        return call("POST", "/v1/oidc/token", EXCHANGE.formatted(provider, idToken));
    }

    @Test
    void managesProviderConfigs() throws Exception {
        provider("lic-crud", ",\"provider_type\":\"generic\",\"audience\":\"ci\"");
        // Provider names clash regardless of case: LIC-CRUD conflicts with lic-crud and gets 409.
        assertEquals(409, call("POST", "/v1/oidc", "{\"name\":\"LIC-CRUD\",\"issuer_url\":\"http://other\"}", bearer(admin)).status());
        // A provider_type of GitHub is refused with 400 on this endpoint; GitHub providers are
        // made through /ui/github/oidc in the last test.
        assertEquals(400, call("POST", "/v1/oidc", "{\"name\":\"lic-gh\",\"issuer_url\":\"http://gh\",\"provider_type\":\"GitHub\"}", bearer(admin)).status());
        assertEquals("ci", call("GET", "/v1/oidc/lic-crud", null, bearer(admin)).json().get("audience").asText());
        assertTrue(call("GET", "/v1/oidc", null, bearer(admin)).body().contains("\"lic-crud\""));

        // The body's name must match the path. other gives 400, while LIC-CRUD is accepted, and
        // the reply keeps the stored lowercase name.
        assertEquals(400, call("PUT", "/v1/oidc/lic-crud", "{\"name\":\"other\",\"issuer_url\":\"http://x\"}", bearer(admin)).status());
        Answer updated = call("PUT", "/v1/oidc/lic-crud", "{\"name\":\"LIC-CRUD\",\"issuer_url\":\"" + PROVIDER.issuer() + "\",\"description\":\"changed\"}", bearer(admin));
        assertEquals(200, updated.status(), updated.body());
        assertEquals("lic-crud", updated.json().get("name").asText());
        assertEquals("changed", call("GET", "/v1/oidc/lic-crud", null, bearer(admin)).json().get("description").asText());

        assertEquals(204, call("DELETE", "/v1/oidc/lic-crud", null, bearer(admin)).status());
        assertEquals(404, call("GET", "/v1/oidc/lic-crud", null, bearer(admin)).status());
    }

    @Test
    void uiListsProvidersTemplatesAndClaims() throws Exception {
        // Removes any earlier lic-ui first, ignoring the status. Through /ui the mapping's claims
        // are a JSON string rather than an object, and they are read back as a string and parsed
        // again below.
        call("DELETE", "/ui/oidc/lic-ui", null, bearer(service));
        Answer created = call("POST", "/ui/oidc", "{\"name\":\"lic-ui\",\"issuer_url\":\"" + PROVIDER.issuer() + "\"}", bearer(service));
        assertEquals(200, created.status(), created.body());
        assertEquals(200, call("POST", "/ui/oidc/lic-ui/identity_mappings", "{\"name\":\"ui-map\",\"claims\":\"{\\\"sub\\\":\\\"ci\\\"}\","
                + "\"token_spec\":{\"username\":\"admin\",\"expiry\":30}}", bearer(service)).status());

        // Keeps the last provider named lic-ui; if none is listed, mine stays null and the next
        // line throws a NullPointerException.
        JsonNode listed = call("GET", "/ui/oidc", null, bearer(service)).json();
        JsonNode mine = null;
        for (JsonNode provider : listed) {
            mine = "lic-ui".equals(provider.get("name").asText()) ? provider : mine;
        }
        assertEquals(1, mine.get("mapping_count").asInt());
        assertTrue(mine.get("can_write_mappings").asBoolean());

        JsonNode mapping = call("GET", "/ui/oidc/lic-ui/identity_mappings/ui-map", null, bearer(service)).json();
        assertEquals(30, mapping.get("token_spec").get("expiry").asInt());
        assertEquals("ci", JSON.readTree(mapping.get("claims").asText()).get("sub").asText());
        // The mapping was made without a project, and it is counted under project_key default but
        // not under all_projects.
        assertEquals(1, call("GET", "/ui/oidc/lic-ui/identity_mappings?project_key=default", null, bearer(service)).json().size());
        assertEquals(0, call("GET", "/ui/oidc/lic-ui/identity_mappings?project_key=all_projects", null, bearer(service)).json().size());

        assertTrue(call("GET", "/ui/oidc/templates", null, bearer(service)).body().contains("\"GitHub\""));
        Answer claims = call("GET", "/ui/oidc/lic-ui/claims", null, bearer(admin));
        assertEquals(200, claims.status(), claims.body());
        assertTrue(claims.json().get("claims_supported").toString().contains("\"repository\""));
        assertEquals(404, call("GET", "/ui/oidc/lic-none/claims", null, bearer(admin)).status());
    }

    @Test
    void identityMappingsAreCheckedListedInPriorityOrderAndKeptToTheirProject() throws Exception {
        // Passing an empty extra gives a provider with only a name and issuer_url.
        provider("lic-map", "");
        // Both projects are deleted, ignoring the status, and created anew, so the 201 holds on
        // every run.
        for (String key : List.of("oidcp1", "oidcp2")) {
            call("DELETE", "/v1/projects/" + key, null, bearer(admin));
            assertEquals(201, call("POST", "/v1/projects", "{\"display_name\":\"" + key + " project\",\"project_key\":\"" + key + "\"}", bearer(admin)).status());
        }
        // The new user becomes Project Admin of oidcp1 only; the 403 cases below rely on that user
        // having no role in oidcp2.
        createUser("olga-oidc", "Olga-pass1");
        assertEquals(200, call("PUT", "/v1/projects/oidcp1/users/olga-oidc", "{\"roles\":[\"Project Admin\"]}", bearer(admin)).status());
        String olga = tokenOf("olga-oidc", "Olga-pass1", "{}");

        assertEquals(200, mapping("lic-map", "{\"name\":\"second\",\"priority\":2,\"claims\":{\"sub\":\"b\"},\"token_spec\":{\"username\":\"admin\"}}", admin).status());
        assertEquals(200, mapping("lic-map", "{\"name\":\"first\",\"priority\":1,\"claims\":{\"sub\":\"a\"},\"token_spec\":{\"username\":\"admin\"}}", admin).status());
        // A project admin may add a mapping whose scope names a role in that project, and the
        // reply records oidcp1 as its project_key.
        Answer p1 = mapping("lic-map", "{\"name\":\"p1-map\",\"priority\":3,\"claims\":{\"sub\":\"c\"},"
                + "\"token_spec\":{\"scope\":\"applied-permissions/roles:oidcp1:Developer\"}}", olga);
        assertEquals(200, p1.status(), p1.body());
        assertEquals("oidcp1", p1.json().get("project_key").asText());
        // p2-map gives no priority and is listed after p1-map, whose priority is 3.
        assertEquals(200, mapping("lic-map", "{\"name\":\"p2-map\",\"claims\":{\"sub\":\"d\"},"
                + "\"token_spec\":{\"scope\":\"applied-permissions/roles:oidcp2:Developer\"}}", admin).status());

        // findValuesAsText collects every name field at any depth, in document order; the token
        // specs use username, so only mapping names are collected.
        JsonNode all = call("GET", "/v1/oidc/lic-map/identity_mappings", null, bearer(admin)).json();
        assertEquals(List.of("first", "second", "p1-map", "p2-map"), all.findValuesAsText("name"));
        // The project admin, filtering by oidcp1, sees just the mapping tied to that project.
        assertEquals(List.of("p1-map"), call("GET", "/v1/oidc/lic-map/identity_mappings?project_key=oidcp1", null, bearer(olga)).json().findValuesAsText("name"));

        // the token spec checks: name, scope, expiry, and a project the caller manages
        assertEquals(409, mapping("lic-map", "{\"name\":\"FIRST\",\"claims\":{\"sub\":\"a\"},\"token_spec\":{\"username\":\"admin\"}}", admin).status());
        // A name containing a space is refused with 400.
        assertEquals(400, mapping("lic-map", "{\"name\":\"bad name\",\"claims\":{\"sub\":\"a\"},\"token_spec\":{\"username\":\"admin\"}}", admin).status());
        // A scope that does not parse is refused with 400.
        assertEquals(400, mapping("lic-map", "{\"name\":\"bad-scope\",\"claims\":{\"sub\":\"a\"},\"token_spec\":{\"scope\":\"nonsense\"}}", admin).status());
        // expires_in of 86401 seconds, one more than a day of 86400 seconds, is refused with 400.
        assertEquals(400, mapping("lic-map", "{\"name\":\"long\",\"claims\":{\"sub\":\"a\"},\"token_spec\":{\"username\":\"admin\",\"expires_in\":86401}}", admin).status());
        // The project admin of oidcp1 cannot point a mapping at an oidcp2 role and gets 403.
        assertEquals(403, mapping("lic-map", "{\"name\":\"p2-other\",\"claims\":{\"sub\":\"a\"},"
                + "\"token_spec\":{\"scope\":\"applied-permissions/roles:oidcp2:Developer\"}}", olga).status());

        // the project check on the returned mapping
        assertEquals(200, call("GET", "/v1/oidc/lic-map/identity_mappings/p1-map", null, bearer(olga)).status());
        // Reading or deleting a mapping of a project the caller does not manage is refused with
        // 403, while the caller's own project mapping reads with 200.
        assertEquals(403, call("GET", "/v1/oidc/lic-map/identity_mappings/p2-map", null, bearer(olga)).status());
        assertEquals(403, call("DELETE", "/v1/oidc/lic-map/identity_mappings/p2-map", null, bearer(olga)).status());

        // Renaming through PUT is refused with 400: the body's name must be the path's name.
        assertEquals(400, call("PUT", "/v1/oidc/lic-map/identity_mappings/first", "{\"name\":\"second\",\"claims\":{\"sub\":\"a\"},\"token_spec\":{\"username\":\"admin\"}}", bearer(admin)).status());
        // Setting first's priority to 9 moves it behind the others, so second heads the listing on
        // the next line.
        assertEquals(200, call("PUT", "/v1/oidc/lic-map/identity_mappings/first", "{\"priority\":9,\"claims\":{\"sub\":\"a\"},\"token_spec\":{\"username\":\"admin\"}}", bearer(admin)).status());
        assertEquals("second", call("GET", "/v1/oidc/lic-map/identity_mappings", null, bearer(admin)).json().get(0).get("name").asText());
        assertEquals(204, call("DELETE", "/v1/oidc/lic-map/identity_mappings/first", null, bearer(admin)).status());
        assertEquals(404, call("GET", "/v1/oidc/lic-map/identity_mappings/first", null, bearer(admin)).status());
    }

    @Test
    void exchangesAProviderTokenThroughTheFirstMatchingMapping() throws Exception {
        // The provider expects audience access-ci, so the minted tokens below are accepted only if
        // their aud matches.
        provider("lic-exchange", ",\"audience\":\"access-ci\"");
        createUser("oidc-ci-user", "Ci-user-pass1");
        // by-repo matches one repository exactly and maps to a fixed user with expires_in 600.
        // by-owner matches any octo-org repository and derives a group from the repository_owner
        // claim.
        assertEquals(200, mapping("lic-exchange", "{\"name\":\"by-repo\",\"priority\":1,\"claims\":{\"repository\":\"octo-org/api\"},"
                + "\"token_spec\":{\"username\":\"oidc-ci-user\",\"expires_in\":600}}", admin).status());
        assertEquals(200, mapping("lic-exchange", "{\"name\":\"by-owner\",\"priority\":5,\"claims\":{\"repository\":\"octo-org/*\"},"
                + "\"token_spec\":{\"groups_pattern\":\"{{repository_owner}}-ci\"}}", admin).status());
        String api = PROVIDER.mint("{\"sub\":\"repo:octo-org/api\",\"aud\":\"access-ci\",\"repository\":\"octo-org/api\",\"repository_owner\":\"octo-org\"}", 300);

        // The api token matches both mappings. by-repo has priority 1 against 5, so it wins: the
        // username is the mapped user and expires_in is that spec's 600.
        Answer exchanged = exchange("lic-exchange", api);
        assertEquals(200, exchanged.status(), exchanged.body());
        assertEquals("oidc-ci-user", exchanged.json().get("username").asText());
        assertEquals(600, exchanged.json().get("expires_in").asInt());
        assertEquals("urn:ietf:params:oauth:token-type:access_token", exchanged.json().get("issued_token_type").asText());
        // The issued access token works as a bearer, and /v1/tokens/me shows its subject ending in
        // the mapped user's path.
        JsonNode me = call("GET", "/v1/tokens/me", null, bearer(exchanged.json().get("access_token").asText())).json();
        assertTrue(me.get("subject").asText().endsWith("/users/oidc-ci-user"), me.toString());

        // The web token matches only by-owner. That spec names no user, and the reply's username
        // is the token's sub. The group pattern gives octo-org plus -ci, which shows up in
        // /v1/tokens/me.
        String web = PROVIDER.mint("{\"sub\":\"repo:octo-org/web\",\"aud\":\"access-ci\",\"repository\":\"octo-org/web\",\"repository_owner\":\"octo-org\"}", 300);
        JsonNode byOwner = exchange("lic-exchange", web).json();
        assertEquals("repo:octo-org/web", byOwner.get("username").asText());
        assertTrue(call("GET", "/v1/tokens/me", null, bearer(byOwner.get("access_token").asText())).body().contains("octo-org-ci"));

        // priority: the owner mapping, tried first, now takes the api repository too
        assertEquals(200, call("PUT", "/v1/oidc/lic-exchange/identity_mappings/by-owner", "{\"priority\":0,\"claims\":{\"repository\":\"octo-org/*\"},"
                + "\"token_spec\":{\"groups_pattern\":\"{{repository_owner}}-ci\"}}", bearer(admin)).status());
        // After the priority change the same api token goes through by-owner, so the username is
        // now the token's sub.
        assertEquals("repo:octo-org/api", exchange("lic-exchange", api).json().get("username").asText());

        // Rebuilds the api token with octo-org/api replaced by octo-org/web in the claims, keeping
        // the original header and signature. The signature no longer fits, and the exchange gets
        // 401.
        String[] parts = api.split("\\.");
        String forged = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(new String(Base64.getUrlDecoder().decode(parts[1]),
                StandardCharsets.UTF_8).replace("octo-org/api", "octo-org/web").getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
        assertEquals(401, exchange("lic-exchange", forged).status());
        // A repository that no mapping matches, and then a wrong audience, each get 401.
        assertEquals(401, exchange("lic-exchange", PROVIDER.mint("{\"sub\":\"x\",\"aud\":\"access-ci\",\"repository\":\"other-org/x\"}", 300)).status());
        assertEquals(401, exchange("lic-exchange", PROVIDER.mint("{\"sub\":\"x\",\"aud\":\"elsewhere\",\"repository\":\"octo-org/api\"}", 300)).status());
        // Replacing the grant type text with password turns the request into a 400 rather than a
        // 401.
        assertEquals(400, call("POST", "/v1/oidc/token", EXCHANGE.formatted("lic-exchange", api).replace("token-exchange", "password")).status());
    }

    @Test
    void githubRepositoriesOrganizationsAndDependabot() throws Exception {
        assertEquals(4, call("GET", "/ui/github/repositories", null, bearer(service)).json().size());
        assertEquals(List.of("demo-org", "octo-org"), List.of(JSON.treeToValue(call("GET", "/ui/github/orgs", null, bearer(service)).json(), String[].class)));
        // Looking up an organization by a known id returns its name; id 1 gives 404.
        assertEquals("octo-org", call("GET", "/ui/github/orgs/5001", null, bearer(service)).json().get("organization").asText());
        assertEquals(404, call("GET", "/ui/github/orgs/1", null, bearer(service)).status());
        assertTrue(call("GET", "/ui/github/installations/_/exists", null, bearer(service)).json().get("integration").asBoolean());

        // Three matching repositories with limit 2 make two pages, since 3 divided by 2 rounds up
        // to 2. Page 2 holds only the third repository, web. Page 0 is refused with 400.
        JsonNode page = call("POST", "/ui/github/repositories/octo-org/search", "{\"filter\":\"\",\"page\":2,\"limit\":2}", bearer(service)).json();
        assertEquals(3, page.get("totalCount").asInt());
        assertEquals(2, page.get("lastPage").asInt());
        assertEquals(List.of("web"), page.get("repositories").findValuesAsText("name"));
        assertEquals(400, call("POST", "/ui/github/repositories/octo-org/search", "{\"page\":0}", bearer(service)).status());

        JsonNode session = call("GET", "/ui/github/session_installation_id", null, bearer(service)).json();
        // The central_url handed back ends with state= followed by the same session_key returned
        // beside it.
        assertTrue(session.get("central_url").asText().endsWith("state=" + session.get("session_key").asText()));

        // The dependabot flag written with PUT reads back as true. The last line shows a platform
        // admin is refused /ui/github with 403.
        assertEquals(200, call("PUT", "/ui/github/dependabot/config", "{\"enable\":true}", bearer(service)).status());
        assertTrue(call("GET", "/ui/github/dependabot/config", null, bearer(service)).json().get("enable").asBoolean());
        assertEquals(403, call("GET", "/ui/github/repositories", null, bearer(admin)).status());
    }

    @Test
    void githubOidcIntegrationsMakeAProviderAMappingAndAPullRequest() throws Exception {
        createUser("oidc-gh-user", "Gh-user-pass1");
        String repository = "{\"id\":\"1\",\"name\":\"api\",\"url\":\"https://github.example/octo-org/api\",\"installation_id\":\"101\","
                + "\"organization\":\"octo-org\",\"default_branch\":\"main\"}";
        // async=false makes the reply wait for the work, so the pull request list can already show
        // CREATED. with_prs asks for a pull request per repository, and the token spec becomes the
        // mapping's spec.
        Answer created = call("POST", "/ui/github/oidc?async=false", "{\"repositories\":[" + repository + "],\"with_prs\":true,"
                + "\"identity_mapping_token_spec\":{\"username\":\"oidc-gh-user\",\"expiry\":30}}", bearer(service));
        assertEquals(200, created.status(), created.body());
        assertEquals("CREATED", created.json().get("github_prlist").get(0).get("status").asText(), created.body());

        // The integration creates a provider named github-octo-org. Its pull request is number 1,
        // and syncing reports it open.
        JsonNode integration = call("GET", "/ui/github/oidc", null, bearer(service)).json().get("configurations").get(0);
        assertEquals("github-octo-org", integration.get("provider_name").asText());
        assertEquals(1, integration.get("pull_request").get("number").asInt());
        assertEquals("open", call("POST", "/ui/github/oidc/octo-org/api/pull_request/sync", null, bearer(service)).json().get("state").asText());
        // The mapping first reads expiry 30, as created; the PUT then sets 60 and returns 204 with
        // no body.
        assertEquals(30, call("GET", "/ui/github/oidc/octo-org/api/identity_mappings", null, bearer(service)).json().get("expiry").asInt());
        assertEquals(204, call("PUT", "/ui/github/oidc/octo-org/api/identity_mappings", "{\"username\":\"oidc-gh-user\",\"expiry\":60}", bearer(service)).status());

        // This token carries no aud and still exchanges. After the expiry of 60 set above, the
        // issued token's expires_in is 3600.
        String token = PROVIDER.mint("{\"sub\":\"repo:octo-org/api\",\"repository\":\"octo-org/api\",\"repository_owner\":\"octo-org\"}", 300);
        JsonNode exchanged = exchange("github-octo-org", token).json();
        assertEquals("oidc-gh-user", exchanged.get("username").asText());
        assertEquals(3600, exchanged.get("expires_in").asInt());
        // The repository claim is octo-org/api but repository_owner is evil, and the exchange is
        // refused with 401.
        String otherOrganization = PROVIDER.mint("{\"sub\":\"repo:evil/api\",\"repository\":\"octo-org/api\",\"repository_owner\":\"evil\"}", 300);
        assertEquals(401, exchange("github-octo-org", otherOrganization).status());

        // all with filter doc sets up every octo-org repository matching doc, which brings the
        // configurations to two; a pull request for docs can then be asked for separately and gets
        // 201.
        Answer all = call("POST", "/ui/github/oidc/octo-org", "{\"all\":true,\"filter\":\"doc\",\"identity_mapping_token_spec\":{\"username\":\"oidc-gh-user\"}}", bearer(service));
        assertEquals(200, all.status(), all.body());
        assertEquals(2, call("GET", "/ui/github/oidc", null, bearer(service)).json().get("configurations").size());
        assertEquals(201, call("POST", "/ui/github/oidc/octo-org/docs/pull_request", null, bearer(service)).status());

        // Each integration deletes once with 204, and docs again gives 404. Once both are gone,
        // github-octo-org no longer appears among the /v1/oidc providers.
        assertEquals(204, call("DELETE", "/ui/github/oidc/octo-org/api", null, bearer(service)).status());
        assertEquals(204, call("DELETE", "/ui/github/oidc/octo-org/docs", null, bearer(service)).status());
        assertEquals(404, call("DELETE", "/ui/github/oidc/octo-org/docs", null, bearer(service)).status());
        assertFalse(call("GET", "/v1/oidc", null, bearer(admin)).body().contains("github-octo-org"));
    }
}
