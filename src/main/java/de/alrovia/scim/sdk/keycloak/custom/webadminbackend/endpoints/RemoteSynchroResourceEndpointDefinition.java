/*
 * Wires a resource handler for RemoteSynchroResource objects to a SCIM endpoint. Its resource type
 * and main schema are JSON documents loaded from the classpath when the constructor runs. Null is
 * passed for extension schemas, so the endpoint carries no extensions, unlike the remote provider
 * endpoint.
 */
package de.alrovia.scim.sdk.keycloak.custom.webadminbackend.endpoints;

import de.alrovia.scim.sdk.common.utils.JsonHelper;
import de.alrovia.scim.sdk.keycloak.custom.webadminbackend.resources.RemoteSynchroResource;
import de.alrovia.scim.sdk.server.endpoints.EndpointDefinition;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;

public class RemoteSynchroResourceEndpointDefinition extends EndpointDefinition
{

  public RemoteSynchroResourceEndpointDefinition(ResourceHandler<RemoteSynchroResource> remoteSynchroResourceHandler)
  {
    super(JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/keycloak/custom/resourcetypes"
                                      + "/remote-synchro-resource-type.json"),
          JsonHelper.loadJsonDocument("/de/alrovia/scim/sdk/keycloak/custom/resources"
                                      + "/remote-synchro-resource.json"),
          null,
          remoteSynchroResourceHandler);
  }
}
