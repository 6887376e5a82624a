package de.alrovia.scim.sdk.keycloak.scim_client.utils;

import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerUserUpdateWrapper;

import jakarta.persistence.EntityManager;

import org.keycloak.models.jpa.entities.UserEntity;

/**
 * a decorator used for updating a keycloak user
 */
public class ResourceIdTypeUserUpdate extends ResourceIdTypeUser
{

  public ResourceIdTypeUserUpdate(String realmId, String resourceId)
  {
    super(realmId, resourceId);
  }

  /**
   * returns a decorator for a keycloak-user with his last database-state
   */
  @Override
  public SynchronizerUserUpdateWrapper getSynchronizedWrapper(EntityManager entityManager)
  {
    // The user is loaded by its id, so the decorator reflects the latest stored state.
    return new SynchronizerUserUpdateWrapper(entityManager.find(UserEntity.class, getResourceId()));
  }

}
