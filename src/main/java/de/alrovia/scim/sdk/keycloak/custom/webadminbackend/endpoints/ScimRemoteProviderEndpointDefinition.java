/*
 * Wires a resource handler for ScimRemoteProvider objects to a SCIM endpoint. The resource type
 * and main schema are loaded from the classpath. Unlike most sibling endpoint definitions, it also
 * passes exactly one extension schema, the remote provider filtering document, so provider
 * resources can carry filter settings.
 */
package de.alrovia.scim.sdk.keycloak.custom.webadminbackend.endpoints;

import de.alrovia.scim.sdk.common.utils.JsonHelper;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.ScimRemoteProvider;
import de.alrovia.scim.sdk.server.endpoints.EndpointDefinition;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;

import java.util.List;

public class ScimRemoteProviderEndpointDefinition extends EndpointDefinition
{

  public ScimRemoteProviderEndpointDefinition(ResourceHandler<ScimRemoteProvider> resourceHandler)
  {
    super(JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/keycloak/custom/resourcetypes"
                                      + "/scim-remote-provider-resource-type.json"),
          JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/keycloak/custom/resources"
                                      + "/scim-remote-provider.json"),
          List.of(JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/keycloak/custom/resources"
                                              + "/scim-remote-provider-filtering.json")),
          resourceHandler);
  }

}
