/*
 * Wires a resource handler for ScimServiceProvider objects to a SCIM endpoint. It loads the
 * resource type and main schema from the classpath and attaches one extension schema, the
 * realm-infos document. It also exposes a public constant holding a resource type name that other
 * code can refer to.
 */
package de.alrovia.scim.sdk.keycloak.custom.webadminbackend.endpoints;

import de.alrovia.scim.sdk.common.utils.JsonHelper;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimServiceProvider;
import de.alrovia.scim.sdk.server.endpoints.EndpointDefinition;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;

import java.util.Collections;

public class ScimServiceProviderEndpointDefinition extends EndpointDefinition
{

  /**
   * Public name string for this resource type, exposed as a constant so callers need not repeat
   * the literal.
   */
  public static final String RESOURCE_TYPE_NAME = "Keycloak Scim Service Provider";

  public ScimServiceProviderEndpointDefinition(ResourceHandler<ScimServiceProvider> resourceHandler)
  {
    super(JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/keycloak/custom/resourcetypes"
                                      + "/scim-service-provider-resource-type.json"),
          JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/keycloak/custom/resources"
                                      + "/scim-keycloak-service-provider.json"),
          Collections.singletonList(JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/keycloak/custom/resources"
                                                                + "/scim-keycloak-realm-infos.json")),
          resourceHandler);
  }
}
