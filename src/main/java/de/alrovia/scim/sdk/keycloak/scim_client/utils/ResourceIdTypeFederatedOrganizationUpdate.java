/*
 * Identifies a federated user whose organization changed and carries the realm, user and
 * organization ids through ResourceIdTypeOrganization; getSynchronizedWrapper turns it into a
 * federated-user wrapper for synchronization.
 */
package de.alrovia.scim.sdk.keycloak.scim_client.utils;

import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerFederatedUserEntityWrapper;

import jakarta.persistence.EntityManager;

import org.keycloak.storage.jpa.entity.FederatedUser;

/**
 * used for updating the organization of a federated user
 */
public class ResourceIdTypeFederatedOrganizationUpdate extends ResourceIdTypeOrganization
{

  public ResourceIdTypeFederatedOrganizationUpdate(String realmId, String resourceId, String organizationId)
  {
    super(realmId, resourceId, organizationId);
  }

  @Override
  public SynchronizerFederatedUserEntityWrapper getSynchronizedWrapper(EntityManager entityManager)
  {
    // The row is found by the resource id alone, and find gives null when no FederatedUser row has
    // that id.
    return new SynchronizerFederatedUserEntityWrapper(entityManager.find(FederatedUser.class, getResourceId()));
  }

}
