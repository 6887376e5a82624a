package de.alrovia.scim.sdk.keycloak.scim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.keycloak.KeycloakTestServer;
import de.alrovia.scim.sdk.keycloak.ScimTestRealm;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /RealmRoles creates and lists the realm's roles; /Bulk resolves bulk ids between its operations
 */
public class RealmRolesAndBulkIT
{

  private static ScimTestRealm realm;

  @BeforeAll
  public static void enableScim() throws Exception
  {
    realm = new ScimTestRealm("roles-bulk-it");
    realm.enableScim();
  }

  @Test
  public void testCreateAndListRealmRoles() throws Exception
  {
    realm.scim("POST",
               "/RealmRoles",
               "{\"schemas\":[\"urn:goldfish:params:scim:schemas:core:2.0:RealmRole\"],\"name\":\"scim-made\"}",
               201);
    // the role is read back through the admin API, so the SCIM create must yield a real realm role
    // of the keycloak realm and not only a SCIM answer
    assertEquals(200, KeycloakTestServer.get().adminApi("GET", "/roles-bulk-it/roles/scim-made", null).statusCode());
    ObjectNode list = realm.scim("GET", "/RealmRoles", null, 200);
    assertTrue(list.get("Resources").toString().contains("\"scim-made\""), list.toString());
  }

  @Test
  public void testBulkWithBulkIdReference() throws Exception
  {
    // the group's member names the user as "bulkId:u1", so the user operation must run first and
    // its bulk id must be replaced with the id it got
    String bulk = "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:BulkRequest\"],\"Operations\":["
                  + "{\"method\":\"POST\",\"path\":\"/Users\",\"bulkId\":\"u1\",\"data\":"
                  + "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\"],\"userName\":\"bulk-user\"}},"
                  + "{\"method\":\"POST\",\"path\":\"/Groups\",\"bulkId\":\"g1\",\"data\":"
                  + "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:Group\"],\"displayName\":\"bulk-group\","
                  + "\"members\":[{\"value\":\"bulkId:u1\",\"type\":\"User\"}]}}]}";
    ObjectNode response = realm.scim("POST", "/Bulk", bulk, 200);
    // index 1 is the group operation, and a bulk response gives its status as a string
    assertEquals("201", response.at("/Operations/1/status").asText(), response.toString());
    String location = response.at("/Operations/1/location").asText();
    // the group's id is the last path segment of its location
    String groupId = location.substring(location.lastIndexOf('/') + 1);
    // the member showing bulk-user proves the bulk id resolved to the created user
    assertEquals("bulk-user", realm.scim("GET", "/Groups/" + groupId, null, 200).at("/members/0/display").asText());
  }
}
