package de.alrovia.scim.sdk.keycloak.scim_client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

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

  /**
   * %1$s is the remote realm's URL, used both as SCIM base and for the token endpoint of the
   * remote's scim-client, %2$s the id of the local realm
   */
  static final String PROVIDER = "{\"schemas\":[\"urn:goldfish:params:scim:schemas:core:2.0:ScimRemoteProvider\"],"
                                         + "\"name\":\"sync-remote\",\"enabled\":true,\"baseUrl\":\"%1$s/scim/v2\","
                                         + "\"assignedRealm\":{\"realmId\":\"%2$s\"},\"useDefaultScimConfiguration\":true,"
                                         + "\"authenticationList\":[{\"authenticationType\":\"CLIENT_CREDENTIALS_GRANT\","
                                         + "\"clientId\":\"scim-client\",\"clientSecret\":\"scim-secret\","
                                         + "\"tokenEndpoint\":\"%1$s/protocol/openid-connect/token\"}]}";

  private final KeycloakTestServer server = KeycloakTestServer.get();

  /**
   * starts with a comma so it can follow the last member of PROVIDER; %s takes the filter members
   */
  static final String FILTER = ",\"urn:goldfish:params:scim:schemas:core:2.0:RemoteProviderFilter\":{%s}";

  /**
   * gives the local realm a remote provider with the default configuration, pointing at the remote realm's /v2
   *
   * @param extension JSON members added to the provider, such as its filters
   * @return the provider's id
   */
  static String configureProvider(ScimTestRealm local, String remoteRealm, String extension) throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    // the admin API's answer for the realm path carries the realm's id, which assignedRealm takes
    // instead of the realm name
    String localId = firstId("/" + local.getRealm(), null);
    String provider = PROVIDER.formatted(server.baseUrl() + "/realms/" + remoteRealm, localId);
    // the closing brace of PROVIDER is cut off and put back after the extension; an empty
    // extension leaves the JSON unchanged, any other must start with a comma as FILTER does
    provider = provider.substring(0, provider.length() - 1) + extension + "}";
    String id = KeycloakTestServer.MAPPER.readTree(local.backend("POST", "/RemoteScimProviderConfig", provider).body())
                                         .get("id")
                                         .asText();
    // the same document is also sent with PUT to the id just created, and that must answer 200
    assertEquals(200, local.backend("PUT", "/RemoteScimProviderConfig/" + id, provider).statusCode());
    return id;
  }

  /**
   * @return the id of the admin API's answer, or of the first element of a listing
   */
  static String firstId(String path, String json) throws Exception
  {
    JsonNode answer = KeycloakTestServer.MAPPER.readTree(KeycloakTestServer.get().adminApi("GET", path, json).body());
    // a search path answers with an array and its first element is taken, a direct path with the
    // object itself; an empty array gives a NullPointerException
    return (answer.isArray() ? answer.get(0) : answer).get("id").asText();
  }

  /**
   * patches the update strategy of the named resource type of the remote provider through the backend
   */
  private void patchUpdateStrategy(ScimTestRealm local, String providerId, String name, String strategy) throws Exception
  {
    // the listing holds the resource types of every provider; path() gives "" where
    // scimRemoteProviderId is missing, so such types never match
    for ( JsonNode type : KeycloakTestServer.MAPPER.readTree(local.backend("GET", "/KeycloakResourceTypes", null).body())
                                                   .get("Resources") )
    {
      if (name.equals(type.get("name").asText()) && providerId.equals(type.path("scimRemoteProviderId").asText()))
      {
        String patch = "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],\"Operations\":[{\"op\":"
                       + "\"replace\",\"path\":\"scimRemoteUpdateStrategy\",\"value\":\"" + strategy + "\"}]}";
        var response = local.backend("PATCH", "/KeycloakResourceTypes/" + type.get("id").asText(), patch);
        // each matching type must accept the patch with 200
        assertEquals(200, response.statusCode(), response.body());
      }
    }
  }

  /**
   * waits until the remote's list answer of the given path satisfies the condition
   */
  private JsonNode awaitRemote(ScimTestRealm remote, String path, Predicate<JsonNode> condition) throws Exception
  {
    JsonNode list = null;
    // at most 60 tries 500 ms apart, about 30 seconds; the failure shows the last listing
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
    // the role exists before the provider's filter names it
    server.adminApi("POST", "/filter-local-it/roles", "{\"name\":\"synced-role\"}");
    configureProvider(local, "filter-remote-it", FILTER.formatted(
      "\"userFiltering\":{\"filterType\":\"ROLE\",\"comparatorValue\":\"synced-role\"}"));

    server.adminApi("POST", "/filter-local-it/users", "{\"username\":\"without-role\",\"enabled\":true}");
    server.adminApi("POST", "/filter-local-it/users", "{\"username\":\"with-role\",\"enabled\":true}");
    String userId = firstId("/filter-local-it/users?username=with-role", null);
    String role = server.adminApi("GET", "/filter-local-it/roles/synced-role", null).body();
    // the role mapping takes an array of role representations, hence the brackets around the
    // fetched role
    server.adminApi("POST", "/filter-local-it/users/" + userId + "/role-mappings/realm", "[" + role + "]");
    // waiting for exactly one user and then checking its name shows that without-role was not sent
    JsonNode users = awaitRemote(remote, "/Users", list -> list.get("totalResults").asInt() == 1);
    assertEquals("with-role", users.at("/Resources/0/userName").asText());

    // without the role the user leaves the filter, and the remote must delete it
    server.adminApi("DELETE", "/filter-local-it/users/" + userId + "/role-mappings/realm", "[" + role + "]");
    awaitRemote(remote, "/Users", list -> list.get("totalResults").asInt() == 0);
  }

  @Test
  public void testUserAndGroupChangesReachTheRemoteProvider() throws Exception
  {
    ScimTestRealm remote = new ScimTestRealm("sync-remote-it");
    remote.enableScim();
    ScimTestRealm local = new ScimTestRealm("sync-local-it");
    // SCIM is enabled on the local realm as well, so a user created through its own SCIM endpoint
    // later in this test is sent too
    local.enableScim();
    configureProvider(local, "sync-remote-it", "");

    server.adminApi("POST",
                    "/sync-local-it/users",
                    "{\"username\":\"synced\",\"enabled\":true,\"firstName\":\"Syn\",\"lastName\":\"Ced\"}");
    awaitRemote(remote, "/Users", list -> list.get("totalResults").asInt() == 1);
    String userId = firstId("/sync-local-it/users?username=synced", null);

    server.adminApi("PUT", "/sync-local-it/users/" + userId, "{\"firstName\":\"Changed\",\"lastName\":\"Ced\"}");
    // the first resource is checked because the remote holds only this one user
    awaitRemote(remote, "/Users", list -> "Changed".equals(list.at("/Resources/0/name/givenName").asText()));

    server.adminApi("POST", "/sync-local-it/groups", "{\"name\":\"synced-group\"}");
    String groupId = firstId("/sync-local-it/groups?search=synced-group", null);
    server.adminApi("PUT", "/sync-local-it/users/" + userId + "/groups/" + groupId, null);
    // membership arrives as the group's member whose display is the user's name
    awaitRemote(remote, "/Groups", list -> "synced".equals(list.at("/Resources/0/members/0/display").asText()));

    server.adminApi("PUT", "/sync-local-it/groups/" + groupId, "{\"name\":\"renamed-group\"}");
    awaitRemote(remote, "/Groups", list -> "renamed-group".equals(list.at("/Resources/0/displayName").asText()));
    server.adminApi("DELETE", "/sync-local-it/groups/" + groupId, null);
    awaitRemote(remote, "/Groups", list -> list.get("totalResults").asInt() == 0);

    // after deleting synced the remote must hold only the user made through SCIM, so both the SCIM
    // create and the admin API delete are sent
    local.scim("POST", "/Users", "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\"],\"userName\":\"via-scim\"}", 201);
    server.adminApi("DELETE", "/sync-local-it/users/" + userId, null);
    awaitRemote(remote, "/Users", list -> list.get("totalResults").asInt() == 1
                                          && "via-scim".equals(list.at("/Resources/0/userName").asText()));
  }

  @Test
  public void testPropertyFiltersDecideWhichUsersAndGroupsAreSent() throws Exception
  {
    ScimTestRealm remote = new ScimTestRealm("property-remote-it");
    remote.enableScim();
    ScimTestRealm local = new ScimTestRealm("property-local-it");
    configureProvider(local, "property-remote-it", FILTER.formatted(
      "\"userFiltering\":{\"filterType\":\"PROPERTY\",\"propertyName\":\"username\",\"comparator\":\"SW\","
      + "\"comparatorValue\":\"sync-\"},\"groupFiltering\":{\"filterType\":\"PROPERTY\",\"propertyName\":\"name\","
      + "\"comparator\":\"EQ\",\"comparatorValue\":\"synced-group\"}"));

    server.adminApi("POST", "/property-local-it/users", "{\"username\":\"other\",\"enabled\":true}");
    server.adminApi("POST", "/property-local-it/users", "{\"username\":\"sync-user\",\"enabled\":true}");
    server.adminApi("POST", "/property-local-it/groups", "{\"name\":\"other-group\"}");
    server.adminApi("POST", "/property-local-it/groups", "{\"name\":\"synced-group\"}");
    // waits for any user and then requires exactly one: "other" must not pass the starts-with
    // filter, nor "other-group" the equality filter
    JsonNode users = awaitRemote(remote, "/Users", list -> list.get("totalResults").asInt() > 0);
    assertEquals(1, users.get("totalResults").asInt(), users.toString());
    assertEquals("sync-user", users.at("/Resources/0/userName").asText());
    JsonNode groups = awaitRemote(remote, "/Groups", list -> list.get("totalResults").asInt() > 0);
    assertEquals(1, groups.get("totalResults").asInt(), groups.toString());
    assertEquals("synced-group", groups.at("/Resources/0/displayName").asText());
  }

  @Test
  public void testGroupFilterSendsMembersOfTheGroupAndDeletesLeavingOnes() throws Exception
  {
    ScimTestRealm remote = new ScimTestRealm("group-filter-remote-it");
    remote.enableScim();
    ScimTestRealm local = new ScimTestRealm("group-filter-local-it");
    server.adminApi("POST", "/group-filter-local-it/groups", "{\"name\":\"filter-group\"}");
    configureProvider(local, "group-filter-remote-it", FILTER.formatted(
      "\"userFiltering\":{\"filterType\":\"GROUP\",\"comparatorValue\":\"filter-group\"}"));

    server.adminApi("POST", "/group-filter-local-it/users", "{\"username\":\"outside\",\"enabled\":true}");
    server.adminApi("POST", "/group-filter-local-it/users", "{\"username\":\"member\",\"enabled\":true}");
    String userId = firstId("/group-filter-local-it/users?username=member", null);
    String groupId = firstId("/group-filter-local-it/groups?search=filter-group", null);
    server.adminApi("PUT", "/group-filter-local-it/users/" + userId + "/groups/" + groupId, null);
    JsonNode users = awaitRemote(remote, "/Users", list -> list.get("totalResults").asInt() == 1);
    assertEquals("member", users.at("/Resources/0/userName").asText());

    server.adminApi("DELETE", "/group-filter-local-it/users/" + userId + "/groups/" + groupId, null);
    awaitRemote(remote, "/Users", list -> list.get("totalResults").asInt() == 0);
  }

  @Test
  public void testOrganizationFilterSendsJoiningMembersAndDeletesLeavingOnes() throws Exception
  {
    ScimTestRealm remote = new ScimTestRealm("org-remote-it");
    remote.enableScim();
    ScimTestRealm local = new ScimTestRealm("org-local-it");
    // organizations must be enabled on the realm before one can be created there
    server.adminApi("PUT", "/org-local-it", "{\"organizationsEnabled\":true}");
    server.adminApi("POST", "/org-local-it/organizations",
                    "{\"name\":\"acme\",\"alias\":\"acme\",\"domains\":[{\"name\":\"acme.example\"}]}");
    String organizationId = firstId("/org-local-it/organizations?search=acme", null);
    configureProvider(local, "org-remote-it", FILTER.formatted(
      "\"userFiltering\":{\"filterType\":\"ORGANIZATION\",\"comparatorValue\":\"acme\"}"));

    server.adminApi("POST", "/org-local-it/users", "{\"username\":\"employee\",\"enabled\":true}");
    String userId = firstId("/org-local-it/users?username=employee", null);
    // the members endpoint takes the user's id as a JSON string, hence the quotes
    server.adminApi("POST", "/org-local-it/organizations/" + organizationId + "/members", "\"" + userId + "\"");
    JsonNode users = awaitRemote(remote, "/Users", list -> list.get("totalResults").asInt() == 1);
    assertEquals("employee", users.at("/Resources/0/userName").asText());

    server.adminApi("DELETE", "/org-local-it/organizations/" + organizationId + "/members/" + userId, null);
    awaitRemote(remote, "/Users", list -> list.get("totalResults").asInt() == 0);
  }

  /**
   * the default configuration patches with the whole resource (tested above); here users are updated by path
   * operations and then fully, groups fully and then by path operations
   */
  @Test
  public void testUpdateStrategies() throws Exception
  {
    ScimTestRealm remote = new ScimTestRealm("strategy-remote-it");
    remote.enableScim();
    ScimTestRealm local = new ScimTestRealm("strategy-local-it");
    String providerId = configureProvider(local, "strategy-remote-it", "");
    // users start with path operations and groups with full updates; both are swapped further down
    patchUpdateStrategy(local, providerId, "User", "PATCH_PATH_OPS");
    patchUpdateStrategy(local, providerId, "Group", "FULL_UPDATE");

    server.adminApi("POST", "/strategy-local-it/users", "{\"username\":\"changing\",\"enabled\":true}");
    server.adminApi("POST", "/strategy-local-it/groups", "{\"name\":\"team\"}");
    // waits until the group has arrived before the updates that follow
    awaitRemote(remote, "/Groups", list -> list.get("totalResults").asInt() == 1);
    String userId = firstId("/strategy-local-it/users?username=changing", null);
    String groupId = firstId("/strategy-local-it/groups?search=team", null);
    server.adminApi("PUT", "/strategy-local-it/users/" + userId, "{\"firstName\":\"Path\",\"lastName\":\"Ops\"}");
    awaitRemote(remote, "/Users", list -> "Path".equals(list.at("/Resources/0/name/givenName").asText()));
    server.adminApi("PUT", "/strategy-local-it/users/" + userId + "/groups/" + groupId, null);
    awaitRemote(remote, "/Groups", list -> "changing".equals(list.at("/Resources/0/members/0/display").asText()));

    patchUpdateStrategy(local, providerId, "User", "FULL_UPDATE");
    patchUpdateStrategy(local, providerId, "Group", "PATCH_PATH_OPS");
    server.adminApi("PUT", "/strategy-local-it/users/" + userId, "{\"firstName\":\"Full\",\"lastName\":\"Update\"}");
    awaitRemote(remote, "/Users", list -> "Full".equals(list.at("/Resources/0/name/givenName").asText()));
    server.adminApi("DELETE", "/strategy-local-it/users/" + userId + "/groups/" + groupId, null);
    // removing the only member must leave no members; size() of a missing members attribute is 0
    // too, so a group without the attribute also passes
    awaitRemote(remote, "/Groups", list -> list.at("/Resources/0/members").size() == 0);
  }

  /**
   * the remote refuses updates of users until its client holds the role that the remote's User type requires: the
   * scheduled task retries the update until it passes
   */
  @Test
  public void testRefusedUpdateIsRetried() throws Exception
  {
    ScimTestRealm remote = new ScimTestRealm("retry-remote-it");
    // the service provider id from enableScim identifies the remote's own resource types among
    // those listed
    String serviceProviderId = remote.enableScim().get("id").asText();
    server.adminApi("POST", "/retry-remote-it/roles", "{\"name\":\"scim-writer\"}");
    String role = server.adminApi("GET", "/retry-remote-it/roles/scim-writer", null).body();
    String roleId = KeycloakTestServer.MAPPER.readTree(role).get("id").asText();
    for ( JsonNode type : KeycloakTestServer.MAPPER.readTree(remote.backend("GET", "/KeycloakResourceTypes", null).body())
                                                   .get("Resources") )
    {
      if ("User".equals(type.get("name").asText()) && serviceProviderId.equals(type.path("serviceProviderId").asText()))
      {
        ((ObjectNode)type).remove("meta");
        ((ObjectNode)type).putArray("updateRoles").addObject().put("id", roleId).put("name", "scim-writer");
        assertEquals(200, remote.backend("PUT", "/KeycloakResourceTypes/" + type.get("id").asText(), type.toString())
                                .statusCode());
      }
    }
    ScimTestRealm local = new ScimTestRealm("retry-local-it");
    configureProvider(local, "retry-remote-it", "");
    server.adminApi("POST", "/retry-local-it/users", "{\"username\":\"retried\",\"enabled\":true}");
    awaitRemote(remote, "/Users", list -> list.get("totalResults").asInt() == 1);
    String userId = firstId("/retry-local-it/users?username=retried", null);
    server.adminApi("PUT", "/retry-local-it/users/" + userId, "{\"firstName\":\"Retried\",\"lastName\":\"Later\"}");
    // after 7 seconds the update must not have arrived: the missing givenName reads as ""
    Thread.sleep(7000);
    assertEquals("", remote.scim("GET", "/Users", null, 200).at("/Resources/0/name/givenName").asText());

    String clientId = firstId("/retry-remote-it/clients?clientId=scim-client", null);
    String serviceAccount = firstId("/retry-remote-it/clients/" + clientId + "/service-account-user", null);
    // the service account of the remote's scim-client gets the role, after which the retried
    // update must pass
    server.adminApi("POST", "/retry-remote-it/users/" + serviceAccount + "/role-mappings/realm", "[" + role + "]");
    awaitRemote(remote, "/Users", list -> "Retried".equals(list.at("/Resources/0/name/givenName").asText()));
  }
}
