/*
 * Identifies a regular user whose organization changed and keeps the realm, user and organization
 * ids; getSynchronizedWrapper loads the user entity and wraps it with its current database state.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.utils;

import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerUserUpdateWrapper;

import jakarta.persistence.EntityManager;

import org.keycloak.models.jpa.entities.UserEntity;

/**
 * used for updating the organization of a keycloak-user
 */
public class ResourceIdTypeOrganizationUpdate extends ResourceIdTypeOrganization
{

  public ResourceIdTypeOrganizationUpdate(String realmId, String resourceId, String organizationId)
  {
    super(realmId, resourceId, organizationId);
  }

  @Override
  public SynchronizerUserUpdateWrapper getSynchronizedWrapper(EntityManager entityManager)
  {
    // Looks up by the resource id only, and find gives null when no UserEntity exists for it.
    return new SynchronizerUserUpdateWrapper(entityManager.find(UserEntity.class, getResourceId()));
  }

}
