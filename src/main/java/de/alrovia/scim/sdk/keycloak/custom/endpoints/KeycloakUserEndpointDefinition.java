package de.alrovia.scim.sdk.keycloak.custom.endpoints;

import de.alrovia.scim.sdk.keycloak.custom.resources.ScimKeycloakUser;
import de.alrovia.scim.sdk.server.endpoints.ResourceHandler;
import de.alrovia.scim.sdk.server.endpoints.base.UserEndpointDefinition;

/**
 * the user endpoint "/Users" served with the {@link ScimKeycloakUser} resources of keycloak
 */
public class KeycloakUserEndpointDefinition extends UserEndpointDefinition
{

  /**
   * Only ties the handler to ScimKeycloakUser; the endpoint's behaviour comes from
   * UserEndpointDefinition.
   */
  public KeycloakUserEndpointDefinition(ResourceHandler<ScimKeycloakUser> resourceHandler)
  {
    super(resourceHandler);
  }
}
