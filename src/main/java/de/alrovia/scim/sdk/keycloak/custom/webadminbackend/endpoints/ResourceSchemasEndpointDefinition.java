/*
 * Wires a resource handler for ScimResourceSchema objects to a SCIM endpoint. The resource-type
 * document and the schema document are loaded from the classpath as the first two constructor
 * arguments. Null is passed in the extension-schema position, so this endpoint has no extension
 * schemas.
 */
package de.alrovia.scim.sdk.keycloak.custom.webadminbackend.endpoints;

import de.alrovia.scim.sdk.common.utils.JsonHelper;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceSchema;
import de.alrovia.scim.sdk.server.endpoints.EndpointDefinition;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;

public class ResourceSchemasEndpointDefinition extends EndpointDefinition
{

  public ResourceSchemasEndpointDefinition(ResourceHandler<ScimResourceSchema> resourceHandler)
  {
    super(JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/keycloak/custom/resourcetypes"
                                      + "/scim-keycloak-schema-resource-type.json"),
          JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/keycloak/custom/resources"
                                      + "/scim-keycloak-schema.json"),
          null,
          resourceHandler);
  }
}
