package de.alrovia.scim.sdk.keycloak.provider;

import lombok.RequiredArgsConstructor;

import org.keycloak.models.KeycloakSession;
import org.keycloak.services.resource.RealmResourceProvider;

/**
 * the root resource of the plugin under "/realms/{realm}/scim"
 */
@RequiredArgsConstructor
public class ScimEndpointProvider implements RealmResourceProvider
{

  /**
   * the keycloak session of the current request
   */
  private final KeycloakSession keycloakSession;

  @Override
  public Object getResource()
  {
    return this;
  }

  @Override
  public void close()
  {
  }
}
