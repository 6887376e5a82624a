/*
 * Wires a resource handler for ScimResourceType objects to a SCIM endpoint. The two JSON documents
 * share the file name scim-keycloak-resource-type.json but live in different folders: the
 * resourcetypes one is the resource type and the resources one is the schema. No extension schemas
 * are attached.
 */
package de.alrovia.scim.sdk.keycloak.custom.webadminbackend.endpoints;

import de.alrovia.scim.sdk.common.utils.JsonHelper;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimResourceType;
import de.alrovia.scim.sdk.server.endpoints.EndpointDefinition;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;

public class ResourceTypesEndpointDefinition extends EndpointDefinition
{

  public ResourceTypesEndpointDefinition(ResourceHandler<ScimResourceType> resourceHandler)
  {
    super(JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/keycloak/custom/resourcetypes"
                                      + "/scim-keycloak-resource-type.json"),
          JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/keycloak/custom/resources"
                                      + "/scim-keycloak-resource-type.json"),
          null,
          resourceHandler);
  }
}
