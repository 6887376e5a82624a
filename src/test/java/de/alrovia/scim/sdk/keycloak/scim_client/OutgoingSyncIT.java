package de.alrovia.scim.sdk.keycloak.scim_client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.keycloak.KeycloakTestServer;
import de.alrovia.scim.sdk.keycloak.ScimTestRealm;

import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

/**
 * changes of a realm's users and groups reach its remote SCIM provider, the SCIM server of a second realm, through the
 * queued operations and the scheduled tasks
 */
public class OutgoingSyncIT
{

  static final String PROVIDER = "{\"schemas\":[\"urn:goldfish:params:scim:schemas:core:2.0:ScimRemoteProvider\"],"
                                         + "\"name\":\"sync-remote\",\"enabled\":true,\"baseUrl\":\"%1$s/scim/v2\","
                                         + "\"assignedRealm\":{\"realmId\":\"%2$s\"},\"useDefaultScimConfiguration\":true,"
                                         + "\"authenticationList\":[{\"authenticationType\":\"CLIENT_CREDENTIALS_GRANT\","
                                         + "\"clientId\":\"scim-client\",\"clientSecret\":\"scim-secret\","
                                         + "\"tokenEndpoint\":\"%1$s/protocol/openid-connect/token\"}]}";

  private final KeycloakTestServer server = KeycloakTestServer.get();

  /**
   * waits until the remote's list answer of the given path satisfies the condition
   */
  private JsonNode awaitRemote(ScimTestRealm remote, String path, Predicate<JsonNode> condition) throws Exception
  {
    JsonNode list = null;
    for ( int attempt = 0 ; attempt < 60 ; attempt++ )
    {
      list = remote.scim("GET", path, null, 200);
      if (condition.test(list))
      {
        return list;
      }
      Thread.sleep(500);
    }
    throw new AssertionError("the remote provider did not receive the change: " + list);
  }

  @Test
  public void testRoleFilterDecidesWhichUsersAreSent() throws Exception
  {
    ScimTestRealm remote = new ScimTestRealm("filter-remote-it");
    remote.enableScim();
    ScimTestRealm local = new ScimTestRealm("filter-local-it");
    String localId = KeycloakTestServer.MAPPER.readTree(server.adminApi("GET", "/filter-local-it", null).body())
                                              .get("id")
                                              .asText();
    server.adminApi("POST", "/filter-local-it/roles", "{\"name\":\"synced-role\"}");
    String provider = PROVIDER.formatted(server.baseUrl() + "/realms/filter-remote-it", localId);
    provider = provider.substring(0, provider.length() - 1)
               + ",\"urn:goldfish:params:scim:schemas:core:2.0:RemoteProviderFilter\":{\"userFiltering\":"
               + "{\"filterType\":\"ROLE\",\"comparatorValue\":\"synced-role\"}}}";
    String id = KeycloakTestServer.MAPPER.readTree(local.backend("POST", "/RemoteScimProviderConfig", provider).body())
                                         .get("id")
                                         .asText();
    assertEquals(200, local.backend("PUT", "/RemoteScimProviderConfig/" + id, provider).statusCode());

    server.adminApi("POST", "/filter-local-it/users", "{\"username\":\"without-role\",\"enabled\":true}");
    server.adminApi("POST", "/filter-local-it/users", "{\"username\":\"with-role\",\"enabled\":true}");
    String userId = KeycloakTestServer.MAPPER.readTree(server.adminApi("GET", "/filter-local-it/users?username=with-role", null)
                                                             .body())
                                             .get(0)
                                             .get("id")
                                             .asText();
    String role = server.adminApi("GET", "/filter-local-it/roles/synced-role", null).body();
    server.adminApi("POST", "/filter-local-it/users/" + userId + "/role-mappings/realm", "[" + role + "]");
    JsonNode users = awaitRemote(remote, "/Users", list -> list.get("totalResults").asInt() == 1);
    assertEquals("with-role", users.at("/Resources/0/userName").asText());

    server.adminApi("DELETE", "/filter-local-it/users/" + userId + "/role-mappings/realm", "[" + role + "]");
    awaitRemote(remote, "/Users", list -> list.get("totalResults").asInt() == 0);
  }

  @Test
  public void testUserAndGroupChangesReachTheRemoteProvider() throws Exception
  {
    ScimTestRealm remote = new ScimTestRealm("sync-remote-it");
    remote.enableScim();
    ScimTestRealm local = new ScimTestRealm("sync-local-it");
    String localId = KeycloakTestServer.MAPPER.readTree(server.adminApi("GET", "/sync-local-it", null).body())
                                              .get("id")
                                              .asText();
    String provider = PROVIDER.formatted(server.baseUrl() + "/realms/sync-remote-it", localId);
    String id = KeycloakTestServer.MAPPER.readTree(local.backend("POST", "/RemoteScimProviderConfig", provider).body())
                                         .get("id")
                                         .asText();
    assertEquals(200, local.backend("PUT", "/RemoteScimProviderConfig/" + id, provider).statusCode());

    server.adminApi("POST",
                    "/sync-local-it/users",
                    "{\"username\":\"synced\",\"enabled\":true,\"firstName\":\"Syn\",\"lastName\":\"Ced\"}");
    awaitRemote(remote, "/Users", list -> list.get("totalResults").asInt() == 1);
    String userId = KeycloakTestServer.MAPPER.readTree(server.adminApi("GET", "/sync-local-it/users?username=synced", null)
                                                             .body())
                                             .get(0)
                                             .get("id")
                                             .asText();

    server.adminApi("PUT", "/sync-local-it/users/" + userId, "{\"firstName\":\"Changed\",\"lastName\":\"Ced\"}");
    awaitRemote(remote, "/Users", list -> "Changed".equals(list.at("/Resources/0/name/givenName").asText()));

    server.adminApi("POST", "/sync-local-it/groups", "{\"name\":\"synced-group\"}");
    String groupId = KeycloakTestServer.MAPPER.readTree(server.adminApi("GET", "/sync-local-it/groups?search=synced-group", null)
                                                              .body())
                                              .get(0)
                                              .get("id")
                                              .asText();
    server.adminApi("PUT", "/sync-local-it/users/" + userId + "/groups/" + groupId, null);
    awaitRemote(remote, "/Groups", list -> "synced".equals(list.at("/Resources/0/members/0/display").asText()));

    server.adminApi("DELETE", "/sync-local-it/users/" + userId, null);
    awaitRemote(remote, "/Users", list -> list.get("totalResults").asInt() == 0);
  }
}
