package de.alrovia.scim.sdk.keycloak.scim.resourceendpoint;

import de.alrovia.scim.sdk.server.endpoints.ResourceEndpoint;

import org.keycloak.models.KeycloakSession;

/**
 * Interface for classes that retrieve a SCIM resource endpoint definition ({@link ResourceEndpoint} object).
 * Different implementations exist depending on how you want the definition to be retrieved, e.g. directly from
 * the database or through a cache such as infinispan.
 */
public interface ResourceEndpointProvider
{

  /**
   * The factory always hands out the cache provider, which falls back to the database provider
   * itself when it has to.
   */
  static ResourceEndpointProvider getResourceEndpointProvider()
  {
    return CacheResourceEndpointProvider.getInstance();
  }


  /**
   * Retrieves the {@link ResourceEndpoint} definition of the current realm.
   *
   * @param keycloakSession any session
   * @return completely filled endpoint definition
   */
  ResourceEndpoint getResourceEndpoint(KeycloakSession keycloakSession);

  /**
   * Resets the state of this provider to trigger an update of the resource endpoint during the next request.
   * This method needs to be called whenever the configuration of SCIM changes.
   *
   * @param keycloakSession any session
   */
  void configChange(KeycloakSession keycloakSession);
}
