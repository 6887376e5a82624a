package de.alrovia.scim.sdk.keycloak.scim_client.utils;

import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerUserWrapper;

/**
 * base type for identifying user-resources that should be synchronized
 */
public abstract class ResourceIdTypeUser extends ResourceIdType<SynchronizerUserWrapper>
{

  public ResourceIdTypeUser(String realmId, String resourceId)
  {
    super(realmId, resourceId);
  }

}
