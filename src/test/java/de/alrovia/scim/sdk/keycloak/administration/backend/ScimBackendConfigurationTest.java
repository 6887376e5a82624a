package de.alrovia.scim.sdk.keycloak.administration.backend;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.alrovia.scim.sdk.keycloak.provider.ScimPluginConfiguration;
import de.alrovia.scim.sdk.server.endpoints.ResourceEndpoint;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/**
 * the backend serves the migration only when the legacy migration is enabled
 */
public class ScimBackendConfigurationTest
{

  @Test
  public void testMigrationIsRefusedWithoutLegacyMigrationEnabled() throws Exception
  {
    // the flag and the cached endpoint are static fields, so both are reset by reflection;
    // clearing resourceEndpoint makes getResourceEndpoint build it again while the flag is false.
    Field legacyMigration = ScimPluginConfiguration.class.getDeclaredField("activateLegacyMigration");
    legacyMigration.setAccessible(true);
    legacyMigration.set(null, false);
    Field endpoint = ScimBackendConfiguration.class.getDeclaredField("resourceEndpoint");
    endpoint.setAccessible(true);
    endpoint.set(null, null);

    ResourceEndpoint resourceEndpoint = ScimBackendConfiguration.getResourceEndpoint();
    assertTrue(resourceEndpoint.getResourceTypeByRef("KeycloakResourceType").isPresent());
    assertTrue(resourceEndpoint.getResourceTypeByRef("ScimMigration").isEmpty());
  }
}
