package de.alrovia.scim.sdk.keycloak.scim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.keycloak.KeycloakTestServer;
import de.alrovia.scim.sdk.keycloak.ScimTestRealm;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * the /Groups endpoint of a realm's SCIM server works on the realm's groups with user and child-group members
 */
public class GroupsIT
{

  /**
   * one realm is shared by all tests of the class and enabled once, so the tests use distinct user
   * and group names.
   */
  private static ScimTestRealm realm;

  @BeforeAll
  public static void enableScim() throws Exception
  {
    realm = new ScimTestRealm("groups-it");
    realm.enableScim();
  }

  /**
   * expects 201 and returns the new resource's id.
   */
  private String create(String path, String json) throws Exception
  {
    return realm.scim("POST", path, json, 201).get("id").asText();
  }

  /**
   * fails the test on any status of 300 or above and returns the parsed body.
   */
  private JsonNode backend(String method, String path, String json) throws Exception
  {
    HttpResponse<String> response = realm.backend(method, path, json);
    assertEquals(true, response.statusCode() < 300, response.body());
    return KeycloakTestServer.MAPPER.readTree(response.body());
  }

  @Test
  public void testGroupsWithUserAndGroupMembers() throws Exception
  {
    String user = "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\"],\"userName\":\"%s\"}";
    String alice = create("/Users", user.formatted("alice"));
    String bob = create("/Users", user.formatted("bob"));
    // the second %s is the raw member list; an empty string gives "members":[].
    String group = "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:Group\"],\"displayName\":\"%s\",\"members\":[%s]}";
    String child = create("/Groups", group.formatted("child", ""));
    String parent = create("/Groups",
                           group.formatted("parent",
                                           "{\"value\":\"" + alice + "\",\"type\":\"User\"},{\"value\":\"" + child
                                                     + "\",\"type\":\"Group\"}"));
    // parent has one user member and one group member, hence 2.
    assertEquals(2, realm.scim("GET", "/Groups/" + parent, null, 200).get("members").size());

    // one PATCH adds bob, removes alice by a filter and renames the group; the filter quotes are
    // escaped for both Java and JSON.
    String operations = "{\"op\":\"add\",\"path\":\"members\",\"value\":[{\"value\":\"" + bob + "\"}]},"
                        + "{\"op\":\"remove\",\"path\":\"members[value eq \\\"" + alice + "\\\"]\"},"
                        + "{\"op\":\"replace\",\"path\":\"displayName\",\"value\":\"renamed\"}";
    realm.scim("PATCH",
               "/Groups/" + parent,
               "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],\"Operations\":[" + operations + "]}",
               204);
    ObjectNode list = realm.scim("GET",
                                 "/Groups?filter="
                                        + URLEncoder.encode("displayName eq \"renamed\"", StandardCharsets.UTF_8),
                                 null,
                                 200);
    assertEquals(1, list.get("totalResults").asInt());
    String members = list.at("/Resources/0/members").toString();
    assertEquals(true, members.contains(bob) && members.contains(child) && !members.contains(alice), members);
    // bob's first group is parent, so the added membership is visible from the user's side.
    assertEquals(parent, realm.scim("GET", "/Users/" + bob, null, 200).at("/groups/0/value").asText());

    realm.scim("PUT", "/Groups/" + parent, group.formatted("replaced", ""), 200);
    // a PUT with no members replaces the list; path() yields a size of 0 also when members is left
    // out of the answer.
    assertEquals(0, realm.scim("GET", "/Groups/" + parent, null, 200).path("members").size());
    realm.scim("DELETE", "/Groups/" + parent, null, 204);
    realm.scim("GET", "/Groups/" + parent, null, 404);
  }

  @Test
  public void testRemovedElementOfACustomMultivaluedAttributeLeavesNoEmptyElement() throws Exception
  {
    // looks up the realm's Group schema in order to add a multivalued complex attribute labels
    // with the sub-attribute value.
    String groupSchema = "/KeycloakResourceSchemas?filter="
                         + URLEncoder.encode("name eq \"Group\"", StandardCharsets.UTF_8);
    String schemaId = backend("GET", groupSchema, null).at("/Resources/0/id").asText();
    String attribute = "{\"schemas\":[\"urn:goldfish:params:scim:schemas:core:2.0:KeycloakSchemaAttribute\"],"
                       + "\"schemaId\":\"" + schemaId + "\",%s}";
    String labels = attribute.formatted("\"name\":\"labels\",\"type\":\"complex\",\"multiValued\":true");
    String labelsId = backend("POST", "/KeycloakResourceSchemaAttributes", labels).get("id").asText();
    backend("POST",
            "/KeycloakResourceSchemaAttributes",
            attribute.formatted("\"parentAttribute\":\"" + labelsId + "\",\"name\":\"value\""));
    String id = create("/Groups",
                       "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:Group\"],\"displayName\":\"labelled\","
                                  + "\"labels\":[{\"value\":\"a\"},{\"value\":\"b\"}]}");
    realm.scim("PATCH",
               "/Groups/" + id,
               "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],"
                                + "\"Operations\":[{\"op\":\"remove\",\"path\":\"labels[value eq \\\"a\\\"]\"}]}",
               204);
    // removing "a" must leave only "b", with no empty element in its place.
    assertEquals("[{\"value\":\"b\"}]", realm.scim("GET", "/Groups/" + id, null, 200).get("labels").toString());
  }
}
