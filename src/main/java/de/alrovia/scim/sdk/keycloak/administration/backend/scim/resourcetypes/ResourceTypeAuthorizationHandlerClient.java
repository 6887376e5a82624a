package de.alrovia.scim.sdk.keycloak.administration.backend.scim.resourcetypes;

import de.alrovia.scim.sdk.keycloak.administration.backend.scim.KeycloakBackendHandler;
import de.alrovia.scim.sdk.server.endpoints.Context;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * this implementation is used if this keycloak instance is a scim client application and no server
 */
@Slf4j
public class ResourceTypeAuthorizationHandlerClient implements ResourceTypeAuthorizationHandler, KeycloakBackendHandler
{

  /**
   * A client instance applies no restriction, so every call passes silently, even with an empty id
   * list.
   */
  @Override
  public void isUserAuthorized(Context context, List<String> serviceProviderIds)
  {

  }
}
