package de.alrovia.scim.sdk.keycloak.scim_client.utils;

import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerFederatedUserEntityWrapper;

import jakarta.persistence.EntityManager;

import org.keycloak.storage.jpa.entity.FederatedUser;

/**
 * does almost the same as {@link ResourceIdTypeUserUpdate} except that it is handled like an {@link FederatedUser}
 * resource
 */
public class ResourceIdTypeFederatedUserUpdate extends ResourceIdTypeUser
{

  public ResourceIdTypeFederatedUserUpdate(String realmId, String resourceId)
  {
    super(realmId, resourceId);
  }

  /**
   * returns a decorator for a federated keycloak-user with his last database-state
   */
  @Override
  public SynchronizerFederatedUserEntityWrapper getSynchronizedWrapper(EntityManager entityManager)
  {
    // Reads the federated-user row by its id, so the decorator reflects the latest stored state
    // instead of a cached model.
    return new SynchronizerFederatedUserEntityWrapper(entityManager.find(FederatedUser.class, getResourceId()));
  }

}
