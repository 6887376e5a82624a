/*
 * Wires a resource handler for ScimRealmRole objects to a SCIM endpoint. The endpoint's resource
 * type and main schema are read as JSON documents from fixed classpath locations. Null is passed
 * in the extension-schema position, so no extension schemas are attached to this endpoint.
 */
package de.alrovia.scim.sdk.keycloak.custom.webadminbackend.endpoints;

import de.alrovia.scim.sdk.common.utils.JsonHelper;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRealmRole;
import de.alrovia.scim.sdk.server.endpoints.EndpointDefinition;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;

public class RealmRolesEndpointDefinition extends EndpointDefinition
{

  public RealmRolesEndpointDefinition(ResourceHandler<ScimRealmRole> resourceHandler)
  {
    super(JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/keycloak/custom/resourcetypes"
                                      + "/scim-realm-roles-resource-type.json"),
          JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/keycloak/custom/resources"
                                      + "/scim-keycloak-realm-role.json"),
          null,
          resourceHandler);
  }
}
