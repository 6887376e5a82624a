/*
 * Wires a resource handler for ScimResourceSchemaAttribute objects to a SCIM endpoint. Its
 * resource type and main schema are read as JSON documents from two parallel classpath folders,
 * one for resource types and one for resources. Null is passed for extension schemas, so none are
 * attached.
 */
package de.alrovia.scim.sdk.keycloak.custom.webadminbackend.endpoints;

import de.alrovia.scim.sdk.common.utils.JsonHelper;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceSchemaAttribute;
import de.alrovia.scim.sdk.server.endpoints.EndpointDefinition;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;

public class ResourceSchemaAttributesEndpointDefinition extends EndpointDefinition
{

  public ResourceSchemaAttributesEndpointDefinition(ResourceHandler<ScimResourceSchemaAttribute> resourceHandler)
  {
    super(JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/keycloak/custom/resourcetypes"
                                      + "/scim-keycloak-schema-attribute-resource-type.json"),
          JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/keycloak/custom/resources"
                                      + "/scim-keycloak-schema-attribute.json"),
          null,
          resourceHandler);
  }
}
