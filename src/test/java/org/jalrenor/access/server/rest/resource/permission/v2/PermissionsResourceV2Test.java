/*
 * Checks that without the licence every v2 permissions endpoint answers 403 for the admin, with a
 * body mentioning the licence, and 403 for an ordinary user. A call with no token is refused with
 * 401 before any licence check shows.
 */
package org.jalrenor.access.server.rest.resource.permission.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.Test;

class PermissionsResourceV2Test extends AccessServerTestBase {

    @Test
    void withoutALicenceEveryEndpointIsRefused() throws Exception {
        String[] admin = bearer(tokenOf("admin", "password", "{}"));
        Answer created = call("POST", "/v2/permissions", "{\"name\":\"perm-unlicensed\"}", admin);
        assertEquals(403, created.status());
        assertTrue(created.body().contains("license"), created.body());
        assertEquals(403, call("GET", "/v2/permissions", null, admin).status());
        assertEquals(403, call("GET", "/v2/permissions/perm-unlicensed/repo", null, admin).status());
        assertEquals(403, call("DELETE", "/v2/permissions/perm-unlicensed", null, admin).status());

        // No header argument, so the request carries no token.
        assertEquals(401, call("GET", "/v2/permissions", null).status());
        createUser("perm-uma", "Uma-pass1");
        assertEquals(403, call("GET", "/v2/permissions/perm-unlicensed", null, bearer(tokenOf("perm-uma", "Uma-pass1", "{}"))).status());
    }
}
