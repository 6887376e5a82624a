package de.alrovia.scim.sdk.keycloak.administration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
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
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * the backend configures a realm's resource types, schemas and attributes, lists the realms for the migration, and
 * exports and imports the SCIM configuration
 */
public class ConfigurationBackendIT
{

  /**
   * the first %s is the userName; the second is either empty or further members starting with a
   * comma, e.g. ",\"costCenter\":\"4711\"".
   */
  private static final String USER = "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\"],\"userName\":\"%s\"%s}";

  /**
   * @param serviceProviderId null or the id of the service provider that the resource must belong to
   */
  private static JsonNode find(JsonNode listResponse, String name, String serviceProviderId)
  {
    // the first resource with a matching name wins; path() gives "" for a missing
    // serviceProviderId, so with a non-null id such resources never match.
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
    // the body is the failure message, so a wrong status shows the server's error.
    assertEquals(expectedStatus, response.statusCode(), response.body());
    return KeycloakTestServer.MAPPER.readTree(response.body());
  }

  /**
   * @return the id of the server's own User schema, not of one loaded from a remote provider
   */
  private static String serverUserSchemaId(ScimTestRealm realm) throws Exception
  {
    String userSchemaId = null;
    String users = "/KeycloakResourceSchemas?filter=" + URLEncoder.encode("name eq \"User\"", StandardCharsets.UTF_8);
    for ( JsonNode userSchema : read(realm.backend("GET", users, null), 200).get("Resources") )
    {
      // the last schema without scimRemoteProviderId is kept; if every match has one, the result
      // is null.
      userSchemaId = userSchema.has("scimRemoteProviderId") ? userSchemaId : userSchema.get("id").asText();
    }
    return userSchemaId;
  }

  private static JsonNode importConfiguration(String json, String query, String token) throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    String boundary = "scim-test-boundary";
    // one part named "file"; the lines must end in CRLF and the closing boundary ends in "--".
    String multipart = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"scim.json\"\r\n"
                       + "Content-Type: application/json\r\n\r\n" + json + "\r\n--" + boundary + "--\r\n";
    // the target realm is always import-it, so that realm must exist before this is called.
    return read(server.send(server.request("/realms/import-it/scim/admin/import-export/import" + query, token)
                                  .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                                  .POST(HttpRequest.BodyPublishers.ofString(multipart, StandardCharsets.UTF_8))
                                  .build()),
                200);
  }

  @Test
  public void testResourceTypeChangeReachesScimAtOnceWithETags() throws Exception
  {
    ScimTestRealm realm = new ScimTestRealm("resource-types-it");
    String serviceProviderId = realm.enableScim().get("id").asText();
    // SCIM is used once before the type changes, so the ETag checks below show the change reaching
    // an endpoint already in use.
    realm.scim("GET", "/Users", null, 200);
    ObjectNode userType = (ObjectNode)find(read(realm.backend("GET", "/KeycloakResourceTypes", null), 200),
                                           "User",
                                           serviceProviderId);
    userType.put("etagEnabled", true);
    // the type is sent back as it was read, except for etagEnabled and the missing meta.
    userType.remove("meta");
    read(realm.backend("PUT", "/KeycloakResourceTypes/" + userType.get("id").asText(), userType.toString()), 200);

    String id = realm.scim("POST", "/Users", USER.formatted("etag-user", ""), 201).get("id").asText();
    KeycloakTestServer server = KeycloakTestServer.get();
    String path = "/realms/resource-types-it/scim/v2/Users/" + id;
    String etag = realm.scim("GET", "/Users/" + id, null).headers().firstValue("ETag").orElseThrow();
    // a matching If-None-Match gives 304, and a non-matching If-Match gives 412, so the stale
    // replace is refused.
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
  public void testResourceTypesCreatedListedAsDefaultAndDeleted() throws Exception
  {
    ScimTestRealm realm = new ScimTestRealm("resource-type-create-it");
    String serviceProviderId = realm.enableScim().get("id").asText();
    ObjectNode staff = (ObjectNode)find(read(realm.backend("GET", "/KeycloakResourceTypes", null), 200),
                                        "User",
                                        serviceProviderId);
    // both fields go, so the POST creates a new type from the User type's settings.
    staff.remove(List.of("id", "meta"));
    staff.put("name", "Staff").put("endpoint", "Staff");
    // an endpoint without a leading slash is refused with 400.
    assertEquals(400, realm.backend("POST", "/KeycloakResourceTypes", staff.toString()).statusCode());
    staff.put("endpoint", "/Staff");
    String id = read(realm.backend("POST", "/KeycloakResourceTypes", staff.toString()), 201).get("id").asText();
    assertEquals("/Staff", read(realm.backend("GET", "/KeycloakResourceTypes/" + id, null), 200).get("endpoint").asText());
    assertEquals(204, realm.backend("DELETE", "/KeycloakResourceTypes/" + id, null).statusCode());
    assertEquals(404, realm.backend("GET", "/KeycloakResourceTypes/" + id, null).statusCode());

    // without a service provider and with default true, the type is a template: the filter
    // "default eq true" finds it, the plain list does not.
    staff.remove("serviceProviderId");
    staff.put("name", "StaffTemplate").put("endpoint", "/StaffTemplate").put("default", true);
    String defaultId = read(realm.backend("POST", "/KeycloakResourceTypes", staff.toString()), 201).get("id").asText();
    try
    {
      String defaults = "/KeycloakResourceTypes?filter=" + URLEncoder.encode("default eq true", StandardCharsets.UTF_8);
      assertEquals(defaultId, find(read(realm.backend("GET", defaults, null), 200), "StaffTemplate", null).get("id")
                                                                                                          .asText());
      assertFalse(realm.backend("GET", "/KeycloakResourceTypes", null).body().contains("StaffTemplate"));
    }
    finally
    {
      // deleted in finally, so a failed assertion does not leave the template behind.
      assertEquals(204, realm.backend("DELETE", "/KeycloakResourceTypes/" + defaultId, null).statusCode());
    }
  }

  @Test
  public void testRemoteProviderTypesArePatchedAndExportedPagedWithPasswords() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    ScimTestRealm remote = new ScimTestRealm("patch-remote-it");
    remote.enableScim();
    ScimTestRealm local = new ScimTestRealm("patch-local-it");
    local.enableScim();
    // assignedRealm takes the realm's id from the admin API, not its name.
    String localId = KeycloakTestServer.MAPPER.readTree(server.adminApi("GET", "/patch-local-it", null).body())
                                              .get("id")
                                              .asText();
    String remoteUrl = server.baseUrl() + "/realms/patch-remote-it";
    // the local realm's provider calls the remote realm with the remote's scim-client credentials
    // at the remote's token endpoint.
    String provider = "{\"schemas\":[\"urn:goldfish:params:scim:schemas:core:2.0:ScimRemoteProvider\"],"
                      + "\"name\":\"patch-remote\",\"enabled\":true,\"baseUrl\":\"" + remoteUrl + "/scim/v2\","
                      + "\"assignedRealm\":{\"realmId\":\"" + localId + "\"},\"useDefaultScimConfiguration\":true,"
                      + "\"authenticationList\":[{\"authenticationType\":\"CLIENT_CREDENTIALS_GRANT\","
                      + "\"clientId\":\"scim-client\",\"clientSecret\":\"scim-secret\",\"tokenEndpoint\":\""
                      + remoteUrl + "/protocol/openid-connect/token\"}]}";
    String providerId = read(local.backend("POST", "/RemoteScimProviderConfig", provider), 201).get("id").asText();
    // the default configuration of the remote's resource types is set up on update
    read(local.backend("PUT", "/RemoteScimProviderConfig/" + providerId, provider), 200);
    String remoteTypes = "/KeycloakResourceTypes?filter="
                         + URLEncoder.encode("scimRemoteProviderId eq \"" + providerId + "\"", StandardCharsets.UTF_8);
    ObjectNode userType = (ObjectNode)find(read(local.backend("GET", remoteTypes, null), 200), "User", null);
    String path = "/KeycloakResourceTypes/" + userType.get("id").asText();
    userType.remove("meta");
    // a full PUT of a remote provider's type is refused with 400, while the PATCH below may change
    // scimRemoteUpdateStrategy.
    assertEquals(400, local.backend("PUT", path, userType.toString()).statusCode());
    String patch = "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],\"Operations\":[{\"op\":"
                   + "\"replace\",\"path\":\"scimRemoteUpdateStrategy\",\"value\":\"PATCH_RESOURCE\"}]}";
    read(local.backend("PATCH", path, patch), 200);
    assertEquals("PATCH_RESOURCE",
                 read(local.backend("GET", path, null), 200).get("scimRemoteUpdateStrategy").asText());

    String adminToken = local.scimAdminToken();
    String export = "/realms/patch-local-it/scim/admin/import-export/export";
    // only with exportPasswords=true does the export hold the client secret.
    JsonNode withPasswords = read(server.get(export + "?exportPasswords=true", adminToken), 200);
    JsonNode withoutPasswords = read(server.get(export, adminToken), 200);
    assertTrue(withPasswords.get("remoteScimProviders").toString().contains("scim-secret"));
    assertFalse(withoutPasswords.get("remoteScimProviders").toString().contains("scim-secret"));
    // remote providers are not paged: the first page holds all of them
    read(local.backend("POST", "/RemoteScimProviderConfig", provider.replace("\"patch-remote\"", "\"patch-remote-2\"")),
         201);
    // count=1 still yields both providers on the first page.
    String firstPage = read(server.get(export + "?count=1", adminToken), 200).get("remoteScimProviders").toString();
    assertTrue(firstPage.contains("\"patch-remote\"") && firstPage.contains("\"patch-remote-2\""), firstPage);
    // the page at startIndex 2 holds no providers and exactly one service provider, the second one
    // of the full export.
    JsonNode secondPage = read(server.get(export + "?startIndex=2&count=1", adminToken), 200);
    assertFalse(secondPage.has("remoteScimProviders"));
    assertEquals(1, secondPage.get("serviceProviders").size());
    assertEquals(withoutPasswords.get("serviceProviders").get(1), secondPage.get("serviceProviders").get(0));
  }

  @Test
  public void testSchemaAttributeRulesGetListUpdateAndDelete() throws Exception
  {
    ScimTestRealm realm = new ScimTestRealm("attributes-it");
    String schema = "{\"schemas\":[\"urn:goldfish:params:scim:schemas:core:2.0:KeycloakResourceSchema\"],"
                    + "\"schemaId\":\"urn:test:params:scim:schemas:Attributes\",\"name\":\"AttributesSchema\"}";
    String schemaId = read(realm.backend("POST", "/KeycloakResourceSchemas", schema), 201).get("id").asText();
    String attribute = "{\"schemas\":[\"urn:goldfish:params:scim:schemas:core:2.0:KeycloakSchemaAttribute\"],"
                       + "\"schemaId\":\"" + schemaId + "\",%s}";
    // "address" is complex; "street" is then added below it through parentAttribute.
    String address = attribute.formatted("\"name\":\"address\",\"type\":\"complex\"");
    String addressId = read(realm.backend("POST", "/KeycloakResourceSchemaAttributes", address), 201).get("id").asText();
    String sub = "\"parentAttribute\":\"" + addressId + "\",";
    read(realm.backend("POST", "/KeycloakResourceSchemaAttributes", attribute.formatted(sub + "\"name\":\"street\"")),
         201);
    // each key is the field that the error detail must name as "<field>:". Each value breaks
    // exactly one rule: a dot in the name, a complex attribute under the complex "address", a
    // canonical value that is not an integer, writeOnly returned by default, "yes" as a boolean
    // default, and a reference without referenceTypes.
    Map<String, String> invalidByField = Map.of("name", "\"name\":\"a.b\"",
                                                "type", sub + "\"name\":\"inner\",\"type\":\"complex\"",
                                                "canonicalValues",
                                                "\"name\":\"level\",\"type\":\"integer\",\"canonicalValues\":[\"1\",\"x\"]",
                                                "mutability",
                                                "\"name\":\"secret\",\"mutability\":\"writeOnly\",\"returned\":\"default\"",
                                                "defaultValue",
                                                "\"name\":\"flag\",\"type\":\"boolean\",\"defaultValue\":\"yes\"",
                                                "referenceTypes", "\"name\":\"link\",\"type\":\"reference\"");
    for ( Map.Entry<String, String> invalid : invalidByField.entrySet() )
    {
      HttpResponse<String> response = realm.backend("POST",
                                                    "/KeycloakResourceSchemaAttributes",
                                                    attribute.formatted(invalid.getValue()));
      assertEquals(400, response.statusCode(), invalid.getValue() + " gave " + response.body());
      assertTrue(response.body().contains("\"detail\":\"" + invalid.getKey() + ":"), response.body());
    }
    // a second "address" in the same schema is a conflict.
    assertEquals(409, realm.backend("POST", "/KeycloakResourceSchemaAttributes", address).statusCode());

    String path = "/KeycloakResourceSchemaAttributes/" + addressId;
    assertEquals("address", read(realm.backend("GET", path, null), 200).get("name").asText());
    String filter = URLEncoder.encode("schemaId eq \"" + schemaId + "\" and name eq \"street\"", StandardCharsets.UTF_8);
    JsonNode street = read(realm.backend("GET", "/KeycloakResourceSchemaAttributes?filter=" + filter, null), 200);
    assertEquals(addressId, street.at("/Resources/0/parentAttribute").asText(), street.toString());
    String asString = attribute.formatted("\"id\":\"" + addressId + "\",\"name\":\"address\",\"type\":\"string\"");
    // changing the type of "address" from complex to string gives 409; the PUT below keeps complex
    // and adds only a description.
    assertEquals(409, realm.backend("PUT", path, asString).statusCode());
    String described = attribute.formatted("\"id\":\"" + addressId + "\",\"name\":\"address\",\"type\":\"complex\","
                                           + "\"description\":\"postal\"");
    assertEquals("postal", read(realm.backend("PUT", path, described), 200).get("description").asText());

    // after "address" is deleted the schema has no attributes left, so "street" goes with it.
    assertEquals(204, realm.backend("DELETE", path, null).statusCode());
    String all = URLEncoder.encode("schemaId eq \"" + schemaId + "\"", StandardCharsets.UTF_8);
    assertEquals(0,
                 read(realm.backend("GET", "/KeycloakResourceSchemaAttributes?filter=" + all, null), 200).get("totalResults")
                                                                                                    .asInt());
    String userSchemaId = serverUserSchemaId(realm);
    String userName = URLEncoder.encode("schemaId eq \"" + userSchemaId + "\" and name eq \"userName\"",
                                        StandardCharsets.UTF_8);
    String userNameId = read(realm.backend("GET", "/KeycloakResourceSchemaAttributes?filter=" + userName, null), 200)
                          .at("/Resources/0/id")
                          .asText();
    // the userName of the server's User schema cannot be deleted, while the test's own schema can.
    assertEquals(409, realm.backend("DELETE", "/KeycloakResourceSchemaAttributes/" + userNameId, null).statusCode());
    assertEquals(204, realm.backend("DELETE", "/KeycloakResourceSchemas/" + schemaId, null).statusCode());
  }

  @Test
  public void testCustomAttributeOfTheUserSchemaIsServedAndPatched() throws Exception
  {
    ScimTestRealm realm = new ScimTestRealm("schemas-it");
    realm.enableScim();
    String schemaId = serverUserSchemaId(realm);
    String attribute = "{\"schemas\":[\"urn:goldfish:params:scim:schemas:core:2.0:KeycloakSchemaAttribute\"],"
                       + "\"schemaId\":\"" + schemaId + "\",\"name\":\"costCenter\",\"type\":\"string\","
                       + "\"customAttributeName\":\"costCenter\"}";
    // customAttributeName ties the SCIM attribute to the user attribute of that name, which is
    // read back from the database below.
    read(realm.backend("POST", "/KeycloakResourceSchemaAttributes", attribute), 201);
    // a list of texts, and a complex attribute that has no sub-attributes yet
    read(realm.backend("POST",
                       "/KeycloakResourceSchemaAttributes",
                       attribute.replace("costCenter", "tags").replace("\"type\"", "\"multiValued\":true,\"type\"")),
         201);
    read(realm.backend("POST",
                       "/KeycloakResourceSchemaAttributes",
                       attribute.replace("costCenter", "address").replace("\"string\"", "\"complex\"")),
         201);

    // "address" is not sent; only the string and the list are checked.
    String id = realm.scim("POST",
                           "/Users",
                           USER.formatted("cost-user", ",\"costCenter\":\"4711\",\"tags\":[\"red\",\"blue\"]"),
                           201)
                     .get("id")
                     .asText();
    ObjectNode user = realm.scim("GET", "/Users/" + id, null, 200);
    assertEquals("4711", user.get("costCenter").asText());
    assertEquals(2, user.get("tags").size(), user.toString());
    // PATCH answers 204 with no body, so the helper returns null.
    realm.scim("PATCH",
               "/Users/" + id,
               "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],"
                               + "\"Operations\":[{\"op\":\"replace\",\"path\":\"costCenter\",\"value\":\"4712\"}]}",
               204);
    // "VALUE" is quoted as a keyword; the stored row must hold the patched value, not the one from
    // the POST.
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
    String userSchemaId = serverUserSchemaId(realm);
    String schema = "{\"schemas\":[\"urn:goldfish:params:scim:schemas:core:2.0:KeycloakResourceSchema\"],"
                    + "\"schemaId\":\"urn:test:params:scim:schemas:CopiedUser\",\"name\":\"CopiedUser\","
                    + "\"copyId\":\"" + userSchemaId + "\"}";
    // copyId fills the new schema with copies of the User schema's attributes, hence more than
    // five.
    String copyId = read(realm.backend("POST", "/KeycloakResourceSchemas", schema), 201).get("id").asText();
    String filter = URLEncoder.encode("schemaId eq \"" + copyId + "\"", StandardCharsets.UTF_8);
    JsonNode attributes = read(realm.backend("GET", "/KeycloakResourceSchemaAttributes?filter=" + filter, null), 200);
    assertTrue(attributes.get("totalResults").asInt() > 5, attributes.toString());

    // copyId gives way to the schema's own id, and the SIMPLE_NAME strategy makes every
    // customAttributeName equal its name.
    String simpleNames = schema.replace("\"copyId\":\"" + userSchemaId + "\"",
                                        "\"id\":\"" + copyId + "\",\"schemaAttributeNameStrategy\":"
                                                                   + "{\"strategyType\":\"SIMPLE_NAME\"}");
    read(realm.backend("PUT", "/KeycloakResourceSchemas/" + copyId, simpleNames), 200);
    for ( JsonNode attribute : read(realm.backend("GET", "/KeycloakResourceSchemaAttributes?filter=" + filter, null),
                                    200).get("Resources") )
    {
      assertEquals(attribute.get("name").asText(), attribute.path("customAttributeName").asText());
    }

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
      // the realm must be listed with the one user created through SCIM.
      listed |= realmData.get("realmName").asText().equals("migration-it")
                && realmData.get("numberOfUsers").asInt() == 1;
    }
    assertTrue(listed, migration.toString());

    // a user made through the admin API, not SCIM, so the first run migrates some users and the
    // second finds none left.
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
    ArrayNode serviceProviders = (ArrayNode)export.get("serviceProviders");
    ObjectNode serviceProvider = null;
    for ( JsonNode exported : serviceProviders )
    {
      // the last service provider of export-it is kept; if there is none, the next line throws a
      // NullPointerException.
      serviceProvider = "export-it".equals(exported.at("/realm/name").asText()) ? (ObjectNode)exported : serviceProvider;
    }
    // putObject replaces the whole realm object, so only its name remains.
    serviceProvider.putObject("realm").put("name", "import-it");
    serviceProvider.put("limitClientAccess", true);
    // only this provider is imported, so the import touches only import-it.
    serviceProviders.removeAll().add(serviceProvider);

    JsonNode imported = importConfiguration(export.toString(), "", adminToken);
    assertEquals("import-it", imported.at("/successfulServiceProviderImports/0").asText(), imported.toString());
    // import-it never called enableScim; its configuration comes only from the import.
    assertTrue(target.scim("GET", "/ServiceProviderConfig", null, 200).at("/filter/supported").asBoolean());
    boolean limited = false;
    for ( JsonNode stored : read(target.backend("GET", "/KeycloakServiceProviderConfig", null), 200).get("Resources") )
    {
      limited |= "import-it".equals(stored.at("/realm/name").asText()) && stored.get("limitClientAccess").asBoolean();
    }
    assertTrue(limited);

    String serviceProviderOnly = "{\"serviceProviders\":[" + serviceProvider + "]}";
    // a provider that already exists is ignored unless replaceExisting=true is given.
    JsonNode ignored = importConfiguration(serviceProviderOnly, "", adminToken);
    assertEquals("import-it", ignored.at("/ignoredServiceProviderImports/0/name").asText(), ignored.toString());
    JsonNode replaced = importConfiguration(serviceProviderOnly, "?replaceExisting=true", adminToken);
    assertEquals("import-it", replaced.at("/successfulServiceProviderImports/0").asText(), replaced.toString());
  }
}
