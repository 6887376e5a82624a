package de.alrovia.scim.sdk.keycloak.administration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.keycloak.KeycloakTestServer;
import de.alrovia.scim.sdk.keycloak.ScimTestRealm;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * the backend's service provider configuration enables and disables the SCIM server of a realm for a SCIM admin only
 */
public class ServiceProviderBackendIT
{

  @Test
  public void testServiceProviderLifecycleEnablesScim() throws Exception
  {
    ScimTestRealm realm = new ScimTestRealm("service-provider-it");
    KeycloakTestServer server = KeycloakTestServer.get();
    String path = "/realms/service-provider-it/scim/admin/backend/KeycloakServiceProviderConfig";
    // without a token the backend answers 401, and before SCIM is enabled the realm's SCIM
    // endpoint answers 404, so the later 200 shows that enabling took effect.
    assertEquals(401, server.get(path, null).statusCode());
    assertEquals(404, realm.scim("GET", "/Users", null).statusCode());

    // the id of the created service provider is used below for the read, the update and the
    // delete.
    String id = realm.enableScim().get("id").asText();
    assertEquals(200, realm.scim("GET", "/Users", null).statusCode());
    JsonNode list = KeycloakTestServer.MAPPER.readTree(realm.backend("GET", "/KeycloakServiceProviderConfig", null)
                                                            .body());
    assertFalse(list.get("Resources").isEmpty());
    assertEquals(200, realm.backend("GET", "/KeycloakServiceProviderConfig/" + id, null).statusCode());

    // the update sends only the schema and active false; an inactive service provider makes /Users
    // answer 404 again.
    String disabled = "{\"schemas\":[\"" + ScimTestRealm.SERVICE_PROVIDER_SCHEMA + "\"],\"active\":false}";
    assertEquals(200, realm.backend("PUT", "/KeycloakServiceProviderConfig/" + id, disabled).statusCode());
    assertEquals(404, realm.scim("GET", "/Users", null).statusCode());

    // the delete answers 204, and a later read of the same id gives 404.
    assertEquals(204, realm.backend("DELETE", "/KeycloakServiceProviderConfig/" + id, null).statusCode());
    assertEquals(404, realm.backend("GET", "/KeycloakServiceProviderConfig/" + id, null).statusCode());
  }

  @Test
  public void testUserWithoutScimAdminRoleIsRefused() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    server.createRealm("no-admin-it");
    server.adminApi("POST",
                    "/no-admin-it/users",
                    "{\"username\":\"plain\",\"enabled\":true,\"firstName\":\"Plain\",\"lastName\":\"User\","
                                          + "\"email\":\"plain@example.org\",\"credentials\":[{\"type\":\"password\","
                                          + "\"value\":\"plain-password\",\"temporary\":false}]}");
    String token = server.token("no-admin-it",
                                Map.of("grant_type", "password", "client_id", "admin-cli", "username",
                                                 "plain", "password", "plain-password"));
    // this user has a valid password token of the realm but lacks the scim-admin role, so the
    // answer is 403, not 401.
    assertEquals(403,
                 server.get("/realms/no-admin-it/scim/admin/backend/KeycloakServiceProviderConfig", token)
                       .statusCode());
  }
}
