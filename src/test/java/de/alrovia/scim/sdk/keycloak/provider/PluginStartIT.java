package de.alrovia.scim.sdk.keycloak.provider;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.alrovia.scim.sdk.keycloak.KeycloakTestServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * the plugin loads in the real keycloak, reads its settings and creates its tables
 */
public class PluginStartIT
{

  @Test
  public void testPluginLoadsWithSettingsAndTables() throws Exception
  {
    KeycloakTestServer server = KeycloakTestServer.get();
    // these log lines show that the settings were read; the value 5 is the one the test server is
    // started with.
    String log = server.log();
    assertTrue(log.contains("Reading SCIM configuration properties"), log);
    assertTrue(log.contains("spi-realm-restapi-extension-scim-update-retry-attempts = 5"), log);

    Set<String> tables = new HashSet<>();
    // "SCIM_%" is a LIKE pattern, so every table whose name starts with SCIM_ is collected.
    try (Connection connection = server.openDatabaseCopy();
      ResultSet resultSet = connection.getMetaData().getTables(null, null, "SCIM_%", null))
    {
      while (resultSet.next())
      {
        tables.add(resultSet.getString("TABLE_NAME"));
      }
    }
    // each listed table must exist, while further SCIM_ tables do not fail the test.
    for ( String table : List.of("SCIM_SERVICE_PROVIDER",
                                 "SCIM_RESOURCE_TYPE",
                                 "SCIM_RESOURCE_TYPE_SCHEMAS",
                                 "SCIM_SCHEMA",
                                 "SCIM_SCHEMA_ATTRIBUTE",
                                 "SCIM_REMOTE_PROVIDER",
                                 "SCIM_REMOTE_AUTHENTICATION",
                                 "SCIM_REMOTE_AUTH_TOKEN_CONF",
                                 "SCIM_REMOTE_PROVIDER_FILTERING",
                                 "SCIM_EXTERNAL_RESOURCE_MAPPING",
                                 "SCIM_REMOTE_OPERATION") )
    {
      assertTrue(tables.contains(table), table + " missing in " + tables);
    }
  }
}
