package de.alrovia.scim.sdk.keycloak.scim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.keycloak.KeycloakTestServer;
import de.alrovia.scim.sdk.keycloak.ScimTestRealm;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * the /Users endpoint of a realm's SCIM server works on the realm's keycloak users
 */
public class UsersIT
{

  /**
   * arguments in order: userName, givenName, familyName and the primary email; the password lets
   * the test log in as the user
   */
  private static final String USER = "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\"],"
                                     + "\"userName\":\"%s\",\"name\":{\"givenName\":\"%s\",\"familyName\":\"%s\"},"
                                     + "\"emails\":[{\"value\":\"%s\",\"primary\":true}],\"active\":true,"
                                     + "\"password\":\"Secret123!\"}";

  private static final String PATCH = "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],"
                                      + "\"Operations\":[%s]}";

  private static ScimTestRealm realm;

  @BeforeAll
  public static void enableScim() throws Exception
  {
    realm = new ScimTestRealm("users-it");
    realm.enableScim();
  }

  /**
   * URL-encodes a filter so its spaces and quotes survive the query string
   */
  private static String filter(String filter)
  {
    return URLEncoder.encode(filter, StandardCharsets.UTF_8);
  }

  /**
   * logs in with the password grant of the realm's admin-cli client and returns only the HTTP
   * status, 200 when the credentials pass; username and password go into the form body as they
   * are, so they must need no form encoding
   */
  private int login(String username, String password) throws Exception
  {
    return KeycloakTestServer.get()
                             .send(KeycloakTestServer.get()
                                                     .request("/realms/users-it/protocol/openid-connect/token", null)
                                                     .header("Content-Type", "application/x-www-form-urlencoded")
                                                     .POST(java.net.http.HttpRequest.BodyPublishers.ofString("grant_type=password&client_id=admin-cli&username="
                                                                                                             + username
                                                                                                             + "&password="
                                                                                                             + password))
                                                     .build())
                             .statusCode();
  }

  @Test
  public void testCreateGetReplacePatchListAndDelete() throws Exception
  {
    ObjectNode alice = realm.scim("POST", "/Users", USER.formatted("alice", "Alice", "Smith", "alice@example.org"), 201);
    String id = alice.get("id").asText();
    realm.scim("POST", "/Users", USER.formatted("bob", "Bob", "Jones", "bob@example.org"), 201);
    realm.scim("POST", "/Users", USER.formatted("carol", "Carol", "Smith", "carol@example.org"), 201);
    // dave reuses bob's email, so the create is refused with 409
    realm.scim("POST", "/Users", USER.formatted("dave", "Dave", "Smith", "bob@example.org"), 409);
    // the password sent in the SCIM create becomes the keycloak user's password
    assertEquals(200, login("alice", "Secret123!"));

    assertEquals("Smith", realm.scim("GET", "/Users/" + id, null, 200).at("/name/familyName").asText());

    ObjectNode replaced = realm.scim("PUT",
                                     "/Users/" + id,
                                     USER.formatted("alice", "Alice", "Miller", "alice@example.org"),
                                     200);
    assertEquals("Miller", replaced.at("/name/familyName").asText());

    // the realmRoles patch below takes role ids, so the id of offline_access is looked up by name;
    // it stays null if the role is not listed
    String offlineAccess = null;
    for ( JsonNode role : realm.scim("GET", "/RealmRoles", null, 200).get("Resources") )
    {
      if (role.get("name").asText().equals("offline_access"))
      {
        offlineAccess = role.get("id").asText();
      }
    }
    // one patch with four operations: a nested attribute, the password, the value of the email
    // chosen by a filter, and an added role
    String operations = "{\"op\":\"replace\",\"path\":\"name.givenName\",\"value\":\"Alicia\"},"
                        + "{\"op\":\"replace\",\"path\":\"password\",\"value\":\"NewSecret1!\"},"
                        + "{\"op\":\"replace\",\"path\":\"emails[primary eq true].value\",\"value\":\"alicia@example.org\"},"
                        + "{\"op\":\"add\",\"path\":\"realmRoles\",\"value\":[{\"value\":\"" + offlineAccess + "\"}]}";
    // the patch answers 204 without a body, so its result is read with a separate GET
    realm.scim("PATCH", "/Users/" + id, PATCH.formatted(operations), 204);
    ObjectNode patched = realm.scim("GET", "/Users/" + id, null, 200);
    assertEquals("Alicia", patched.at("/name/givenName").asText());
    assertTrue(patched.get("realmRoles").toString().contains("offline_access"), patched.toString());
    assertEquals(200, login("alice", "NewSecret1!"));
    // the primary email is checked on the keycloak user, where it becomes the user's email
    String keycloakUser = KeycloakTestServer.get().adminApi("GET", "/users-it/users/" + id, null).body();
    assertTrue(keycloakUser.contains("\"email\":\"alicia@example.org\""), keycloakUser);
    // an operation without path replaces each top-level attribute named in its value; active false
    // shows up as enabled false in keycloak
    realm.scim("PATCH",
               "/Users/" + id,
               PATCH.formatted("{\"op\":\"replace\",\"value\":{\"userName\":\"alicia\",\"active\":false}}"),
               204);
    keycloakUser = KeycloakTestServer.get().adminApi("GET", "/users-it/users/" + id, null).body();
    assertTrue(keycloakUser.contains("\"username\":\"alicia\"") && keycloakUser.contains("\"enabled\":false"),
               keycloakUser);

    // alice is now Miller and alicia, so the filter matches carol by family name and bob by
    // userName: 2 results, sorted descending carol then bob; startIndex 2 is 1-based, so count 1
    // returns bob
    ObjectNode list = realm.scim("GET",
                                 "/Users?filter=" + filter("name.familyName eq \"Smith\" or userName eq \"bob\"")
                                        + "&sortBy=userName&sortOrder=descending&startIndex=2&count=1",
                                 null,
                                 200);
    assertEquals(2, list.get("totalResults").asInt());
    assertEquals("bob", list.at("/Resources/0/userName").asText());

    // after the delete the user's GET answers 404
    realm.scim("DELETE", "/Users/" + id, null, 204);
    realm.scim("GET", "/Users/" + id, null, 404);
  }

  /**
   * a filtered replace of a whole email changes only the matching element, and sorting by their groups lists each user
   * once
   */
  @Test
  public void testFilteredReplaceOfAnEmailAndSortByGroups() throws Exception
  {
    // %1$s fills all three places, so one argument gives the userName and both emails
    String user = "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\"],\"userName\":\"%1$s\",\"emails\":["
                  + "{\"value\":\"%1$s@work.example\",\"type\":\"work\",\"primary\":true},"
                  + "{\"value\":\"%1$s@home.example\",\"type\":\"home\"}]}";
    String id = realm.scim("POST", "/Users", user.formatted("erin"), 201).get("id").asText();
    String frank = realm.scim("POST", "/Users", user.formatted("frank"), 201).get("id").asText();
    String replace = "{\"op\":\"replace\",\"path\":\"emails[type eq \\\"home\\\"]\","
                     + "\"value\":{\"value\":\"%s\",\"type\":\"home\"}}";
    // the first replace writes the value the home email already has, the second a new one; the
    // work email must stay as it is
    realm.scim("PATCH", "/Users/" + id, PATCH.formatted(replace.formatted("erin@home.example")), 204);
    realm.scim("PATCH", "/Users/" + id, PATCH.formatted(replace.formatted("erin@new.example")), 204);
    String emails = realm.scim("GET", "/Users/" + id, null, 200).get("emails").toString();
    assertTrue(emails.contains("erin@work.example") && emails.contains("erin@new.example")
               && !emails.contains("erin@home.example"), emails);

    // both users are members of both groups, so each has two groups.display values to sort by
    String group = "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:Group\"],\"displayName\":\"%s\","
                   + "\"members\":[{\"value\":\"" + id + "\"},{\"value\":\"" + frank + "\"}]}";
    realm.scim("POST", "/Groups", group.formatted("first"), 201);
    realm.scim("POST", "/Groups", group.formatted("second"), 201);
    // with two groups per user a sort that joins users to their groups could give 4 rows; exactly
    // 2 are expected
    ObjectNode sorted = realm.scim("GET",
                                   "/Users?filter=" + filter("userName eq \"erin\" or userName eq \"frank\"")
                                          + "&sortBy=groups.display",
                                   null,
                                   200);
    assertEquals(2, sorted.get("Resources").size(), sorted.toString());
  }
}
