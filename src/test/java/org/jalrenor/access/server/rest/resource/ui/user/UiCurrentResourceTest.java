/*
 * Reads the current user and stores per-user UI state at /ui/user, going through a service-admin
 * token with X-Origin-Username naming the user. The name anonymous gets existsInDB false, a call
 * without that header gets 403, and the user's own token is refused as well.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.Test;

/**
 * The caller's own user and UI state at /ui/user.
 */
class UiCurrentResourceTest extends AccessServerTestBase {

    @Test
    void answersTheCurrentUserAndKeepsItsUiState() throws Exception {
        createUser("uiu-cole", "Cole-pass1");
        String serviceAdmin = "Bearer " + serviceAdminToken("router@uiucurrent");
        JsonNode cole = call("GET", "/ui/user/current", null, "Authorization", serviceAdmin, "X-Origin-Username", "uiu-cole").json();
        assertEquals("uiu-cole", cole.get("name").asText());
        assertTrue(cole.get("existsInDB").asBoolean());
        JsonNode anonymous = call("GET", "/ui/user/current", null, "Authorization", serviceAdmin, "X-Origin-Username", "anonymous").json();
        assertFalse(anonymous.get("existsInDB").asBoolean());
        assertEquals(403, call("GET", "/ui/user/current", null, "Authorization", serviceAdmin).status());

        // The UI state is stored as given and read back for the same user; here the theme key
        // makes the round trip.
        assertEquals(200, call("PUT", "/ui/user/ui_state", "{\"theme\":\"dark\"}", "Authorization", serviceAdmin, "X-Origin-Username", "uiu-cole").status());
        assertEquals("dark", call("GET", "/ui/user/ui_state", null, "Authorization", serviceAdmin, "X-Origin-Username", "uiu-cole").json().get("theme").asText());
        assertEquals(403, call("GET", "/ui/user/ui_state", null, bearer(tokenOf("uiu-cole", "Cole-pass1", "{}"))).status());
    }
}
