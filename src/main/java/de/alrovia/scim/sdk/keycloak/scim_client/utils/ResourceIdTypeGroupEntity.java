package de.alrovia.scim.sdk.keycloak.scim_client.utils;

import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerGroupUpdateWrapper;

import jakarta.persistence.EntityManager;

import org.keycloak.models.jpa.entities.GroupEntity;

/**
 * used for updating a keycloak-group
 */
public class ResourceIdTypeGroupEntity extends ResourceIdType<SynchronizerGroupUpdateWrapper>
{

  public ResourceIdTypeGroupEntity(String realmId, String resourceId)
  {
    super(realmId, resourceId);
  }

  /**
   * returns a decorator for a keycloak-group with its last database-state
   */
  @Override
  public SynchronizerGroupUpdateWrapper getSynchronizedWrapper(EntityManager entityManager)
  {
    // The group is loaded by its id, so the decorator reflects the latest stored state.
    return new SynchronizerGroupUpdateWrapper(entityManager.find(GroupEntity.class, getResourceId()));
  }

}
