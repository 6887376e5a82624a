package de.alrovia.scim.sdk.keycloak.scim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.alrovia.scim.sdk.keycloak.KeycloakTestServer;
import de.alrovia.scim.sdk.keycloak.ScimTestRealm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpRequest;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * the SCIM server of a realm admits the realm's bearer tokens only, limits the clients to their own resources if the
 * service provider says so, and records admin events of its changes
 */
public class AccessIT
{

  private static final String GROUP = "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:Group\"],"
                                      + "\"displayName\":\"%s\"}";

  @Test
  public void testTokensOfTheRealmOnly() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    ScimTestRealm realm = new ScimTestRealm("access-it");
    realm.enableScim();
    assertEquals(401, server.get("/realms/access-it/scim/v2/Users", null).statusCode());
    assertEquals(401, server.get("/realms/access-it/scim/v2/Users", server.adminToken()).statusCode());
    assertEquals(200, realm.scim("GET", "/Users", null).statusCode());
  }

  @Test
  public void testTokensOfTheConfiguredRemoteIssuer() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    ScimTestRealm issuer = new ScimTestRealm("issuer-it");
    ScimTestRealm realm = new ScimTestRealm("remote-token-it");
    String issuerUrl = server.baseUrl() + "/realms/issuer-it";
    String body = "{\"schemas\":[\"" + ScimTestRealm.SERVICE_PROVIDER_SCHEMA + "\"],\"active\":true,"
                  + "\"remoteAuthTokenConfig\":{\"issuer\":\"" + issuerUrl + "\",\"jwkUrl\":\"" + issuerUrl
                  + "/protocol/openid-connect/certs\"}}";
    assertEquals(201, realm.backend("POST", "/KeycloakServiceProviderConfig", body).statusCode());
    assertEquals(200,
                 server.get("/realms/remote-token-it/scim/v2/Users", issuer.clientToken()).statusCode());
    assertEquals(401, server.get("/realms/remote-token-it/scim/v2/Users", server.adminToken()).statusCode());
  }

  @Test
  public void testLimitedClientAccessAndAdminEvents() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    ScimTestRealm realm = new ScimTestRealm("limited-it");
    server.adminApi("PUT", "/limited-it", "{\"adminEventsEnabled\":true,\"adminEventsDetailsEnabled\":true}");
    String body = "{\"schemas\":[\"" + ScimTestRealm.SERVICE_PROVIDER_SCHEMA + "\"],\"active\":true,"
                  + "\"limitClientAccess\":true}";
    assertEquals(201, realm.backend("POST", "/KeycloakServiceProviderConfig", body).statusCode());
    server.adminApi("POST",
                    "/limited-it/clients",
                    "{\"clientId\":\"other-client\",\"secret\":\"other-secret\",\"publicClient\":false,"
                                           + "\"serviceAccountsEnabled\":true,\"standardFlowEnabled\":false}");
    String otherToken = server.token("limited-it",
                                     Map.of("grant_type", "client_credentials", "client_id", "other-client",
                                            "client_secret", "other-secret"));

    String id = realm.scim("POST", "/Groups", GROUP.formatted("owned"), 201).get("id").asText();
    assertEquals(200, realm.scim("PUT", "/Groups/" + id, GROUP.formatted("still-owned")).statusCode());
    assertEquals(403,
                 server.send("PUT", "/realms/limited-it/scim/v2/Groups/" + id, otherToken, GROUP.formatted("taken"))
                       .statusCode());

    String events = server.adminApi("GET", "/limited-it/admin-events?resourceTypes=GROUP", null).body();
    assertTrue(events.contains(id), events);
  }

  @Test
  public void testOrganizationsFromTheHeader() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    ScimTestRealm realm = new ScimTestRealm("organizations-it");
    server.adminApi("PUT", "/organizations-it", "{\"organizationsEnabled\":true}");
    server.adminApi("POST",
                    "/organizations-it/organizations",
                    "{\"name\":\"acme\",\"alias\":\"acme\",\"domains\":[{\"name\":\"acme.example\"}]}");
    String body = "{\"schemas\":[\"" + ScimTestRealm.SERVICE_PROVIDER_SCHEMA + "\"],\"active\":true,"
                  + "\"useOrganizations\":true}";
    assertEquals(201, realm.backend("POST", "/KeycloakServiceProviderConfig", body).statusCode());

    HttpRequest request = server.request("/realms/organizations-it/scim/v2/Users", realm.clientToken())
                                .header("Content-Type", "application/scim+json")
                                .header("KC-Organization-Aliases", "acme")
                                .POST(HttpRequest.BodyPublishers.ofString("{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\"],"
                                                                          + "\"userName\":\"employee\"}"))
                                .build();
    assertEquals(201, server.send(request).statusCode());
    String organizationId = KeycloakTestServer.MAPPER.readTree(server.adminApi("GET", "/organizations-it/organizations", null)
                                                                     .body())
                                                     .get(0)
                                                     .get("id")
                                                     .asText();
    String members = server.adminApi("GET", "/organizations-it/organizations/" + organizationId + "/members", null)
                           .body();
    assertTrue(members.contains("\"employee\""), members);
  }

  @Test
  public void testRolesOfTheResourceType() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    ScimTestRealm realm = new ScimTestRealm("type-roles-it");
    String serviceProviderId = realm.enableScim().get("id").asText();
    server.adminApi("POST", "/type-roles-it/roles", "{\"name\":\"scim-writer\"}");
    String role = server.adminApi("GET", "/type-roles-it/roles/scim-writer", null).body();
    String roleId = KeycloakTestServer.MAPPER.readTree(role).get("id").asText();
    for ( JsonNode type : KeycloakTestServer.MAPPER.readTree(realm.backend("GET", "/KeycloakResourceTypes", null).body())
                                                   .get("Resources") )
    {
      if (type.get("name").asText().equals("Group") && serviceProviderId.equals(type.path("serviceProviderId").asText()))
      {
        ObjectNode groupType = (ObjectNode)type;
        groupType.remove("meta");
        groupType.putArray("createRoles").addObject().put("id", roleId).put("name", "scim-writer");
        assertEquals(200, realm.backend("PUT", "/KeycloakResourceTypes/" + type.get("id").asText(), groupType.toString())
                               .statusCode());
      }
    }
    assertEquals(403, realm.scim("POST", "/Groups", GROUP.formatted("refused")).statusCode());

    String clientId = KeycloakTestServer.MAPPER.readTree(server.adminApi("GET", "/type-roles-it/clients?clientId=scim-client", null)
                                                               .body())
                                               .get(0)
                                               .get("id")
                                               .asText();
    String serviceAccount = KeycloakTestServer.MAPPER.readTree(server.adminApi("GET",
                                                                               "/type-roles-it/clients/" + clientId
                                                                                      + "/service-account-user",
                                                                               null)
                                                                     .body())
                                                     .get("id")
                                                     .asText();
    server.adminApi("POST", "/type-roles-it/users/" + serviceAccount + "/role-mappings/realm", "[" + role + "]");
    assertEquals(201, realm.scim("POST", "/Groups", GROUP.formatted("allowed")).statusCode());
  }
}
