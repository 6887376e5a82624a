package de.alrovia.scim.sdk.keycloak.entities.decorators;

import de.alrovia.scim.sdk.keycloak.custom.constants.ResourceAssignment;

import org.keycloak.models.UserModel;

/**
 * wraps a user that is used by a synchronisation task
 */
public abstract class SynchronizerUserWrapper implements SynchronizerEntityWrapper<UserModel>
{

  /**
   * Every user wrapper reports the resource type name of the USERS assignment.
   */
  @Override
  public String getResourceType()
  {
    return ResourceAssignment.USERS.getResourceTypeName();
  }
}
