package de.alrovia.scim.sdk.keycloak.entities.decorators;

import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;

import org.keycloak.models.GroupModel;

/**
 * wraps a group that is used by a synchronisation task
 */
public abstract class SynchronizerGroupWrapper implements SynchronizerEntityWrapper<GroupModel>
{

  /**
   * Every group wrapper reports the resource type name of the GROUPS assignment.
   */
  @Override
  public String getResourceType()
  {
    return ResourceAssignment.GROUPS.getResourceTypeName();
  }
}
