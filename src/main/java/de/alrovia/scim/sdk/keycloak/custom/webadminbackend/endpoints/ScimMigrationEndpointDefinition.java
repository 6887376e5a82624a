/*
 * Wires a resource handler for ScimMigrationData objects to a SCIM endpoint. Its resource type and
 * main schema are JSON documents loaded from the classpath each time this constructor runs. Null
 * is passed in the extension-schema position, so the migration endpoint has no schema extensions
 * attached.
 */
package de.alrovia.scim.sdk.keycloak.custom.webadminbackend.endpoints;

import de.alrovia.scim.sdk.common.utils.JsonHelper;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimMigrationData;
import de.alrovia.scim.sdk.server.endpoints.EndpointDefinition;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;

public class ScimMigrationEndpointDefinition extends EndpointDefinition
{

  public ScimMigrationEndpointDefinition(ResourceHandler<ScimMigrationData> resourceHandler)
  {
    super(JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/keycloak/custom/resourcetypes"
                                      + "/scim-keycloak-migration-resource-type.json"),
          JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/keycloak/custom/resources"
                                      + "/scim-keycloak-migration.json"),
          null,
          resourceHandler);
  }
}
