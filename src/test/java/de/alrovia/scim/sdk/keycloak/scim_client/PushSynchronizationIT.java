package de.alrovia.scim.sdk.keycloak.scim_client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import de.alrovia.scim.sdk.keycloak.KeycloakTestServer;
import de.alrovia.scim.sdk.keycloak.ScimTestRealm;

import org.junit.jupiter.api.Test;

/**
 * the backend pushes the users that a realm had before its remote provider was configured, and counts the users of
 * both sides
 */
public class PushSynchronizationIT
{

  /**
   * arguments in order: provider id, resource type, strategy and further members, which must not
   * start with a comma because the template adds it
   */
  private static final String PUSH = "{\"schemas\":[\"urn:goldfish:params:scim:schemas:core:2.0:RemoteSynchroResource\"],"
                                     + "\"id\":\"%s\",\"resourceType\":\"%s\",\"synchroStrategy\":\"%s\",%s}";

  @Test
  public void testPushOfExistingUsersWithBothStrategiesAndCounts() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    ScimTestRealm remote = new ScimTestRealm("push-remote-it");
    remote.enableScim();
    ScimTestRealm local = new ScimTestRealm("push-local-it");
    // the user exists before the provider is configured, so only the push below can bring it to
    // the remote
    server.adminApi("POST", "/push-local-it/users", "{\"username\":\"existing\",\"enabled\":true}");
    String id = OutgoingSyncIT.configureProvider(local, "push-remote-it", "");

    // one local user means exactly one successful create in the answer
    String push = PUSH.formatted(id, "USERS", "GET_AND_CREATE_OR_UPDATE_STRATEGY", "\"operationTypes\":[\"CREATE\",\"UPDATE\"]");
    JsonNode result = KeycloakTestServer.MAPPER.readTree(local.backend("PUT", "/RemoteSynchronization/" + id, push)
                                                              .body());
    assertEquals(1, result.get("successCreateResponses").size(), result.toString());
    assertEquals("existing", remote.scim("GET", "/Users", null, 200).at("/Resources/0/userName").asText());

    // getCountsOnly only counts, and both sides must hold the one user
    String count = PUSH.formatted(id, "USERS", "SEARCH_AND_BULK_STRATEGY", "\"resourceCounts\":{\"getCountsOnly\":true}");
    JsonNode counts = KeycloakTestServer.MAPPER.readTree(local.backend("PUT", "/RemoteSynchronization/" + id, count)
                                                              .body());
    assertEquals(1, counts.at("/resourceCounts/localResourceCount").asInt(), counts.toString());
    assertEquals(1, counts.at("/resourceCounts/remoteResourceCount").asInt(), counts.toString());

    String remoteId = remote.scim("GET", "/Users", null, 200).at("/Resources/0/id").asText();
    // the remote copy is deleted so that the bulk push has to create it again
    remote.scim("DELETE", "/Users/" + remoteId, null, 204);
    String bulkPush = PUSH.formatted(id, "USERS", "SEARCH_AND_BULK_STRATEGY", "\"operationTypes\":[\"CREATE\"]");
    JsonNode bulkResult = KeycloakTestServer.MAPPER.readTree(local.backend("PUT", "/RemoteSynchronization/" + id, bulkPush)
                                                                  .body());
    assertEquals(1, bulkResult.get("successCreateResponses").size(), bulkResult.toString());
    assertEquals(1, remote.scim("GET", "/Users", null, 200).get("totalResults").asInt());
  }

  /**
   * pushes the backend's answer to a push request of groups
   */
  private JsonNode pushGroups(ScimTestRealm local, String id, String strategy, String operationTypes) throws Exception
  {
    // operationTypes takes quoted names separated by commas, such as "\"CREATE\",\"UPDATE\"", and
    // puts them in brackets
    String push = PUSH.formatted(id, "GROUPS", strategy, "\"operationTypes\":[" + operationTypes + "]");
    return KeycloakTestServer.MAPPER.readTree(local.backend("PUT", "/RemoteSynchronization/" + id, push).body());
  }

  /**
   * the provider's role filter of groups lets only the group with the role pass
   */
  @Test
  public void testPushOfFilteredGroupsWithTheirMembers() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    ScimTestRealm remote = new ScimTestRealm("group-push-remote-it");
    remote.enableScim();
    ScimTestRealm local = new ScimTestRealm("group-push-local-it");
    server.adminApi("POST", "/group-push-local-it/users", "{\"username\":\"member\",\"enabled\":true}");
    server.adminApi("POST", "/group-push-local-it/groups", "{\"name\":\"pushed-group\"}");
    String userId = OutgoingSyncIT.firstId("/group-push-local-it/users?username=member", null);
    String groupId = OutgoingSyncIT.firstId("/group-push-local-it/groups?search=pushed-group", null);
    server.adminApi("PUT", "/group-push-local-it/users/" + userId + "/groups/" + groupId, null);
    server.adminApi("POST", "/group-push-local-it/groups", "{\"name\":\"unpushed-group\"}");
    server.adminApi("POST", "/group-push-local-it/roles", "{\"name\":\"pushed-role\"}");
    String role = server.adminApi("GET", "/group-push-local-it/roles/pushed-role", null).body();
    // the role goes to pushed-group only, so the provider's role filter lets unpushed-group stay
    // local
    server.adminApi("POST", "/group-push-local-it/groups/" + groupId + "/role-mappings/realm", "[" + role + "]");
    String id = OutgoingSyncIT.configureProvider(local, "group-push-remote-it", OutgoingSyncIT.FILTER.formatted(
      "\"groupFiltering\":{\"filterType\":\"ROLE\",\"comparatorValue\":\"pushed-role\"}"));
    // the users are pushed first, so the member exists on the remote before its group is pushed
    String users = PUSH.formatted(id, "USERS", "GET_AND_CREATE_OR_UPDATE_STRATEGY", "\"operationTypes\":[\"CREATE\"]");
    assertEquals(200, local.backend("PUT", "/RemoteSynchronization/" + id, users).statusCode());

    JsonNode result = pushGroups(local, id, "GET_AND_CREATE_OR_UPDATE_STRATEGY", "\"CREATE\",\"UPDATE\"");
    assertEquals(1, result.get("successCreateResponses").size(), result.toString());
    JsonNode groups = remote.scim("GET", "/Groups", null, 200);
    assertEquals(1, groups.get("totalResults").asInt(), groups.toString());
    assertEquals("pushed-group", groups.at("/Resources/0/displayName").asText());
    assertEquals("member", groups.at("/Resources/0/members/0/display").asText(), groups.toString());

    // the remote group is deleted so that the bulk push must create it again, member included
    remote.scim("DELETE", "/Groups/" + groups.at("/Resources/0/id").asText(), null, 204);
    JsonNode bulkResult = pushGroups(local, id, "SEARCH_AND_BULK_STRATEGY", "\"CREATE\"");
    assertEquals(1, bulkResult.get("successCreateResponses").size(), bulkResult.toString());
    assertEquals("member", remote.scim("GET", "/Groups", null, 200).at("/Resources/0/members/0/display").asText());
  }
}
