package de.alrovia.scim.sdk.keycloak.scim_client.utils;

import de.alrovia.scim.sdk.keycloak.entities.decorators.SynchronizerEntityWrapper;
import de.alrovia.scim.sdk.keycloak.helper.AttributeHelper;

import jakarta.persistence.EntityManager;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Lombok generates equals and hashCode from realmId and resourceId, so two instances pointing at
 * the same resource count as equal whatever their subtype.
 */
@Data
@AllArgsConstructor
public abstract class ResourceIdType<T extends SynchronizerEntityWrapper> implements AttributeHelper
{

  /**
   * the realm-id of the resource
   */
  private final String realmId;

  /**
   * the resource-id
   */
  private final String resourceId;

  /**
   * returns a decorator for the resource identified by this instance
   */
  public abstract T getSynchronizedWrapper(EntityManager entityManager);
}
