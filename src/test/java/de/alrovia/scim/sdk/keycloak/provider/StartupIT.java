package de.alrovia.scim.sdk.keycloak.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.alrovia.scim.sdk.keycloak.KeycloakTestServer;
import de.alrovia.scim.sdk.keycloak.ScimTestRealm;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * the startup initialisation behind the licence and the handling of created and removed realms
 */
public class StartupIT
{

  @Test
  public void testStartupGivesMasterScimAccess() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    // startup creates the scim-admin role in master and adds the SCIM frontend url to the admin
    // console client.
    assertEquals(200, server.adminApi("GET", "/master/roles/scim-admin", null).statusCode());
    String clients = server.adminApi("GET", "/master/clients?clientId=security-admin-console", null).body();
    assertTrue(clients.contains("/realms/master/scim/admin/frontend/*"), clients);
    // the log shows that the default resource type RealmRoles was stored.
    assertTrue(server.log().contains("Persisted new default ResourceType 'RealmRoles'"));
  }

  @Test
  public void testStartupImportEnablesScimOfMaster() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    // master's SCIM server answers without any enabling in the test; maxResults 25 comes from the
    // configuration imported at startup.
    HttpResponse<String> response = server.get("/realms/master/scim/v2/ServiceProviderConfig", server.adminToken());
    assertEquals(200, response.statusCode(), response.body());
    assertEquals(25, KeycloakTestServer.MAPPER.readTree(response.body()).at("/filter/maxResults").asInt());
  }

  @Test
  public void testRealmCreatedGetsRolesAndRemovedLosesScimData() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    ScimTestRealm realm = new ScimTestRealm("lifecycle-it");
    assertEquals(200, server.adminApi("GET", "/lifecycle-it/roles/scim-admin", null).statusCode());
    realm.enableScim();
    String realmId = KeycloakTestServer.MAPPER.readTree(server.adminApi("GET", "/lifecycle-it", null).body())
                                              .get("id")
                                              .asText();
    // enabling stores exactly one service provider row for the realm.
    assertEquals(1, countServiceProviders(server, realmId));

    // deleting the realm removes its service provider rows, so the count falls from 1 to 0.
    assertEquals(204, server.adminApi("DELETE", "/lifecycle-it", null).statusCode());
    assertEquals(0, countServiceProviders(server, realmId));
  }


  /**
   * counts the stored service providers of one realm id directly in the database.
   */
  private static int countServiceProviders(KeycloakTestServer server, String realmId) throws Exception
  {
    try (Connection connection = server.openDatabaseCopy();
      PreparedStatement statement = connection.prepareStatement("select count(*) from SCIM_SERVICE_PROVIDER where REALM_ID = ?"))
    {
      statement.setString(1, realmId);
      try (ResultSet resultSet = statement.executeQuery())
      {
        // count(*) always yields one row, so the result of next() is not checked.
        resultSet.next();
        return resultSet.getInt(1);
      }
    }
  }
}
