package de.alrovia.scim.sdk.keycloak.custom.resources;

import de.alrovia.scim.sdk.common.resources.User;

import lombok.Builder;

/**
 * the SCIM user resource as it is served for keycloak users
 */
public class ScimKeycloakUser extends User
{

  public ScimKeycloakUser()
  {
    super();
  }

  /**
   * The builder sets only the id; every other attribute must be set on the instance afterwards.
   */
  @Builder
  public ScimKeycloakUser(String id)
  {
    this();
    setId(id);
  }
}
