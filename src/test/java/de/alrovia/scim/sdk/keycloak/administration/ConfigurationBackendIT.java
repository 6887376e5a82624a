package de.alrovia.scim.sdk.keycloak.administration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.alrovia.scim.sdk.keycloak.KeycloakTestServer;
import de.alrovia.scim.sdk.keycloak.ScimTestRealm;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * the backend configures a realm's resource types, schemas and attributes, lists the realms for the migration, and
 * exports and imports the SCIM configuration
 */
public class ConfigurationBackendIT
{

  private static final String USER = "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\"],\"userName\":\"%s\"%s}";

  /**
   * @param serviceProviderId null or the id of the service provider that the resource must belong to
   */
  private static JsonNode find(JsonNode listResponse, String name, String serviceProviderId)
  {
    for ( JsonNode resource : listResponse.get("Resources") )
    {
      if (name.equals(resource.get("name").asText())
          && (serviceProviderId == null || serviceProviderId.equals(resource.path("serviceProviderId").asText())))
      {
        return resource;
      }
    }
    throw new AssertionError(name + " not in " + listResponse);
  }

  private static JsonNode read(HttpResponse<String> response, int expectedStatus) throws Exception
  {
    assertEquals(expectedStatus, response.statusCode(), response.body());
    return KeycloakTestServer.MAPPER.readTree(response.body());
  }

  @Test
  public void testResourceTypeChangeReachesScimAtOnceWithETags() throws Exception
  {
    ScimTestRealm realm = new ScimTestRealm("resource-types-it");
    String serviceProviderId = realm.enableScim().get("id").asText();
    realm.scim("GET", "/Users", null, 200);
    ObjectNode userType = (ObjectNode)find(read(realm.backend("GET", "/KeycloakResourceTypes", null), 200),
                                           "User",
                                           serviceProviderId);
    userType.put("etagEnabled", true);
    userType.remove("meta");
    read(realm.backend("PUT", "/KeycloakResourceTypes/" + userType.get("id").asText(), userType.toString()), 200);

    String id = realm.scim("POST", "/Users", USER.formatted("etag-user", ""), 201).get("id").asText();
    KeycloakTestServer server = KeycloakTestServer.get();
    String path = "/realms/resource-types-it/scim/v2/Users/" + id;
    String etag = realm.scim("GET", "/Users/" + id, null).headers().firstValue("ETag").orElseThrow();
    assertEquals(304,
                 server.send(server.request(path, realm.clientToken()).header("If-None-Match", etag).GET().build())
                       .statusCode());
    HttpRequest staleReplace = server.request(path, realm.clientToken())
                                     .header("Content-Type", "application/scim+json")
                                     .header("If-Match", "W/\"stale\"")
                                     .PUT(HttpRequest.BodyPublishers.ofString(USER.formatted("etag-user", "")))
                                     .build();
    assertEquals(412, server.send(staleReplace).statusCode());
  }

  @Test
  public void testCustomAttributeOfTheUserSchemaIsServedAndPatched() throws Exception
  {
    ScimTestRealm realm = new ScimTestRealm("schemas-it");
    realm.enableScim();
    String schemaId = find(read(realm.backend("GET", "/KeycloakResourceSchemas", null), 200), "User", null).get("id")
                                                                                                          .asText();
    String attribute = "{\"schemas\":[\"urn:goldfish:params:scim:schemas:core:2.0:KeycloakSchemaAttribute\"],"
                       + "\"schemaId\":\"" + schemaId + "\",\"name\":\"costCenter\",\"type\":\"string\","
                       + "\"customAttributeName\":\"costCenter\"}";
    read(realm.backend("POST", "/KeycloakResourceSchemaAttributes", attribute), 201);

    String id = realm.scim("POST", "/Users", USER.formatted("cost-user", ",\"costCenter\":\"4711\""), 201)
                     .get("id")
                     .asText();
    assertEquals("4711", realm.scim("GET", "/Users/" + id, null, 200).get("costCenter").asText());
    realm.scim("PATCH",
               "/Users/" + id,
               "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],"
                               + "\"Operations\":[{\"op\":\"replace\",\"path\":\"costCenter\",\"value\":\"4712\"}]}",
               204);
    try (Connection connection = KeycloakTestServer.get().openDatabaseCopy();
      PreparedStatement statement = connection.prepareStatement("select \"VALUE\" from USER_ATTRIBUTE where USER_ID = ? and NAME = ?"))
    {
      statement.setString(1, id);
      statement.setString(2, "costCenter");
      try (ResultSet resultSet = statement.executeQuery())
      {
        assertTrue(resultSet.next());
        assertEquals("4712", resultSet.getString(1));
      }
    }
  }

  @Test
  public void testSchemaCopiedWithItsAttributesAndDeleted() throws Exception
  {
    ScimTestRealm realm = new ScimTestRealm("schema-copy-it");
    String userSchemaId = find(read(realm.backend("GET", "/KeycloakResourceSchemas", null), 200), "User", null).get("id")
                                                                                                                .asText();
    String schema = "{\"schemas\":[\"urn:goldfish:params:scim:schemas:core:2.0:KeycloakResourceSchema\"],"
                    + "\"schemaId\":\"urn:test:params:scim:schemas:CopiedUser\",\"name\":\"CopiedUser\","
                    + "\"copyId\":\"" + userSchemaId + "\"}";
    String copyId = read(realm.backend("POST", "/KeycloakResourceSchemas", schema), 201).get("id").asText();
    String filter = URLEncoder.encode("schemaId eq \"" + copyId + "\"", StandardCharsets.UTF_8);
    JsonNode attributes = read(realm.backend("GET", "/KeycloakResourceSchemaAttributes?filter=" + filter, null), 200);
    assertTrue(attributes.get("totalResults").asInt() > 5, attributes.toString());

    assertEquals(204, realm.backend("DELETE", "/KeycloakResourceSchemas/" + copyId, null).statusCode());
    assertEquals(404, realm.backend("GET", "/KeycloakResourceSchemas/" + copyId, null).statusCode());
  }

  @Test
  public void testMigrationListsRealmsAndMigratesUsersOnce() throws Exception
  {
    ScimTestRealm realm = new ScimTestRealm("migration-it");
    realm.enableScim();
    realm.scim("POST", "/Users", USER.formatted("migrated", ""), 201);
    JsonNode migration = read(realm.backend("GET", "/ScimMigration", null), 200);
    boolean listed = false;
    for ( JsonNode realmData : migration.get("Resources") )
    {
      listed |= realmData.get("realmName").asText().equals("migration-it")
                && realmData.get("numberOfUsers").asInt() == 1;
    }
    assertTrue(listed, migration.toString());

    KeycloakTestServer.get().adminApi("POST", "/migration-it/users", "{\"username\":\"legacy\",\"enabled\":true}");
    String run = "{\"schemas\":[\"urn:goldfish:params:scim:schemas:core:2.0:ScimMigrationData\"],"
                 + "\"realmName\":\"migration-it\"}";
    assertTrue(read(realm.backend("POST", "/ScimMigration", run), 201).get("numberOfUsers").asInt() > 0);
    assertEquals(0, read(realm.backend("POST", "/ScimMigration", run), 201).get("numberOfUsers").asInt());
  }

  @Test
  public void testExportedConfigurationImportsIntoAnotherRealm() throws Exception
  {
    ScimTestRealm source = new ScimTestRealm("export-it");
    source.enableScim();
    ScimTestRealm target = new ScimTestRealm("import-it");
    KeycloakTestServer server = KeycloakTestServer.get();
    String adminToken = source.scimAdminToken();
    ObjectNode export = (ObjectNode)read(server.get("/realms/export-it/scim/admin/import-export/export", adminToken),
                                         200);
    ObjectNode serviceProvider = (ObjectNode)export.get("serviceProviders").get(0);
    assertEquals("export-it", serviceProvider.at("/realm/name").asText());
    serviceProvider.putObject("realm").put("name", "import-it");

    String boundary = "scim-test-boundary";
    String multipart = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"scim.json\"\r\n"
                       + "Content-Type: application/json\r\n\r\n" + export + "\r\n--" + boundary + "--\r\n";
    HttpRequest importRequest = server.request("/realms/import-it/scim/admin/import-export/import", adminToken)
                                      .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                                      .POST(HttpRequest.BodyPublishers.ofString(multipart, StandardCharsets.UTF_8))
                                      .build();
    JsonNode imported = read(server.send(importRequest), 200);
    assertEquals("import-it", imported.at("/successfulServiceProviderImports/0").asText(), imported.toString());
    assertTrue(target.scim("GET", "/ServiceProviderConfig", null, 200).at("/filter/supported").asBoolean());
  }
}
