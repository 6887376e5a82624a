package de.alrovia.scim.sdk.keycloak.entities.decorators;

import org.keycloak.models.KeycloakSession;

/**
 * wraps an entity that is used by a synchronisation task so that it can be accessed as a model merged into a
 * session
 *
 * @param <T> the current model of the entity
 */
public interface SynchronizerEntityWrapper<T>
{

  /**
   * the id of the realm where the entity resides
   */
  public String getRealmId();

  /**
   * the id of the entity itself
   */
  public String getId();

  /**
   * the name of the entity
   */
  public String getName();

  /**
   * the resource type of the entity
   */
  public String getResourceType();

  /**
   * the current entity for which this instance works as a wrapper
   */
  public Object getEntity();

  /**
   * method to access the model of the entity merged into the given session
   */
  public T getSessionMergedObjectModel(KeycloakSession keycloakSession);
}
