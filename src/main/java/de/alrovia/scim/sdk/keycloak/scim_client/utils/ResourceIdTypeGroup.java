package de.alrovia.scim.sdk.keycloak.scim_client.utils;

import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerGroupWrapper;

/**
 * base type for identifying group-resources that should be synchronized
 */
public abstract class ResourceIdTypeGroup extends ResourceIdType<SynchronizerGroupWrapper>
{

  public ResourceIdTypeGroup(String realmId, String resourceId)
  {
    super(realmId, resourceId);
  }

}
